package com.fenrerex.mediacentric.commons;

/**
 * The collection modules of the platform. Each has the name its coredb Module row carries.
 */
public enum MediacentricModule {
    EMAIL("Email"),
    FOLDER("Folder"),
    FTP("FTP"),
    OTASAT("OTASatTracker");

    private final String name;

    MediacentricModule(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The module whose name or constant name is the given string (case ignored), or null. */
    public static MediacentricModule find(String name) {
        for (MediacentricModule module : values()) {
            if (module.name.equalsIgnoreCase(name) || module.name().equalsIgnoreCase(name)) {
                return module;
            }
        }
        return null;
    }
}
