/*
 * Lists scraper states, each with an integer code and three flags: whether it signals a problem,
 * whether it may be killed, and whether it may take a new query; fromInt maps a stored code back
 * to its constant.
 */
package com.fenrerex.mediacentric.servicescommon.rest.requests;

import java.util.Arrays;

public enum ScraperStatusEnum {

    OFFLINE(0, false, true, false),
    IDLE(1, false, false,true),
    BUSY(2, false, false, false),
    FAILED(3, true, true, false),
    BLOCKED(4, true, true, false),
    LIMITED(5, true, true, false),
    CANCELLED(6, false, true, false),
    CONNECTING(7, false, false, false),
    ONGOING_DOWNLOADS(8, false, false, true);

    private final Integer status;
    private final boolean hasProblem;
    private final boolean canBeKilled;
    private final boolean canProcessNewQuery;

    ScraperStatusEnum(Integer status, boolean hasProblem, boolean canBeKilled, boolean canProcessNewQuery) {
        this.status = status;
        this.hasProblem = hasProblem;
        this.canBeKilled = canBeKilled;
        this.canProcessNewQuery = canProcessNewQuery;
    }

    public Integer getStatus() {
        return status;
    }

    public static ScraperStatusEnum fromInt(int status) {
        // Scans the constants in order, so an unknown code such as 9 gives null and callers must
        // check for it.
        return Arrays.stream(ScraperStatusEnum.values())
                .filter(st -> st.status == status)
                .findFirst().orElse(null);
    }

    public boolean hasProblem() {
        return hasProblem;
    }

    public boolean canBeKilled() {
        return canBeKilled;
    }

    public boolean canProcessNewQuery() {
        return canProcessNewQuery;
    }

    /**
     * Compares the code with a raw int, e.g. IDLE.equals(1) is true; this overloads Object.equals
     * rather than overriding it.
     */
    public boolean equals(int value) {
        return status.equals(value);
    }

}
