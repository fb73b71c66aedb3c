/*
 * Runs the configured licence-check binary and returns the inner lines of its output. When the
 * path is unset or the file is missing, it returns the single line "information-error 3 null"
 * instead. Each call clears and refills the same list object it returns.
 */
package com.fenrerex.mediacentric.servicesagent.core.licences;

import com.fenrerex.mediacentric.servicesagent.AppServer;
import com.fenrerex.mediacentric.servicescommon.shell.Shell;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicencesStatus {
    private static final transient Logger LOGGER = LoggerFactory.getLogger(LicencesStatus.class);

    private final List<String> mCots = new ArrayList<>();

    public List<String> getStatus() {
        mCots.clear();

        // check if licence check binary is specified in configuration
        String bin = AppServer.getInstance().getConfiguration().getLicencesBin();
        if (bin.isEmpty()) {
        	LOGGER.error("licences status command could not be loaded from configuration");
        	mCots.add("information-error 3 null");
            
        	return mCots;
        }

        final File f = new File(bin);
        if (!f.exists()) {
        	LOGGER.error("licences check binary could not be found ("+bin+")");
        	mCots.add("information-error 3 null");
        	
        	return mCots;
        }

        try {
            String [] cmdOutput = Shell.commandCall(bin);
            for (int i = 0; i < cmdOutput.length; i++) {
                // The first, last and empty output elements are skipped, and each remaining
                // element may hold several newline-separated lines.
                if (i == 0 || i == cmdOutput.length - 1 || cmdOutput[i].isEmpty()) {
                    continue;
                }

                String[] lines = cmdOutput[i].split("\n");
                mCots.addAll(Arrays.asList(lines));
            }
        } catch (IOException ex) {
        	// A failed run returns whatever lines were already added, with no error entry, unlike
        	// the missing-binary cases above.
        	LOGGER.error("could not understand command line result");
        }

        return mCots;
    }

}
