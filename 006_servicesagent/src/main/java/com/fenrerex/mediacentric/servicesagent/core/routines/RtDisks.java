/*
 * Serializes disk statistics from DiskStats to JSON and copies that object's critical error into
 * the routine's inherited state. needCriticalNotification and ackCriticalError then use this state
 * to throttle critical alerts to at most one per configured interval, measured from the last
 * acknowledgement.
 */
package com.fenrerex.mediacentric.servicesagent.core.routines;

import com.fenrerex.mediacentric.servicesagent.core.disk.DiskStats;
import com.fenrerex.mediacentric.servicescommon.routines.AbstractRoutine;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtDisks extends AbstractRoutine {

    ///////////////////////////////////////////////////////
    // Private members
    ///////////////////////////////////////////////////////
    private static final transient Logger LOGGER = LoggerFactory.getLogger(RtDisks.class);

    ///////////////////////////////////////////////////////
    // Public method declarations
    ///////////////////////////////////////////////////////
    @Override
    public Object execute() {
        ObjectMapper mapper = new ObjectMapper();

        try {
            DiskStats diskStat = new DiskStats();
            String result = mapper.writeValueAsString(diskStat.genDiskStats());
            // The critical error is recorded only after serialization succeeds; on a
            // JsonProcessingException the previous error state is left unchanged.
            setCriticalError(diskStat.getCriticalError());
            return result;
        } catch (JsonProcessingException ex) {
            LOGGER.error(ex.getMessage());
            return "";
        }
    }

    @Override
    public boolean needCriticalNotification(int configurationCriticalInterval) {
        if (criticalError.isEmpty()) {
            // the service is ok
            return false;
        } else {
            // then the service has started or was previously critical
            if (criticalErrorTime == 0) {
                // A zero timestamp, the state before any acknowledgement sets one, lets the first
                // critical error notify at once.
                return true;
            } else {
                long current = new Date().getTime();
                // Elapsed whole seconds since the last acknowledgement; for example, 600 000 ms
                // ago gives 600, which notifies with an interval of 300 but not with one of 900.
                long diff = (current - criticalErrorTime) / 1000;
                if (diff >= configurationCriticalInterval) {
                    LOGGER.debug("CRITICAL ERROR : diff({}) - interval({})",
                            diff, configurationCriticalInterval);
                    return true;
                }
                return false;
            }
        }
    }

    @Override
    public void ackCriticalError() {
        // Clearing the error and stamping the current time in milliseconds starts the interval
        // that later checks measure against.
        this.criticalError = "";
        this.criticalErrorTime = new Date().getTime();
        LOGGER.debug("resetting critical for {} ", getId());
    }
}
