package com.fenrerex.mediacentric.commons.language;

/**
 * An ISO 639 language: 2-letter code (639-1) and bibliographic 3-letter code (639-2/B).
 */
public class LanguageISOCode {

    private final String code1;
    private final String code2b;

    public LanguageISOCode(String code1, String code2b) {
        this.code1 = code1;
        this.code2b = code2b;
    }

    public String getCode1() {
        return code1;
    }

    public String getCode2b() {
        return code2b;
    }
}
