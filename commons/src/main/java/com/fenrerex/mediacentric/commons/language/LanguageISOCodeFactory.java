package com.fenrerex.mediacentric.commons.language;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * ISO 639 language codes, from the JDK's language table.
 */
public class LanguageISOCodeFactory {

    /** 639-2/T codes whose bibliographic (639-2/B) code differs. */
    private static final Map<String, String> T_TO_B = Map.ofEntries(Map.entry("sqi", "alb"), Map.entry("hye", "arm"),
        Map.entry("eus", "baq"), Map.entry("mya", "bur"), Map.entry("zho", "chi"), Map.entry("ces", "cze"),
        Map.entry("nld", "dut"), Map.entry("fra", "fre"), Map.entry("kat", "geo"), Map.entry("deu", "ger"),
        Map.entry("ell", "gre"), Map.entry("isl", "ice"), Map.entry("mkd", "mac"), Map.entry("mri", "mao"),
        Map.entry("msa", "may"), Map.entry("fas", "per"), Map.entry("ron", "rum"), Map.entry("slk", "slo"),
        Map.entry("bod", "tib"), Map.entry("cym", "wel"));

    private final Map<String, LanguageISOCode> byTrigram = new HashMap<>();
    private final Map<String, LanguageISOCode> byBigram = new HashMap<>();
    private final Map<String, LanguageISOCode> byName = new HashMap<>();

    public LanguageISOCodeFactory() {
        for (String code1 : Locale.getISOLanguages()) {
            String code2t = new Locale(code1).getISO3Language();
            LanguageISOCode language = new LanguageISOCode(code1, T_TO_B.getOrDefault(code2t, code2t), code2t);
            byTrigram.put(code2t, language);
            byTrigram.put(language.getCode2b(), language);
            byBigram.put(code1, language);
            byName.putIfAbsent(new Locale(code1).getDisplayLanguage(Locale.ENGLISH).toLowerCase(Locale.ROOT), language);
        }
    }

    /** Language of a 3-letter code (bibliographic or terminologic, case ignored), or null. */
    public LanguageISOCode getLanguageByTrigramm(String trigram) {
        return trigram == null ? null : byTrigram.get(trigram.toLowerCase());
    }

    /** Language of a 3-letter code (case ignored), UNDEFINED when unknown. */
    public LanguageISOCode getLanguageIsoCodeByTrigramm(String trigram) {
        LanguageISOCode language = getLanguageByTrigramm(trigram);
        return language == null ? LanguageISOCode.UNDEFINED : language;
    }

    /** Language of a 2-letter code (case ignored, a region suffix like "-US" ignored), UNDEFINED when unknown. */
    public LanguageISOCode getLanguageIsoCodeByBigramm(String bigram) {
        LanguageISOCode language = bigram == null ? null
                : byBigram.get(bigram.trim().replaceFirst("[-_].*$", "").toLowerCase(Locale.ROOT));
        return language == null ? LanguageISOCode.UNDEFINED : language;
    }

    /** Language of an English name (case ignored), UNDEFINED when unknown. */
    public LanguageISOCode getLanguageIsoCodeByName(String name) {
        LanguageISOCode language = name == null ? null : byName.get(name.trim().toLowerCase(Locale.ROOT));
        return language == null ? LanguageISOCode.UNDEFINED : language;
    }

    /** Language of a 2-letter code (case ignored), or null. */
    public LanguageISOCode getLanguageByBigramm(String bigram) {
        LanguageISOCode language = getLanguageIsoCodeByBigramm(bigram);
        return language == LanguageISOCode.UNDEFINED ? null : language;
    }
}
