package com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition;

/**
 * Enum wrapping the various named entities parameters of the NER service
 */
public enum NEREntityParams {
    
    /**
     * toString returns the lowercase parameter name, for example MODEL_FLAIR gives "flair".
     */
    TOOL("tool"),
    DATA("data"),
    TEXT("text"),
    USEAMI("useami"),
    LANG("lang"),
    ID("id"),
    CONFIDENCE("confidence"),
    GRANULARITY("granularity"),
    TRUECASING("truecasing"),
    MODEL_NCRFPP("ncrfpp"),
    MODEL_FLAIR("flair");

    /** The type value */
    private String type = "";

    /** The private constructor, shall be used to initialize the entities values */
    private NEREntityParams(String type){
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }

}
