package com.fenrerex.mediacentric.commons.shell;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs command lines.
 */
public class Shell {

    private static final Logger LOGGER = LoggerFactory.getLogger(Shell.class);

    /**
     * Runs the command line (split on blanks) and waits for its end; a non-zero exit status is
     * an IOException carrying its output.
     */
    public static void commandCall(String commandLine) throws IOException {
        commandCall(commandLine, null);
    }

    public static void commandCall(String commandLine, String workingDir) throws IOException {
        commandCall(Arrays.asList(commandLine.trim().split("\\s+")), workingDir);
    }

    /** Runs the command, one word per argument (no splitting), as {@link #commandCall(String)} does. */
    public static void commandCall(List<String> command, String workingDir) throws IOException {
        String commandLine = String.join(" ", command);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        if (workingDir != null) {
            builder.directory(new File(workingDir));
        }
        Process process = builder.start();
        String output = IOUtils.toString(process.getInputStream(), java.nio.charset.Charset.defaultCharset());
        try {
            int status = process.waitFor();
            LOGGER.debug("{} -> {} : {}", commandLine, status, output);
            if (status != 0) {
                throw new IOException("Command '" + commandLine + "' failed (" + status + "): " + output);
            }
        } catch (InterruptedException e) {
            process.destroy();
            Thread.currentThread().interrupt();
            throw new IOException("Interrupted: " + commandLine, e);
        }
    }

    /** The command line (quoted words kept whole) ready to run: ProcessConsumer.consume() runs it. */
    public ProcessConsumer command(String commandLine) {
        return new ProcessConsumer(ProcessConsumer.parse(commandLine));
    }
}
