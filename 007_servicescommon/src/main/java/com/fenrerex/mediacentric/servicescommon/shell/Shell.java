package com.fenrerex.mediacentric.servicescommon.shell;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs local processes : exec() for an argument array whose output goes to the given streams,
 * commandCall() for a command line interpreted by /bin/sh.
 */
public class Shell {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(Shell.class);

    /**
     * Prepares a process from its arguments, the first one being the program.
     *
     * @param args program and arguments
     * @return the process to consume
     */
    public ProcessConsumer exec(String... args) {
        return new ProcessConsumer(new ProcessBuilder(args));
    }

    /**
     * Runs a command line through /bin/sh and waits for its end.
     *
     * @param commandLine the command line
     * @return the command line, its standard output and its exit code as a decimal string
     * @throws IOException if the command cannot be run
     */
    public static String[] commandCall(String commandLine) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int rc = new Shell().exec("/bin/sh", "-c", commandLine).output(out).error(err).consume();
        if (err.size() > 0) {
            LOGGER.debug("{} : {}", commandLine, err.toString(Charset.defaultCharset()));
        }
        return new String[] {commandLine, out.toString(Charset.defaultCharset()), String.valueOf(rc)};
    }

    /**
     * A process to run, copying its standard and error outputs to the given streams.
     */
    public static class ProcessConsumer {
        private final ProcessBuilder builder;
        private OutputStream output = OutputStream.nullOutputStream();
        private OutputStream error = OutputStream.nullOutputStream();

        ProcessConsumer(ProcessBuilder builder) {
            this.builder = builder;
        }

        public ProcessConsumer output(OutputStream stream) {
            this.output = stream;
            return this;
        }

        public ProcessConsumer error(OutputStream stream) {
            this.error = stream;
            return this;
        }

        /**
         * Runs the process and waits for its end.
         *
         * @return the exit code
         * @throws IOException if the process cannot be run or the wait is interrupted
         */
        public int consume() throws IOException {
            Process process = builder.start();
            process.getOutputStream().close();
            Thread errPump = new Thread(() -> pump(process.getErrorStream(), error));
            errPump.start();
            pump(process.getInputStream(), output);
            try {
                errPump.join();
                return process.waitFor();
            } catch (InterruptedException ex) {
                process.destroy();
                Thread.currentThread().interrupt();
                throw new IOException("interrupted while waiting for " + builder.command(), ex);
            }
        }

        /**
         * Runs the process in its own thread.
         *
         * @return the exit code future
         */
        public Future<Integer> consumeInBackground() {
            FutureTask<Integer> task = new FutureTask<>(this::consume);
            new Thread(task).start();
            return task;
        }

        private static void pump(InputStream in, OutputStream out) {
            try (in) {
                in.transferTo(out);
            } catch (IOException ex) {
                LOGGER.debug("process stream closed : {}", ex.getMessage());
            }
        }
    }
}
