package com.fenrerex.mediacentric.commons.docker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.github.dockerjava.api.DockerClient;
import com.github.dockerjava.api.command.InspectContainerResponse;
import com.github.dockerjava.api.model.Container;
import com.github.dockerjava.core.DockerClientBuilder;
import com.github.dockerjava.core.DockerClientConfig;
import com.github.dockerjava.core.command.ExecStartResultCallback;

/**
 * Manages containers on Docker daemons (docker-java), one client per daemon URI (e.g.
 * tcp://host:2375 or unix:///var/run/docker.sock). A daemon that cannot be reached shows as the
 * runtime exception of docker-java (or IllegalStateException), never as a silent success.
 */
public class DockerService {

    private static final Logger LOGGER = LoggerFactory.getLogger(DockerService.class);

    private final Map<String, DockerClient> clients = new ConcurrentHashMap<>();

    /** Creates the client of the daemon unless it exists. */
    public void regiserDockerClientIfNeeded(String uri) {
        client(uri);
    }

    /** Whether the daemon holds a container (running or not) of that name or id. */
    public boolean containerExists(String uri, String nameOrId) {
        for (Container container : client(uri).listContainersCmd().withShowAll(true).exec()) {
            if (container.getId().startsWith(nameOrId)) {
                return true;
            }
            for (String name : container.getNames()) {
                if (name.equals("/" + nameOrId) || name.equals(nameOrId)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Creates and starts a container of the image under the name; returns its id. */
    public String startNewContainer(String uri, String image, String name) {
        String id = client(uri).createContainerCmd(image).withName(name).withTty(true).withStdinOpen(true).exec().getId();
        client(uri).startContainerCmd(id).exec();
        LOGGER.info("Container {} ({}) started from {} on {}", name, id, image, uri);
        return id;
    }

    /** Runs the command (argv) in the container and waits for its end (output logged). */
    public void execCmdOnContainer(String uri, String container, String[] command) {
        DockerClient client = client(uri);
        String execId = client.execCreateCmd(container).withAttachStdout(true).withAttachStderr(true).withCmd(command)
                .exec().getId();
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            try (ExecStartResultCallback callback = client.execStartCmd(execId).exec(new ExecStartResultCallback(out, out))) {
                callback.awaitCompletion(5, TimeUnit.MINUTES);
            }
            LOGGER.debug("exec {} in {}: {}", String.join(" ", command), container, out);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while running a command in container " + container, e);
        } catch (java.io.IOException e) {
            throw new IllegalStateException("Could not close the output of a command in container " + container, e);
        }
    }

    public InspectContainerResponse.ContainerState getContainerState(String uri, String container) {
        return client(uri).inspectContainerCmd(container).exec().getState();
    }

    public void startContainer(String uri, String container) {
        client(uri).startContainerCmd(container).exec();
    }

    public void stopContainer(String uri, String container) {
        client(uri).stopContainerCmd(container).exec();
    }

    public void removeContainer(String uri, String container) {
        client(uri).removeContainerCmd(container).withForce(true).exec();
    }

    private DockerClient client(String uri) {
        if (uri == null || uri.isEmpty()) {
            throw new IllegalStateException("No Docker daemon URI given");
        }
        return clients.computeIfAbsent(uri,
                u -> DockerClientBuilder.getInstance(DockerClientConfig.createDefaultConfigBuilder().withUri(u).build()).build());
    }
}
