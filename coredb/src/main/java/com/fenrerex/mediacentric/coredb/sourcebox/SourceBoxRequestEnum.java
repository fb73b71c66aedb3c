package com.fenrerex.mediacentric.coredb.sourcebox;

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
        return name().toLowerCase();
    }
}
