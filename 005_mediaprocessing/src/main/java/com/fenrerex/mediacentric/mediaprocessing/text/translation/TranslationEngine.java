/*
 * Names the two translation engines with the fully qualified translator class of each. The static
 * block fills them, and the setter replaces a name for every user of that constant.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.translation;

public enum TranslationEngine {
    RALROZO, GOOGLE;
    private String translatorClass;

    static {
        RALROZO.translatorClass = "com.fenrerex.mediacentric.mediaprocessing.text.translation.ralrozo.RalrozoTranslator";
        GOOGLE.translatorClass = "com.fenrerex.mediacentric.mediaprocessing.text.translation.google.GoogleTranslator";
    }

    public String getTranslatorClass() {
        return translatorClass;
    }

    public void setTranslatorClass(String translatorClass) {
        this.translatorClass = translatorClass;
    }
}
