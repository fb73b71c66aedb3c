package com.fenrerex.mediacentric.coredb.db.mapper;

import com.fenrerex.mediacentric.commons.country.CountryISOCode;
import com.fenrerex.mediacentric.coredb.db.Country;

/**
 * The stored country (by its alpha-3 code) of an ISO country; "UNK" when it is unknown.
 */
public class CountryMapper {

    public Country pojoToModel(CountryISOCode country) {
        String code = country == null ? null : country.getIso3Code();
        return new Country(code == null || code.isBlank() ? "UNK" : code.toUpperCase());
    }
}
