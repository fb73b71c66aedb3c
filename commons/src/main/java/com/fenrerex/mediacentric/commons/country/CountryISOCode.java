/*
 * Immutable value holding a country's two ISO codes and its name. Equality, hashing and text all
 * use the alpha-3 code alone, so two instances with the same alpha-3 code but different names
 * compare equal.
 */
package com.fenrerex.mediacentric.commons.country;

import java.util.Objects;

/**
 * An ISO 3166 country: alpha-2 and alpha-3 codes and English name.
 */
public class CountryISOCode {

    /**
     * Empty alpha-2 code and alpha-3 code UNK, so this equals any other instance built with UNK.
     */
    public static final CountryISOCode UNDEFINED = new CountryISOCode("", "UNK", "Unknown");

    private final String iso2Code;
    private final String iso3Code;
    private final String name;

    public CountryISOCode(String iso2Code, String iso3Code, String name) {
        this.iso2Code = iso2Code;
        this.iso3Code = iso3Code;
        this.name = name;
    }

    public String getIso2Code() {
        return iso2Code;
    }

    public String getIso3Code() {
        return iso3Code;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CountryISOCode && iso3Code.equals(((CountryISOCode) other).iso3Code);
    }

    @Override
    public int hashCode() {
        return Objects.hash(iso3Code);
    }

    @Override
    public String toString() {
        return iso3Code;
    }
}
