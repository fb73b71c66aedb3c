/*
 * Contract for a named-entity engine: NERProcessor passes it a document's texts and language, then
 * parses the returned response's JSON; getEngine names the engine for logs.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition;

import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;

import java.util.List;

public interface INer {

    public RestResponse processData(String uid, LanguageISOCode languageCode, List<String> texts, boolean isSearchNER) throws Exception;

    public String getEngine();

}
