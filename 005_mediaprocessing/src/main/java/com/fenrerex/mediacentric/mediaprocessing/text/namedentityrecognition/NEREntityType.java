package com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition;

/**
 * Enum wrapping the ner entities types that we will extract when processing the Named entities out of a
 * Mediacentric document
 */
public enum NEREntityType {
    /**
     * toString gives the key used in NERProcessor result maps, and valueOf matches the uppercased
     * response type.
     */
    PER("per"), ORG("org"), LOC("loc"), MISC("misc"),
    HASHTAG("hashtag"), MENTION("mention"), DATE("date"),
    GSP("gsp"), EVE("eve");

    /** The entity type value */
    private String type = "";

    /** The private constructor, shall be used to initialized the entity type */
    private NEREntityType(String type){
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

}
