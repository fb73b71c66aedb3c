/*
 * Runs named-entity recognition on document text inside a Camel route and writes the results next
 * to the media file. process reads the title, description, content, speech and image-text headers
 * and tags them with a locally loaded Stanford CRF classifier for English or German. It does the
 * same for their translated variants in the target language and concatenates all tagged text. That
 * text becomes HTML spans and a plain list of entity type and name pairs. Both are written as
 * files only when a local media path is present. The two classifiers are static, loaded on first
 * use and then shared by all instances.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.namedentityrecognition.stanford;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;

import edu.stanford.nlp.ie.AbstractSequenceClassifier;
import edu.stanford.nlp.ie.crf.CRFClassifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.camel.Exchange;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stanford NER Process multi-language: eng modele CONLL_4_CLASS, ger modele DEWAC_4_CLASS
 */
public class StanfordNER extends AbstractMediacentricProcessor {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(StanfordNER.class);

    public static final String PROCESSOR_NAME = "Stanford NER";

    private static final String CONLL_4_CLASS = "english.conll.4class.distsim.crf.ser.gz"; //English
    private static final String DEWAC_4_CLASS = "dewac_175m_600.crf.ser.gz";//German
    
    /**
     * Loaded lazily by stanfordRecognition. Null means the model is not loaded yet or the last
     * load ran out of memory; in either case the next call retries.
     */
    private static AbstractSequenceClassifier<?> ENGclassifier = null;
    private static AbstractSequenceClassifier<?> GERclassifier = null;

    // list_languages_available for Stanford NER
    // language=eng model=english.conll.4class.distsim.crf.ser.gz
    // language=ger model=dewac_175m_600.crf.ser.gz

    private final String[] availableLanguages = {"eng", "ger"};

    /**
     * Inline tags the classifiers may emit: the plain names and the I-/B- prefixed forms.
     * extractNE scans for every one of them, and normalisedType folds each into one of four types.
     */
    private final String[] markups = new String[]{
        "PERSON",
        "LOCATION",
        "ORGANIZATION",
        "MISC",
        "I-PER",
        "I-LOC",
        "I-ORG",
        "I-MISC",
        "B-PER",
        "B-LOC",
        "B-ORG",
        "B-MISC"
    };
    
    /**
     * Header names read for the document language; the same names with "_translated" appended are
     * read for the target language.
     */
    private static final String[] SRC_FIELDS = {
        "mc_doc_title", 
        "mc_doc_description", 
        "mc_doc_content", 
        "mc_doc_speech", 
        "mc_doc_pixel2text"
    };

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }
    
    /**
     * Process method, to be implemented by each processor.
     *
     * @param exchange Exchange to be processed
     * @param answer Answer message wrapper
     * @throws Exception on processing failure
     */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        ReadOnlyMessageWrapper in = exchange.getIn();

        String uid = in.getHeader("mc_doc_uid", "", String.class);
        // The language falls back first to the hint header and then to "und", which canProcess
        // rejects. Such documents get no source-language tagging but still reach the file-writing
        // step.
        String lang = in.getHeader("mc_doc_lang", String.class);

        if (lang == null){
           lang = in.getHeader("mc_doc_lang_hint", "und", String.class);
        }
        String targetLang = in.getHeader("mc_doc_target_lang", String.class);

        // Tagged fragments are appended in field order, document language first, with no separator
        // between fields.
        StringBuilder sb = new StringBuilder(0);

        if (canProcess(lang) ) {
            for (String key : SRC_FIELDS) {
                String val = (String) in.getHeader(key);
                if (!StringUtils.isEmpty(val)) {
                    LOGGER.debug("NER lang " + lang + " for uid " + uid);
                    sb.append(stanfordRecognition(val, lang));
                }
            }
        }

        // The target language picks the model for the translated fields, while the tag-to-HTML
        // conversion below is chosen by lang alone.
        if (!StringUtils.isEmpty(targetLang) && canProcess(targetLang)) {
            for (String key : SRC_FIELDS) {
                String keyTranslated = key + "_translated";
                String val = (String) in.getHeader(keyTranslated);
                if (!StringUtils.isEmpty(val)) {
                    LOGGER.debug("NER targetLang " + targetLang + " for uid " + uid);
                    sb.append(stanfordRecognition(val, targetLang));
                }
            }
        }

        String toHtml = toHtml(sb.toString(), lang);

        String mediaFile = in.getHeader("mc_doc_media_local_path", String.class);
        // Without a local media path no file is written and no answer header is set.
        if (!StringUtils.isEmpty(mediaFile)) {
            File nerHtmlFile = new File(PathUtils.getNERHtmlPath(mediaFile, lang));
            FileUtils.writeStringToFile(nerHtmlFile, toHtml, "UTF-8");
            answer.setHeader("mc_tech_ner_analyzed_text_path", nerHtmlFile.getAbsolutePath());

            File nerTxtFile = new File(PathUtils.getNERTxtPath(mediaFile, lang));
            StringBuilder txtNer = new StringBuilder();
            // Each entity is written once per type, one "type name" pair per line, for example
            // "location Paris".
            Map<String, Set<String>> mapNE = extractNE(sb.toString());

            for (String key : mapNE.keySet()) {
                Set<String> neSet = mapNE.get(key);
                for (String ne : neSet) {
                    txtNer.append(key).append(" ").append(ne).append("\n");
                }
            }

            FileUtils.writeStringToFile(nerTxtFile, txtNer.toString(), "UTF-8");

        }
    }
    
    /**
     * Case-insensitive match against eng and ger. A null language matches nothing and is logged
     * like any other unsupported one.
     */
    private boolean canProcess(String language) {
        boolean exist = false;
        for (int i = 0; i < availableLanguages.length; i++) {
            if (availableLanguages[i].equalsIgnoreCase(language)) {
                exist = true;
                break;
            }
        }

        if (!exist) {
            LOGGER.info("The detected language is {} -> NER is not available for this language.", language);
        }

        return exist;
    }

    /**
     * Stanford Named entities recognition for detection of Persons,
     * Locations,Organizations and Miscellaneous.
     *
     * @param textToAnalyze is the text
     * @param slLoc is the language
     * @return the text with inline entity markup, or an empty string
     * @throws IOException if the model cannot be read
     * @throws ClassCastException if the model cannot be loaded
     * @throws ClassNotFoundException if the model cannot be loaded
     */
    private String stanfordRecognition(String textToAnalyze, String slLoc) throws IOException, ClassCastException, ClassNotFoundException {

        String model = "";

        // Both branches take the same steps: open the gzip or plain model file under the local
        // repository, build the classifier once, close the stream in finally, then tag the text.
        if ("ger".equalsIgnoreCase(slLoc)) {
            model = DEWAC_4_CLASS; // german dewac_175m_600 model
            if (GERclassifier == null) {
                InputStream modelIn = null;
                try {
                    if (model.endsWith(".gz")) {
                        // A missing or unreadable model file throws an IOException, which leaves
                        // the classifier null and propagates out of process.
                        modelIn = new GZIPInputStream(new FileInputStream(ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY + "mediacentric/models/namedentityrecognition/stanford/models/" + model));
                    } else {
                        modelIn = new FileInputStream(ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY + "mediacentric/models/namedentityrecognition/stanford/models/" + model);
                    }
                    GERclassifier = CRFClassifier.getClassifier(modelIn);
                } catch (OutOfMemoryError ex) {
                    LOGGER.error("NER Impossible de charger le modele " + slLoc + " pour stanfordRecognition : " + ex.getLocalizedMessage(), ex);
                } finally {
                    if (modelIn != null) {
                        modelIn.close();
                    }
                }
            }

            if (GERclassifier != null) {
                // The returned text has each entity wrapped in the model's type tag, one of the
                // names listed in markups.
                return GERclassifier.classifyWithInlineXML(textToAnalyze);
            } else {
                return "";
            }

        } else if ("eng".equalsIgnoreCase(slLoc)) {
            model = CONLL_4_CLASS;
            if (ENGclassifier == null) {
                InputStream modelIn = null;
                try {
                    if (model.endsWith(".gz")) {
                        modelIn = new GZIPInputStream(new FileInputStream(ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY + "mediacentric/models/namedentityrecognition/stanford/models/" + model));
                    } else {
                        modelIn = new FileInputStream(ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY + "mediacentric/models/namedentityrecognition/stanford/models/" + model);
                    }
                    ENGclassifier = CRFClassifier.getClassifier(modelIn);
                } catch (OutOfMemoryError ex) {
                    LOGGER.error("NER Impossible de charger le modele " + slLoc + " pour stanfordRecognition : " + ex.getLocalizedMessage(), ex);
                } finally {
                    if (modelIn != null) {
                        modelIn.close();
                    }
                }
            }

            if (ENGclassifier != null) {
                return ENGclassifier.classifyWithInlineXML(textToAnalyze);
            } else {
                return "";
            }
        } else return model;

    }

    /**
     * Extracts the entities with a map containing the normalised type (person,
     * location, organization, misc) as key and a set of named entity as value.
     *
     * @param textWithStanfordMarkup the input text
     * @return a map keeping the entities
     */
    private Map<String, Set<String>> extractNE(String textWithStanfordMarkup) {

        // Markups that share a type merge into one set: matches for PERSON, I-PER and B-PER all
        // land under "person".
        HashMap<String, Set<String>> map = new HashMap<>(0);

        for (String markup : markups) {
            String normkey = normalisedType(markup);
            // Every entry of markups has a mapping, so this check only matters for a tag added
            // without one.
            if (!normkey.isEmpty()) {
                Set<String> entities = getNE(textWithStanfordMarkup, markup);
                if (map.containsKey(normkey)) {
                    Set<String> set = map.get(normkey);
                    set.addAll(entities);
                    map.put(normkey, set);
                } else {
                    map.put(normkey, entities);
                }
            }
        }
        return map;
    }

    /**
     * Extracts Entities from the text for the given markup.
     *
     * @param textWithStanfordMarkup the text submitted to stanford
     * @param markup the type being looked for
     * @return the set of entities found
     */
    private Set<String> getNE(String textWithStanfordMarkup, String markup) {
        Set<String> list = new HashSet<>(0);

        // Tag names hold no regex metacharacters, so they match literally. The lazy group stops at
        // the first closing tag. Because '.' excludes line breaks by default, an entity split
        // across lines is not captured.
        Pattern pattern = Pattern.compile(".*?<" + markup + ">(.*?)</" + markup + ">.*?");
        Matcher matcher = pattern.matcher(textWithStanfordMarkup);
        // For example, "<LOCATION>Paris </LOCATION> and <LOCATION>Paris</LOCATION>" yields the
        // single entry "Paris", since values are trimmed and the set keeps one copy.
        while (matcher.find()) {
            String value = matcher.group(1);
            value = value.trim();
            if (!list.contains(value)) {
                list.add(value);
            }
        }

        return list;
    }

    private String toHtml(String textWithStanfordMarkup, String slLoc) {
        String htmlContent = textWithStanfordMarkup;

        // English output uses the plain tag names. Opening tags become span elements with a class
        // and an inline colour, and closing tags become </span>; the replacement is literal
        // because the tags hold no regex metacharacters.
        if ("eng".equalsIgnoreCase(slLoc)) { //English 
            htmlContent = htmlContent.replaceAll("<PERSON>", "<span class='person' style=\"font-weight: bold; color: " + "MediumVioletRed" + " ;\"/>");
            htmlContent = htmlContent.replaceAll("<LOCATION>", "<span class='location' style=\"font-weight: bold; color: " + "RoyalBlue" + " ;\"/>");
            htmlContent = htmlContent.replaceAll("<ORGANIZATION>", "<span class='organization' style=\"font-weight: bold; color: " + "LightGreen" + " ;\"/>");
            htmlContent = htmlContent.replaceAll("<MISC>", "<span class='misc' style=\"font-weight: bold; color: " + "LightSeaGreen" + ";\"/>");

            htmlContent = htmlContent.replaceAll("</PERSON>", "</span>");
            htmlContent = htmlContent.replaceAll("</LOCATION>", "</span>");
            htmlContent = htmlContent.replaceAll("</ORGANIZATION>", "</span>");
            htmlContent = htmlContent.replaceAll("</MISC>", "</span>");
        } else if ("ger".equalsIgnoreCase(slLoc)) { //German
            htmlContent = htmlContent.replaceAll("<I-PER>", "<span class='person' style=\"font-weight: bold; color: " + "MediumVioletRed" + "  ;\"/>");
            htmlContent = htmlContent.replaceAll("<I-LOC>", "<span class='location' style=\"font-weight: bold; color: " + "RoyalBlue" + " ;\"/>");
            htmlContent = htmlContent.replaceAll("<I-ORG>", "<span class='organization' style=\"font-weight: bold; color: " + "LightGreen" + " ;\"/>");
            htmlContent = htmlContent.replaceAll("<I-MISC>", "<span class='misc' style=\"font-weight: bold; color: " + "LightSeaGreen" + " ;\"/>");

            htmlContent = htmlContent.replaceAll("</I-PER>", "</span>");
            htmlContent = htmlContent.replaceAll("</I-LOC>", "</span>");
            htmlContent = htmlContent.replaceAll("</I-ORG>", "</span>");
            htmlContent = htmlContent.replaceAll("</I-MISC>", "</span>");

            htmlContent = htmlContent.replaceAll("<B-PER>", "<span class='person' style=\"font-weight: bold; color: " + "MediumVioletRed" + "   ;\"/>");
            htmlContent = htmlContent.replaceAll("<B-LOC>", "<span class='location' style=\"font-weight: bold; color: " + "RoyalBlue" + "  ;\"/>");
            htmlContent = htmlContent.replaceAll("<B-ORG>", "<span class='organization' style=\"font-weight: bold; color: " + "LightGreen" + "  ;\"/>");
            htmlContent = htmlContent.replaceAll("<B-MISC>", "<span class='misc' style=\"font-weight: bold; color: " + "LightSeaGreen" + " ;\"/>");

            htmlContent = htmlContent.replaceAll("</B-PER>", "</span>");
            htmlContent = htmlContent.replaceAll("</B-LOC>", "</span>");
            htmlContent = htmlContent.replaceAll("</B-ORG>", "</span>");
            htmlContent = htmlContent.replaceAll("</B-MISC>", "</span>");
        }
        return htmlContent;
    }

    /**
     * Case-insensitive fold of the twelve markup names to person, location, organization or misc.
     * Any other key gives an empty string, which extractNE skips.
     */
    private String normalisedType(String key) {
        if ("PERSON".equalsIgnoreCase(key)) {
            return "person";
        } else if ("LOCATION".equalsIgnoreCase(key)) {
            return "location";
        } else if ("ORGANIZATION".equalsIgnoreCase(key)) {
            return "organization";
        } else if ("MISC".equalsIgnoreCase(key)) {
            return "misc";
        } else if ("I-PER".equalsIgnoreCase(key)) {
            return "person";
        } else if ("B-PER".equalsIgnoreCase(key)) {
            return "person";
        } else if ("I-LOC".equalsIgnoreCase(key)) {
            return "location";
        } else if ("B-LOC".equalsIgnoreCase(key)) {
            return "location";
        } else if ("I-ORG".equalsIgnoreCase(key)) {
            return "organization";
        } else if ("B-ORG".equalsIgnoreCase(key)) {
            return "organization";
        } else if ("I-MISC".equalsIgnoreCase(key)) {
            return "misc";
        } else if ("B-MISC".equalsIgnoreCase(key)) {
            return "misc";
        }

        return "";
    }
}
