package com.fenrerex.mediacentric.coredb.db.mapper;

import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.coredb.db.Language;

/**
 * The stored language (by its ISO 639-2/B code) of an ISO language; "und" when it is unknown.
 */
public class LanguageMapper {

    public Language pojoToModel(LanguageISOCode language) {
        String code = language == null ? null : language.getCode2b();
        return new Language(code == null || code.isBlank() ? "und" : code.toLowerCase());
    }
}
