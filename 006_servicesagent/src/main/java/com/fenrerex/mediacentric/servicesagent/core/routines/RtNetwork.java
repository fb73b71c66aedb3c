package com.fenrerex.mediacentric.servicesagent.core.routines;

import com.fenrerex.mediacentric.servicesagent.AppServer;
import com.fenrerex.mediacentric.servicescommon.routines.AbstractRoutine;
import com.fenrerex.mediacentric.servicescommon.shell.Command;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides network monitoring functionalities to the Agent. When triggered,
 * function will check the data received from the URL, specified inside the
 * configuration. An alert is raise when a disconnection is detected. This
 * routine is in charge of updating network status, with AppServer.
 *
 */
public class RtNetwork extends AbstractRoutine {

    ///////////////////////////////////////////////////////
    // Private members
    ///////////////////////////////////////////////////////
    // Variable used to implement the logger.
    private static final transient Logger LOGGER = LoggerFactory.getLogger(RtNetwork.class);

    ///////////////////////////////////////////////////////
    // Public method declarations
    ///////////////////////////////////////////////////////
    /**
     * Check data retrieved from URL and send notification accordingly. To
     * achieve this job, the function executed a process that calls the "curl"
     * shell command, wrapped in "timeout".
     *
     * @return return code of the network check (0 on success, 1 on failure)
     */
    @Override
    public Object execute() {

        // the previous liveness output tells whether the network
        // connectivity status has changed
        String referenceString = "200 OK";
        boolean livenessOk     = false;
        boolean previousStatus = false;
        Integer returnCode 	   = 1;
        
        // Read before mNetworkLiveness is overwritten below, so this holds the previous run's
        // output. Moving it later would break detection of a restored connection.
        previousStatus = AppServer.getInstance().mNetworkLiveness.trim().contains(referenceString);
        // we calculate the timeout to apply to the connection, according to
        // configuration
        Integer livenessTimeout = AppServer.getInstance().mServiceTimeout;
        // Keeps the timeout below the refresh period. For example, a timeout of 30 with a refresh
        // period of 30 becomes 25 s. A refresh period of 5 or less gives 0 or less.
        if (livenessTimeout >= AppServer.getInstance().mRefreshPeriod) {
            // keep the timeout below the refresh period
            livenessTimeout = AppServer.getInstance().mRefreshPeriod - 5;
        }

        Command command = new Command();
        command.setArguments("/usr/bin/timeout", String.valueOf( livenessTimeout ), "/usr/bin/curl", AppServer.getInstance().mNetworkCheckUrl);

        // we excute shell command to get data
        try {
        	// If an IOException is thrown, returnCode stays 1 and the run counts as failed.
        	returnCode = command.execute();
        } catch (IOException ex) {
            LOGGER.error(ex.getMessage());
        }
        // Stored even on failure, so the next run compares against this output.
        AppServer.getInstance().mNetworkLiveness = command.standard();
        
        if (returnCode == 0) {
            // The network is up only when the command exited with 0 and its output contains "200
            // OK".
            livenessOk = !AppServer.getInstance().mNetworkLiveness.isEmpty() && AppServer.getInstance().mNetworkLiveness.trim().contains(referenceString);
        }
        if (!livenessOk) {
            if (returnCode == 0) {
                returnCode = 1;
            }
            // we create the message according to the situation
            String msg = "Network connectivity to Internet has been lost a few moments ago. " +
            			 "This server won't be able to collect new contents until connection being restored";
            String summary = "Network connectivity has been lost";
            // we send notification
            if (!AppServer.getInstance().sendNotification(msg, summary, "critical")) {
                // A critical notification that cannot be sent forces return code 1.
                returnCode = 1;
            }
        }
        // connection is restored (no alert)
        else if (!previousStatus && !AppServer.getInstance().mNetworkFirstSync) {

            // we create the message according to the situation
            String msg = "Network connectivity has been restored";
            String summary = "Network connectivity has been restored";
            // we send notification
            AppServer.getInstance().sendNotification(msg, summary, "info");
        }
        // Cleared only after the checks above, so the first run never reports a restoration.
        if (AppServer.getInstance().mNetworkFirstSync) {
            // we set the first sync to false, as it ran once
            AppServer.getInstance().mNetworkFirstSync = false;
        }
        return returnCode;
    }

    /**
     * Never requests a critical notification for this routine.
     *
     * @param configurationCriticalInterval duration of critical(IN)
     * @return always false
     */
    @Override
    public boolean needCriticalNotification(int configurationCriticalInterval) {
        return false;
    }

    @Override
    public void ackCriticalError() {
        // empty
    }
}
