package com.fenrerex.mediacentric.commons.country;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;

/**
 * Factory of ISO 3166 country codes (from the JDK's country table), a Spring bean
 * (commons-context.xml) handed to the feed creators.
 */
public class CountryISOCodeFactory {

    /** The unknown country. */
    public final CountryISOCode UNKNOWN = CountryISOCode.UNDEFINED;

    private final Map<String, CountryISOCode> byBigram = new HashMap<>();
    private final Map<String, CountryISOCode> byTrigram = new HashMap<>();
    private final Map<String, String> spokenLanguage = new HashMap<>();
    private LanguageISOCodeFactory languageISOCodeFactory = new LanguageISOCodeFactory();

    public CountryISOCodeFactory() {
        for (String code2 : Locale.getISOCountries()) {
            Locale country = new Locale("", code2);
            CountryISOCode code = new CountryISOCode(code2, country.getISO3Country(), country.getDisplayCountry(Locale.ENGLISH));
            byBigram.put(code2, code);
            byTrigram.put(code.getIso3Code(), code);
        }
        // Language of a country: the one with the same code (de/DE), else the one spoken in the
        // most countries of the JDK's locales (en before cy for GB, zh before bo for CN).
        Map<String, Integer> spread = new HashMap<>();
        Map<String, java.util.Set<String>> languages = new HashMap<>();
        for (Locale locale : Locale.getAvailableLocales()) {
            if (!locale.getCountry().isEmpty() && locale.getLanguage().length() == 2) {
                if (languages.computeIfAbsent(locale.getCountry(), k -> new java.util.TreeSet<>()).add(locale.getLanguage())) {
                    spread.merge(locale.getLanguage(), 1, Integer::sum);
                }
            }
        }
        languages.forEach((country, spoken) -> spokenLanguage.put(country,
                spoken.contains(country.toLowerCase(Locale.ROOT)) ? country.toLowerCase(Locale.ROOT)
                        : spoken.stream().max(java.util.Comparator.comparing(spread::get)).orElse(null)));
    }

    /** Country of an alpha-2 code (case ignored), UNKNOWN when unknown. */
    public CountryISOCode getCountryIsoCodeByBigramm(String bigram) {
        CountryISOCode code = bigram == null ? null : byBigram.get(bigram.trim().toUpperCase(Locale.ROOT));
        return code == null ? UNKNOWN : code;
    }

    /** Country of an alpha-3 code (case ignored), UNKNOWN when unknown. */
    public CountryISOCode getCountryIsoCodeByTrigramm(String trigram) {
        CountryISOCode code = trigram == null ? null : byTrigram.get(trigram.trim().toUpperCase(Locale.ROOT));
        return code == null ? UNKNOWN : code;
    }

    /**
     * A language spoken in the country of the alpha-2 code; when the code names no country but a
     * language, that language; UNDEFINED otherwise.
     */
    public LanguageISOCode getOneSpokenLanguageByBigram(String bigram) {
        String language = bigram == null ? null : spokenLanguage.get(bigram.trim().toUpperCase(Locale.ROOT));
        return languageISOCodeFactory.getLanguageIsoCodeByBigramm(language != null ? language : bigram);
    }

    public LanguageISOCodeFactory getLanguageISOCodeFactory() {
        return languageISOCodeFactory;
    }

    public void setLanguageISOCodeFactory(LanguageISOCodeFactory languageISOCodeFactory) {
        this.languageISOCodeFactory = languageISOCodeFactory;
    }
}
