/*
 * Builds one command from the configured tool command, the caller's options and the media path,
 * then runs it in the work directory. A nonzero exit status is reported as a MediaCentricException
 * that carries the tool's combined output.
 */
package com.fenrerex.mediacentric.commons.io;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.shell.ProcessConsumer;

/**
 * Runs the people-identification tool (command line of setting {@code peopleid.cmd}, "peopleid"
 * unless set) on an image or video; the tool writes its report in {@code <media>.pid/}.
 */
public final class PeopleIDWrapper {

    private PeopleIDWrapper() {
    }

    public static void peopleIDExec(File workDir, String options, String mediaPath) throws IOException, MediaCentricException {
        List<String> command = new ArrayList<>(
                ProcessConsumer.parse(ApplicationProperties.getInstance().getProperty("peopleid.cmd", "peopleid")));
        // A null options string is parsed as an empty one.
        command.addAll(ProcessConsumer.parse(options == null ? "" : options));
        command.add(mediaPath);
        ProcessBuilder builder = new ProcessBuilder(command).directory(workDir).redirectErrorStream(true);
        Process process = builder.start();
        // The output is read to its end before waiting, so the tool cannot stall on a full pipe.
        // Stderr is merged into it, and the bytes are decoded with the platform charset.
        String output = new String(process.getInputStream().readAllBytes());
        try {
            int status = process.waitFor();
            if (status != 0) {
                throw new MediaCentricException("People identification failed (" + status + ") on " + mediaPath + ": " + output);
            }
        } catch (InterruptedException e) {
            // On interruption the tool is stopped and the thread's interrupt flag is restored
            // before the failure is reported.
            process.destroy();
            Thread.currentThread().interrupt();
            throw new MediaCentricException("Interrupted people identification of " + mediaPath, e);
        }
    }
}
