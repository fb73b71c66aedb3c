package com.fenrerex.mediacentric.coredb.sourcebox;

import java.util.Locale;

/**
 * Parameters of the SourceBox requests; each is sent under its lower-case name.
 */
public enum SourceBoxRequestEnum {
    ACTIVE,
    MODE,
    NAME,
    OPTIONS,
    SOURCEKEY,
    URLS;

    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }
}
