package com.fenrerex.mediacentric.commons;

/**
 * The collection modules of the platform. Each has the name its coredb Module row carries.
 */
public enum MediacentricModule {
    ARCHIVEIS("Archive.is"),
    ARCHIVEORG("Archive.org"),
    DAILYMOTION("Dailymotion"),
    DIRECT_DOWNLOAD("DirectDownload"),
    EMAIL("Email"),
    FOLDER("Folder"),
    FTP("FTP"),
    HORNET("Hornet"),
    LINKEDIN("LinkedIn"),
    METASEARCH("MetaSearch"),
    METASEARCHDARK("MetaSearchDark"),
    NNTP("NNTP"),
    OTASAT("OTASatTracker"),
    PASTEBIN("Pastebin"),
    PASTEBINSEARCH("PastebinSearch"),
    SHODAN("Shodan"),
    SOURCEBOX_INSTAGRAM("SourceBoxInstagram"),
    SOURCEBOX_LINK("SourceBoxLink"),
    SOURCEBOX_RSS("SourceBoxRSS"),
    SOURCEBOX_TELEGRAM("SourceBoxTelegram"),
    SYNDICATION_ATOM("Atom"),
    SYNDICATION_RSS("RSS"),
    TOR("Tor"),
    TUMBLR("Tumblr"),
    TWITTER("Twitter"),
    VIADEO("Viadeo"),
    VK("VK"),
    YOUTUBE("YouTube"),
    ZONEH("Zone-H");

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
