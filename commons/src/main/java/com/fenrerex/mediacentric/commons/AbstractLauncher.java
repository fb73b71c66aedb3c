package com.fenrerex.mediacentric.commons;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextClosedEvent;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.env.PropertiesPropertySource;

/**
 * Base of every program's Launcher: loads the external properties file, builds the Spring
 * contexts on top of it, boots them and checks the beans the program cannot run without.
 */
public abstract class AbstractLauncher {

    private static final Logger LOGGER = LoggerFactory.getLogger(AbstractLauncher.class);

    /** Failure to start a program. */
    public static class BootException extends Exception {

        private static final long serialVersionUID = 1L;

        public BootException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    private boolean externalPropertiesFound;

    private ClassPathXmlApplicationContext applicationContext;

    /**
     * Context holding the properties file whose path the named system property gives. Its
     * values become property sources of the contexts built on it ({@code ${key}} placeholders
     * of their XML). When the file is missing the context is empty and
     * {@link #isIsExternalPropertiesFound()} is false.
     */
    public GenericApplicationContext getPropertiesApplicationContext(String systemPropertyName) {
        GenericApplicationContext context = new GenericApplicationContext();
        String path = System.getProperty(systemPropertyName);
        externalPropertiesFound = path != null && new File(path).isFile();
        if (externalPropertiesFound) {
            Properties properties = new Properties();
            try (InputStream in = new FileInputStream(path)) {
                properties.load(in);
                context.getEnvironment().getPropertySources()
                        .addFirst(new PropertiesPropertySource("externalProperties", properties));
                LOGGER.info("Loaded {} properties from {}", properties.size(), path);
            } catch (IOException e) {
                LOGGER.error("Cannot read properties file {}", path, e);
                externalPropertiesFound = false;
            }
        } else {
            LOGGER.error("Properties file not found: -D{}={}", systemPropertyName, path);
        }
        context.refresh();
        return context;
    }

    public boolean isIsExternalPropertiesFound() {
        return externalPropertiesFound;
    }

    /** Prepares (without starting) the program context from the Spring XML locations. */
    public void setApplicationContext(String[] configLocations, GenericApplicationContext parent) {
        applicationContext = new ClassPathXmlApplicationContext(configLocations, false, parent);
    }

    public ClassPathXmlApplicationContext getApplicationContext() {
        return applicationContext;
    }

    /**
     * Starts the program context: creates the beans and starts the Camel contexts in it. The
     * program then runs until the context is closed (JVM shutdown closes it).
     */
    public void boot() throws BootException {
        CountDownLatch closed = new CountDownLatch(1);
        applicationContext.addApplicationListener((ApplicationListener<ContextClosedEvent>) event -> closed.countDown());
        try {
            applicationContext.refresh();
            applicationContext.registerShutdownHook();
        } catch (BeansException e) {
            throw new BootException("Failed to boot the application context", e);
        }
        Thread running = new Thread(() -> {
            try {
                closed.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }, "launcher-running");
        running.setDaemon(false);
        running.start();
    }

    /** Checks that every named bean is in the booted context. */
    public void test(String[] mandatoryBeans) throws BootException {
        for (String bean : mandatoryBeans) {
            try {
                applicationContext.getBean(bean);
            } catch (BeansException e) {
                throw new BootException("Mandatory bean missing: " + bean, e);
            }
        }
        LOGGER.info("All {} mandatory beans are present", mandatoryBeans.length);
    }

    /** Logs the JVM heap use. */
    public void memoryUsage() {
        Runtime runtime = Runtime.getRuntime();
        long mb = 1024L * 1024L;
        LOGGER.info("Memory used {} MB, total {} MB, max {} MB",
                (runtime.totalMemory() - runtime.freeMemory()) / mb, runtime.totalMemory() / mb,
                runtime.maxMemory() / mb);
    }
}
