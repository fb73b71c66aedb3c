/*
 * Lists scraper states, each paired with an integer code and a flag marking the states that signal
 * a problem: FAILED, BLOCKED and LIMITED.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

import java.util.Arrays;

public enum TwitterScraperStatusEnum {
    OFFLINE(0, false),IDLE(1, false),BUSY(2, false),FAILED(3, true),
    BLOCKED(4, true),LIMITED(5, true),CANCELLED(6, false),
    CONNECTING(7, false);

    private final Integer status;
    private final boolean hasProblem;

    TwitterScraperStatusEnum(Integer status, boolean hasProblem) {
        this.status = status;
        this.hasProblem = hasProblem;
    }

    public Integer getStatus() {
        return status;
    }

    /**
     * Scans all values in order; returns null when no state has the code, for example fromInt(9).
     */
    public static TwitterScraperStatusEnum fromInt(int status){
        return Arrays.stream(TwitterScraperStatusEnum.values()).filter(st -> st.status.intValue() == status)
                .findFirst().orElse(null);
    }

    public boolean hasProblem() { return hasProblem; }

    /**
     * Overloads rather than overrides Object.equals, so it only runs for int arguments; value is
     * autoboxed and compared with the stored code.
     */
    public boolean equals(int value) { return status.equals(value);}

}
