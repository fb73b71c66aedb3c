/*
 * Runs the configured binary through Shell and keeps the inner elements of its output, splitting
 * each of them into lines. Each call clears and refills the same list object it returns.
 */
package com.fenrerex.mediacentric.servicesagent.core.docker;

import com.fenrerex.mediacentric.servicesagent.AppServer;
import com.fenrerex.mediacentric.servicescommon.shell.Shell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the configured docker status binary and returns its output lines. A missing configuration
 * or binary, or a binary that cannot be run, gives the single line "information-error 4".
 */
public class IrcDockerStatus {
    private static final transient Logger LOGGER = LoggerFactory.getLogger(IrcDockerStatus.class);
    private final List<String> mContainers = new ArrayList<>();

    public List<String> getStatus() {
        mContainers.clear();

        // check if docker binary is specified in configuration
        String bin = AppServer.getInstance().getConfiguration().getIrcdockersBin();
        if (bin.isEmpty()) {
            LOGGER.error("docker status binary could not be loaded from configuration");
            mContainers.add("information-error 4");

            return mContainers;
        }

        File f = new File(bin);
        if (!f.exists()) {
            LOGGER.error("docker status binary could not be found (" + bin + ")");
            mContainers.add("information-error 4");

            return mContainers;
        }

        try {
            String[] cmdOutput = Shell.commandCall(bin);
            for (int i = 0; i < cmdOutput.length; i++) {
                // Index 0 and the last index are always skipped, so an output of one or two
                // elements gives an empty list.
                if (i == 0 || i == cmdOutput.length -1 || cmdOutput[i].isEmpty()) {
                    continue;
                }

                String[] lines = cmdOutput[i].split("\n");
                mContainers.addAll(Arrays.asList(lines));
            }
        } catch (IOException e) {
            LOGGER.error("docker status binary could not be run (" + bin + ")", e);
            // Drops any lines gathered before the failure so the result holds only the error line.
            mContainers.clear();
            mContainers.add("information-error 4");
        }

        return mContainers;
    }
}
