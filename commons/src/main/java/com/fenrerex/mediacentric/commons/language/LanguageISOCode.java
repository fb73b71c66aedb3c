package com.fenrerex.mediacentric.commons.language;

import java.util.Locale;

/**
 * An ISO 639 language: 2-letter code (639-1), bibliographic (639-2/B) and terminologic
 * (639-2/T) 3-letter codes. Equal when their 639-2/B codes are.
 */
public class LanguageISOCode {

    /** Unknown language (ISO 639-2 "und"). */
    public static final LanguageISOCode UNDEFINED = new LanguageISOCode("", "und", "und");
    /** Several languages (ISO 639-2 "mul"). */
    public static final LanguageISOCode MULTILINGUAL = new LanguageISOCode("", "mul", "mul");

    private final String code1;
    private final String code2b;
    private final String code2t;

    public LanguageISOCode(String code1, String code2b) {
        this(code1, code2b, code2b);
    }

    public LanguageISOCode(String code1, String code2b, String code2t) {
        this.code1 = code1;
        this.code2b = code2b;
        this.code2t = code2t;
    }

    public String getCode1() {
        return code1;
    }

    public String getCode2b() {
        return code2b;
    }

    /** Terminologic 3-letter code (ISO 639-2/T), e.g. "fra" where the bibliographic one is "fre". */
    public String getCode2t() {
        return code2t;
    }

    /** Name of the language in the given user-interface language (a 2- or 3-letter code); the code when unnamed. */
    public String getDesc(String uiLanguage) {
        String tag = code1.isEmpty() ? code2t : code1;
        String name = new Locale(tag).getDisplayLanguage(new Locale(uiLanguage));
        return name.isEmpty() || name.equals(tag) ? code2b : name;
    }

    /** English name of the language. */
    public String getEnglishDesc() {
        return getDesc("en");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LanguageISOCode && code2b.equals(((LanguageISOCode) other).code2b);
    }

    @Override
    public int hashCode() {
        return code2b.hashCode();
    }

    @Override
    public String toString() {
        return code2b;
    }
}
