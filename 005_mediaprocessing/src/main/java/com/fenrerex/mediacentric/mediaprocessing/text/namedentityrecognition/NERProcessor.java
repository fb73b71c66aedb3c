/*
 * Extracts named entities from a document's text fields and writes them into answer headers. The
 * constructor fills an engine map from two "lang:engine" property lists, keyed "short-<lang>" or
 * "long-<lang>". process chooses the document language, or the target language with its translated
 * fields, gathers and truncates the configured fields, and picks the short or long engine by the
 * longest field. processResponse parses the engine's JSON, parseNERResults normalizes entity
 * values and sums their counts per type, and setHeaders appends them to mc_doc_* headers, sending
 * locations asynchronously to the media_text_location_processing endpoint. Engine and parse
 * failures are logged and never propagated.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition.ami.AmiNER;
import com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition.bti.BtiNER;
import com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition.jsonbeans.JsonNER;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Named entity recognition processor.
 */
public class NERProcessor extends AbstractMediacentricProcessor {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(NERProcessor.class);

    /**
     * Multiplied by 5 it gives the 250000-character cap applied to each field.
     */
    private static final int COUNT_WORD_DELIMITER = 50000;
    /**
     * A field initializer, so a non-integer property value makes construction throw
     * NumberFormatException; when the longest field has at most this many characters, the
     * short-text engine is chosen.
     */
    private final int shortTextMaxLen = Integer.parseInt(ApplicationProperties.getInstance().getProperty("text.entities.shortTexts.maxlen", "2048"));

    private LanguageISOCodeFactory languageISOCodeFactory;

    /**
     * Split on spaces, commas and semicolons; each name is read from header mc_doc_<name>, e.g.
     * the default gives mc_doc_title and mc_doc_content.
     */
    private static final String[] NER_FIELDS = StringUtils.split(ApplicationProperties.getInstance().getProperty("text.entities.fields", "title,content"), " ,;");

    /**
     * Keys come from getEngineKey, e.g. "short-eng"; a later spec for the same key replaces the
     * earlier engine.
     */
    private final Map<String, INer> NEREngines = new HashMap<>();

    public void setLanguageISOCodeFactory(LanguageISOCodeFactory languageISOCodeFactory) {
        this.languageISOCodeFactory = languageISOCodeFactory;
    }

    /**
     * Long-text engines are registered first; with both defaults the map holds long-eng, long-fre,
     * short-eng and short-fre, all AmiNER instances.
     */
    public NERProcessor(LanguageISOCodeFactory languageISOCodeFactory) {
        this.languageISOCodeFactory = languageISOCodeFactory;
        initNEREngines(false, ApplicationProperties.getInstance().getProperty("text.entities.lang", "eng:ami fre:ami"));
        initNEREngines(true, ApplicationProperties.getInstance().getProperty("text.entities.shortTexts.lang", "eng:ami fre:ami"));
    }

    /**
     * Each token, e.g. "eng:ami", must split into exactly two parts, language then engine name.
     * The engine name is case-insensitive, and a blank list registers nothing.
     */
    private void initNEREngines(boolean shortTexts, String supportedLanguages) {
        if (StringUtils.isNotBlank(supportedLanguages)) {
            for (String s : StringUtils.split(supportedLanguages, " ,;")) {
                String spec[] = StringUtils.split(s, ":=");
                if (spec.length == 2) {
                    String key = getEngineKey(shortTexts, spec[0]);
                    switch (spec[1].toLowerCase()) {
                        case "ami":
                            NEREngines.put(key, new AmiNER(shortTexts));
                            break;
                        case "bti":
                            NEREngines.put(key, new BtiNER(shortTexts));
                            break;
                        default:
                            LOGGER.error("Unsupported NER engine {} for lang {}", spec[1], spec[0]);
                            // continue moves to the next token, skipping the log below, which
                            // would otherwise look up a key that was never added.
                            continue;
                    }
                    LOGGER.info("added {} engine for {} key shortTexts {}", NEREngines.get(key).getEngine(), key, shortTexts);
                } else {
                    LOGGER.debug("Invalid language spec {}:  no method specified", s);
                }
            }
        }
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        ReadOnlyMessageWrapper in = exchange.getIn();

        // Retrieves basic containers information coming from the document
        String uid = in.getHeader("mc_doc_uid", "", String.class);

        // Retrieve the original lang
        String langForNER;
        String suffix = "";
        langForNER = in.getHeader("mc_doc_lang", "", String.class);
        // Support is tested with the short-text key only, so a language with just a long-text
        // engine counts as unsupported. For example, lang "ger" without short-ger falls back to
        // mc_doc_target_lang, and NER is skipped if that also lacks one.
        if (StringUtils.isEmpty(langForNER) || !NEREngines.containsKey(getEngineKey(true, langForNER))) {
            // use the target lang
            String tgtLang = in.getHeader("mc_doc_target_lang", "", String.class);
            if (StringUtils.isEmpty(tgtLang) || !NEREngines.containsKey(getEngineKey(true, tgtLang))) {
                LOGGER.info("Unsupported lang {} for uid {}, skipping NER processing", langForNER, uid);
                return;
            }
            langForNER = tgtLang;
            // With the suffix, fields come from translated headers such as
            // mc_doc_content_translated.
            suffix = "_translated";
        }

        // maxContentLength ends as the length of the longest truncated, non-empty field and drives
        // the engine choice below.
        int maxContentLength = 0;
        List<String> texts = new ArrayList<>();
        for (String key : NER_FIELDS) {
            String contentText = in.getHeader("mc_doc_" + key + suffix, String.class);
            if (StringUtils.isNotEmpty(contentText)) {
                String truncated = fastcutLongDocument(contentText);
                if (truncated.length() > maxContentLength) {
                    maxContentLength = truncated.length();
                }
                texts.add(truncated);
            }
        }
        // Every field missing or empty: no engine call.
        if (texts.isEmpty()) {
            LOGGER.warn("No content for doc uid {}, skipping NER processing ", uid);
            return;
        }

        LanguageISOCode languageCode = languageISOCodeFactory.getLanguageByTrigramm(langForNER);
        // For example, fields of 1500 and 3000 characters give 3000, which is above the default
        // 2048, so the "long-<lang>" key is used.
        // A language without a long-text engine uses its short-text one (the one checked above).
        INer engine = NEREngines.getOrDefault(getEngineKey(maxContentLength <= shortTextMaxLen, langForNER),
                NEREngines.get(getEngineKey(true, langForNER)));
        LOGGER.debug("Using {} engine for uid {}  maxlen {} limit {}", engine.getEngine(), uid, maxContentLength, shortTextMaxLen);
        try {
            Date start = new Date();
            // false is passed as isSearchNER. Any exception from the engine call or response
            // handling is caught below and only logged, so process returns normally without entity
            // headers.
            RestResponse response = engine.processData(uid, languageCode, texts, false);
            Date end = new Date();
            LOGGER.debug("Done NER engine {} status {} in {} ms", engine.getEngine(), response.getStatus(), end.getTime() - start.getTime());

            if (response.getStatus() == 200) {
                processResponse(response.getEntity(), answer);
            } else {
                // Non-200 answers add no headers; only the status is logged.
                LOGGER.error("Error during NER processing for doc uid {} : {}", answer.getHeader("mc_doc_uid", "", String.class), response.getStatus());
            }
        } catch (Exception e) {
            LOGGER.error("Failed to process entities for uid {} lang {} suffix {} : {}", uid, langForNER, suffix, e.getMessage());
        }
    }

    /**
     * A bare JSON array is wrapped as the data field of an object, so both response shapes map
     * onto JsonNER; e.g. [ ... ] becomes {"data":[ ... ]}. A reported error or a parse failure is
     * only logged and leaves the answer headers unchanged.
     */
    public void processResponse(String response, AnswerMessageWrapper answer) {
        String jsonBuff = "-";
        try {
            ObjectMapper mapper = new ObjectMapper();

            // read the json response, index_json
            jsonBuff = response;
            LOGGER.debug("Processing response {}", jsonBuff);
            if (jsonBuff.startsWith("[")) {
                jsonBuff = String.format("{\"data\":%s}", jsonBuff);
            }

            JsonNER responseMap = mapper.readValue(jsonBuff, JsonNER.class);

            String error = responseMap.getError();
            if (error != null) {
                LOGGER.error("Error during NER processing for doc uid {} : {}", answer.getHeader("mc_doc_uid", "", String.class), error);
            } else {
                // Parse the NER results
                Map<String, Map<String, Integer>> resultMap = new HashMap<>();
                parseNERResults(resultMap, responseMap);

                // Set mediacentric headers
                setHeaders(answer, "mc_doc_person", resultMap.get(NEREntityType.PER.toString()));
                setHeaders(answer, "mc_doc_organization", resultMap.get(NEREntityType.ORG.toString()));
                setHeaders(answer, "mc_doc_keywords", resultMap.get(NEREntityType.MISC.toString()));
                setHeaders(answer, "mc_doc_location", resultMap.get(NEREntityType.LOC.toString()));
                setHeaders(answer, "mc_doc_hashtag", resultMap.get(NEREntityType.HASHTAG.toString()));
            }

        } catch (IOException ex) {
            LOGGER.error("Failed to parse NER response", ex);
            LOGGER.error("response : {}", jsonBuff);
        }

    }

    /**
     * Truncate the document to the specified upper bound
     */
    private String fastcutLongDocument(String document) throws NERProcessorException {

        // Only documents of 250000 characters or more are cut. They keep their first 250000
        // characters, then drop everything from the last whitespace onward; e.g. with the last
        // space at index 249990 the result has 249990 characters. Shorter documents come back
        // unchanged.
        if (document.length() >= (COUNT_WORD_DELIMITER * 5)) {
            String shortDoc = document.substring(0, (COUNT_WORD_DELIMITER * 5));
            // cut text at the last whitespace
            for (int i = shortDoc.length() - 1; i > 0; i--) {
                if (Character.isWhitespace(shortDoc.charAt(i))) {
                    shortDoc = shortDoc.substring(0, i);
                    break;
                }
            }
            return shortDoc;
        }
        return document;
    }

    /**
     * Create header param from the JSON FIELDS
     *
     * @param resultMap Map containing entities trandform
     * @param datas JsonNER types of data received in response
     */
    public void parseNERResults(Map<String, Map<String, Integer>> resultMap, JsonNER datas) {

        // Each entity's type name is upper-cased and matched to NEREntityType. An unknown name
        // throws IllegalArgumentException, caught per entity, so one bad entity skips only itself.
        datas.getData().forEach(entities -> {
            entities.getEntities().forEach(element -> {
                try {
                    NEREntityType type = NEREntityType.valueOf(element.getType().toUpperCase());

                    // GSP entities are handled as locations
                    if (type == NEREntityType.GSP) {
                        type = NEREntityType.LOC;
                    }
                    // EVE entities are handled as misc
                    if (type == NEREntityType.EVE) {
                        type = NEREntityType.MISC;
                    }

                    // Per-type maps are created on first use and keyed by the lower-case type
                    // name, e.g. "loc".
                    Map<String, Integer> items = resultMap.get(type.toString());
                    if (items == null) {
                        items = new HashMap<>();
                        resultMap.put(type.toString(), items);
                    }

                    String resValue = element.getValue();
                    // MISC values are lower-cased so variants merge, e.g. "Euro" and "EURO" both
                    // count under "euro".
                    if (type == NEREntityType.MISC) {
                        resValue = resValue.toLowerCase(Locale.ROOT);
                    }
                    // PER and LOC values are title-cased word by word and runs of spaces collapse,
                    // e.g. "jean  DUPONT" becomes "Jean Dupont" and "a" becomes "A"; other types
                    // keep their text as sent.
                    if (type == NEREntityType.PER || type == NEREntityType.LOC) {
                        String[] terms = resValue.split(" ");
                        StringBuilder resValueBuilder = new StringBuilder();
                        for (String term : terms) {
                            if (StringUtils.isNotBlank(term)) {
                                if (term.length() > 1) {
                                    String resTerm = term.substring(0, 1).toUpperCase(Locale.ROOT)
                                            + term.substring(1).toLowerCase(Locale.ROOT);
                                    resValueBuilder.append(resTerm);
                                } else {
                                    resValueBuilder.append(term.toUpperCase(Locale.ROOT));
                                }
                                resValueBuilder.append(" ");
                            }
                        }
                        resValue = resValueBuilder.toString().trim();
                    }
                    // Counts of values that normalize alike are summed, e.g. LOC "PARIS" with tf 2
                    // and "paris" with tf 1 give "Paris" 3.
                    Integer nb = items.get(resValue);
                    if (nb == null) {
                        items.put(resValue, element.getTf());
                    } else {
                        items.put(resValue, nb + element.getTf());
                    }

                } catch (IllegalArgumentException ex) {
                    LOGGER.warn("Unsupported entity type {}, ignoring it", element.getType());
                    LOGGER.debug("=>", ex);
                }
            });
        });
    }

    /**
     * post process the NER extracted entities if needed before pushing them under the mediacentric fields
     *
     * @param answer AnswerMessageWrapper
     * @param mediacentricHeader String
     * @param values Map
     */
    private void setHeaders(AnswerMessageWrapper answer, String mediacentricHeader, Map<String, Integer> values) {
        // An absent or empty map changes nothing, and no location request is sent.
        if (values != null && values.size() > 0) {

            // Fetch existing Header value
            List<String> current = answer.getHeaderAsList(mediacentricHeader, String.class);
            // Sort Entities regarding their occurrences number
            List<String> sorted = values.entrySet().stream().sorted(Map.Entry.comparingByValue()).map(x -> x.getKey()).collect(Collectors.toList());

            // Append to the existing header value, or set it if it does not exist
            if (current != null) {
                // The existing list is copied and the new values, in ascending count (e.g.
                // {Paris=3, Lyon=1} gives Lyon then Paris, ties in HashMap order), are appended
                // after it, duplicates included.
                List<String> newList = new ArrayList<>(current);
                newList.addAll(sorted);
                answer.setHeader(mediacentricHeader, newList);
            } else {
                answer.setHeader(mediacentricHeader, sorted);
            }

            // Send the locations to the location processor for geo conversion
            if (mediacentricHeader.equals("mc_doc_location")) {
                // Only the location header is forwarded. The full combined list and the uid go as
                // headers with an empty body, sent asynchronously through the inherited producer,
                // so this processor does not wait for geo conversion.
                Map<String, Object> newHeaders = new HashMap<>();
                newHeaders.put(mediacentricHeader, answer.getHeaderAsList(mediacentricHeader,String.class));
                newHeaders.put("mc_doc_uid", answer.getHeader("mc_doc_uid", "", String.class));
                LOGGER.debug("GEO send location conversion requests: {}", newHeaders);
                mProducer.asyncRequestBodyAndHeaders(
                        CamelUtils.prepareEndpoint(false, "media_text_location_processing"), "", newHeaders);
            }

        }
    }

    /**
     * e.g. (true, "eng") gives "short-eng" and (false, "fre") gives "long-fre".
     */
    private String getEngineKey(boolean shortText, String lang) {
        return String.format("%s-%s", shortText ? "short" : "long", lang);
    }

    private boolean checkNeedTrueCaser(ReadOnlyExchangeWrapper exchange, String txt) {
        boolean need;
        String broadcaster = exchange.getIn().getHeader("mc_doc_broadcaster", "", String.class).toLowerCase();
        need = "twitter facebook vk".contains(broadcaster);
        if (need) {
            String cleanTxt = txt.replaceAll("@[^ ,;]+", "");
            cleanTxt = cleanTxt.replaceAll("#[^ ,;]+", "").trim();
            if (!cleanTxt.isEmpty()) {
                need = !Character.isUpperCase(cleanTxt.charAt(0));
            }
        }
        return need;
    }
}
