/*
 * Serializes the status that ApikeysStatus produces into a JSON string with Jackson and returns it
 * as the routine's result. It keeps no critical state, so it never asks for a critical
 * notification and ackCriticalError has nothing to reset.
 */
package com.fenrerex.mediacentric.servicesagent.core.routines;

import com.fenrerex.mediacentric.servicesagent.core.apikeys.ApikeysStatus;
import com.fenrerex.mediacentric.servicescommon.routines.AbstractRoutine;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RtApikeys extends AbstractRoutine {

    ///////////////////////////////////////////////////////
    // Private members
    ///////////////////////////////////////////////////////
    private static final transient Logger LOGGER = LoggerFactory.getLogger(RtApikeys.class);

    ///////////////////////////////////////////////////////
    // Public method declarations
    ///////////////////////////////////////////////////////

    @Override
    public Object execute() {

        ObjectMapper mapper = new ObjectMapper();

        // A serialization failure is logged only at debug and trace level and yields an empty
        // string instead of an exception, so callers must read "" as no status available.
        try {
            return mapper.writeValueAsString(new ApikeysStatus().getStatus());
        } catch (JsonProcessingException ex) {
            LOGGER.debug("Error occured while parsing JSON response, msg = {}", ex.getMessage());
            LOGGER.trace("JsonProcessingException", ex);
            return "";
        }

    }

    @Override
    public boolean needCriticalNotification(int configurationCriticalInterval) {
        // No critical error is ever recorded here, so the interval argument is ignored.
        return false;
    }

    @Override
    public void ackCriticalError() {
        // empty
    }
}
