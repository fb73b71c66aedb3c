/*
 * Returns the licence status from LicencesStatus as a JSON string produced by Jackson. No critical
 * error is tracked, so notification is never requested and acknowledgement does nothing.
 */
package com.fenrerex.mediacentric.servicesagent.core.routines;

import com.fenrerex.mediacentric.servicesagent.core.licences.LicencesStatus;
import com.fenrerex.mediacentric.servicescommon.routines.AbstractRoutine;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtLicences extends AbstractRoutine {

    ///////////////////////////////////////////////////////
    // Private members
    ///////////////////////////////////////////////////////
    private static final transient Logger LOGGER = LoggerFactory.getLogger(RtLicences.class);

    ///////////////////////////////////////////////////////
    // Public method declarations
    ///////////////////////////////////////////////////////
    @Override
    public Object execute() {

        ObjectMapper mapper = new ObjectMapper();

        // If Jackson cannot serialize the status, the error message is logged and the routine
        // yields an empty string rather than throwing.
        try {
            return mapper.writeValueAsString(new LicencesStatus().getStatus());
        } catch (JsonProcessingException ex) {
            LOGGER.error(ex.getMessage());
            return "";
        }

    }

    @Override
    public boolean needCriticalNotification(int configurationCriticalInterval) {
        // The interval argument is ignored because this routine never enters a critical state.
        return false;
    }

    @Override
    public void ackCriticalError() {
        // empty
    }
}
