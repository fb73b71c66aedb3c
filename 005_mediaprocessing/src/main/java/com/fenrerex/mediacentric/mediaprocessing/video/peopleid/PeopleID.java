/*
 * Runs a people-identification tool on a video named in a Camel message and turns its results into
 * HTML fragments and message headers. process takes the file path, user and language from the
 * headers and may skip the job for excluded languages. It maps the language to an OCR code, calls
 * PeopleIDWrapper.peopleIDExec, then calls buildHtmlResultSchema2. That method reads
 * recognition.xml from a directory next to the video, builds a face strip and a text overlay, and
 * sets the recognised text and persons as answer headers. Failures end in notifier warnings
 * instead of exceptions, except for an empty file path and parse errors on timestamps.
 */
package com.fenrerex.mediacentric.mediaprocessing.video.peopleid;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.io.PeopleIDWrapper;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.report.XmlReporterManager;
import com.fenrerex.mediacentric.commons.xml.XPathUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.camel.Exchange;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.xerces.dom.DeferredElementImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class PeopleID extends NotificationProcessor {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(PeopleID.class);
    public static final String TRESHOLD = "90";

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        // Building the answer is left entirely to CamelUtils, with all four flags set.
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        // The uid defaults to an empty string and is used only in the debug log and in warning
        // notifications.
        String uid = exchange.getIn().getHeader("mc_doc_uid", "", String.class);
        String userId = exchange.getIn().getHeader("mc_tech_user_id", String.class);
        // the user of this message (none: no user), not that of the message before
        setUserId(userId);
        // The media path header wins; the video path header is read only when it is missing or
        // empty.
        String localNativeFile = exchange.getIn().getHeader("mc_doc_media_local_path", "", String.class);
        if (localNativeFile.isEmpty()) {
            localNativeFile = exchange.getIn().getHeader("mc_doc_video_local_path", "", String.class);
        }
        // Only a missing path throws. A path to a missing or unreadable file is reported through a
        // warning in the else branch, and the message still completes.
        if (localNativeFile.isEmpty()) {
            String mssgErr = "Local native file is null or empty.";
            throw new IllegalArgumentException(mssgErr);
        }
        File localFile = new File(localNativeFile);
        if (localFile.exists() && localFile.canRead()) {

            // The language comes from mc_doc_lang, then from mc_doc_lang_hint, then falls back to
            // "eng".
            String language = exchange.getIn().getHeader("mc_doc_lang", "", String.class);

            if (language.isEmpty()) {
                language = exchange.getIn().getHeader("mc_doc_lang_hint", "", String.class);
            }
            if (language.isEmpty()) {
                LOGGER.warn("Undefined language for file " + localNativeFile + ", using english by default");
                language = "eng";
            }

            String tesseractLang = language;
            // The bypass list is split on commas with no trimming, and entries are matched
            // case-sensitively against the document code before mapping. For example, "ara,chi"
            // skips a "chi" video, but "ara, chi" does not, because the entry is " chi". A skipped
            // video sets no headers and writes no files.
            final String bypassVideoLanguages = ApplicationProperties.getInstance().getProperty("bypass.video.lang", "");
            if (!bypassVideoLanguages.isEmpty()) {
                List<String> excludedLanguages = Arrays.asList(bypassVideoLanguages.split(","));
                if (excludedLanguages.contains(tesseractLang)) {
                    LOGGER.info("language '{}' is part of excluded languages for PeopleID, processing has been skipped!", tesseractLang);
                    return;
                }
            }

            // Map document language codes to the codes expected by the OCR engine
            if ("per".equalsIgnoreCase(language)) {
                // The mapping is case-insensitive. Codes not listed here, such as "eng" or "ara",
                // are passed through unchanged.
                tesseractLang = "ara";
            } else if ("ger".equalsIgnoreCase(language)) {
                tesseractLang = "deu";
            } else if ("chi".equalsIgnoreCase(language)) {
                tesseractLang = "chi_sim";
            } else if ("fre".equalsIgnoreCase(language)) {
                tesseractLang = "fra";
            }
            // The tool runs in the video's own directory, and buildHtmlResultSchema2 looks for
            // results beside the video.
            File workDirectory = localFile.getParentFile();

            long starttime = System.currentTimeMillis();
            // For a document in "chi", the options become "-f -l chi_sim".
            String options = "-f -l " + tesseractLang;
            try {

                // Results are built only if the tool call returns normally. Any of the four caught
                // exception types, including ones raised while building the results, becomes a
                // warning notification, and the method then returns normally. Other exceptions
                // propagate.
                PeopleIDWrapper.peopleIDExec(workDirectory, options, localNativeFile);

                buildHtmlResultSchema2(localFile, language, answer);
                long endtime = System.currentTimeMillis();
                // The duration uses integer division, so 2500 ms is logged as 2 secs.
                LOGGER.debug("PeopleID done in {} secs for uid {}", (endtime - starttime) / 1000, uid);

            } catch (IOException | MediaCentricException | ParserConfigurationException | SAXException ex) {
                pushNotifierWarning("PeopleId process failed", ex.getMessage(), uid);

            }

            return;
        } else {
            // The uid is appended only when the message carried one.
            String mssgErr = "Local native file not found or unreadable: " + localNativeFile;
            if (!uid.isEmpty()) {
                mssgErr += "\ndocument uid =" + uid;
            }
            pushNotifierWarning("Local native file not found or unreadable", mssgErr, uid);
            return;
        }
    }

    /**
     * Reads the recognition XML produced beside the video and walks every event element. Events of
     * type "combo" contribute faces with captions, detected-person lines and plain text. Events of
     * type "face" contribute images only. Text elements inside "text" and "combo" events
     * contribute overlay items and plain text. It writes a text overlay file and a
     * .scrollfaces.xhtml file only when it has content for them. It sets mc_doc_pixel2text and
     * mc_doc_person_detected only when answer is non-null and the text is non-empty, so it can
     * also be called with a null answer.
     */
    public void buildHtmlResultSchema2(File videoToConvert, String lang, AnswerMessageWrapper answer) throws ParserConfigurationException, IOException, SAXException {

        XmlReporterManager xr;
        NodeList retrieve;

        StringBuilder plainTextExtracted = new StringBuilder();
        StringBuilder textsExtractedHtmlContent = new StringBuilder();
        StringBuilder idxPersonDetected = new StringBuilder();
        StringBuilder htmlFaces = new StringBuilder();

        // For /data/v/clip.mp4, fileNameWithoutExt is /data/v/clip and baseName is clip.
        String fileNameWithoutExt = FilenameUtils.removeExtension(videoToConvert.getAbsolutePath());

        /* removing extension path */
        String baseName = FilenameUtils.getBaseName(videoToConvert.getAbsolutePath());
        // clip.pid/xml/recognition.xml is tried first, then clip.vtt/xml/recognition.xml. The
        // suffix that matches also decides the directory used in the relative image paths below.
        String resdirSuffix = ".pid";
        File xmlRecognitionFile = new File(fileNameWithoutExt.concat(resdirSuffix).concat("/xml/recognition.xml"));
        if (!xmlRecognitionFile.exists()) {
            resdirSuffix = ".vtt";
            xmlRecognitionFile = new File(fileNameWithoutExt.concat(resdirSuffix).concat("/xml/recognition.xml"));
        }
        // With neither file present, only an error is logged: no files are written and no headers
        // are set.
        if (xmlRecognitionFile.exists()) {
            xr = new XmlReporterManager();
            final Document document = xr.loadXmlReport(xmlRecognitionFile);
            // The XPath selects event elements at any depth in the document.
            retrieve = XPathUtils.retrieve(document, "//event");
            if (retrieve != null) {
                for (int i = 0; i < retrieve.getLength(); i++) {
                    Node item = retrieve.item(i);
                    // Only nodes of the Xerces deferred DOM type are processed, and others are
                    // skipped silently. The casts of nested face and text nodes below assume the
                    // same type.
                    if (item instanceof DeferredElementImpl) {
                        DeferredElementImpl element = (DeferredElementImpl) retrieve.item(i);
                        // Begin parsing
                        String type = element.getAttribute("type");
                        // An event without a type attribute yields an empty string here and is
                        // ignored.
                        if (type != null && !type.isEmpty()) {

                            if ("combo".equalsIgnoreCase(type)) {
                                /* Scrolling personnality detected */
                                NodeList persons = element.getElementsByTagName("face");
                                // A combo event can hold several faces, each rendered as its own
                                // strip item.
                                for (int j = 0; j < persons.getLength(); j++) {
                                    DeferredElementImpl face = (DeferredElementImpl) persons.item(j);
                                    String img = face.getAttribute("src");
                                    String name = FilenameUtils.getName(img);
                                    String ts = face.getAttribute("start");
                                    // A missing or non-numeric start attribute throws
                                    // NumberFormatException, which process does not catch.
                                    Integer timestamp = Integer.parseInt(ts);
                                    // The value is converted from milliseconds to whole seconds
                                    // and moved back one second. For example, 5600 becomes 5 and
                                    // then 4, 1999 stays 1, and 0 stays 0.
                                    timestamp = timestamp / 1000;
                                    if (timestamp > 1) {
                                        timestamp -= 1;
                                    }
                                    /* Capturing the detected personnality */
                                    String textExtracted = element.getTextContent().trim();
                                    String escapeHtml = StringEscapeUtils.escapeHtml4(textExtracted);
                                    /* line breaks replaced by spaces, one person per line */
                                    if (StringUtils.isNotBlank(textExtracted)) {
                                        // Line breaks inside a caption become spaces, so each face
                                        // adds exactly one line to mc_doc_person_detected.
                                        idxPersonDetected.append(textExtracted.replaceAll("\n", " ").trim()).append("\n");
                                    }
                                    plainTextExtracted.append(textExtracted).append(" ");
                                    // The path is relative, for example clip.pid/faces/f12.jpg. It
                                    // resolves against the video's directory, where the face strip
                                    // file is written.
                                    String sFile = baseName + resdirSuffix + "/faces/" + name;
                                    String subTextExtracted;
                                    /* building scrolling tracker */
                                    htmlFaces.append("<div class=\"scroll-content-item ui-widget-header\">");
                                    subTextExtracted = escapeHtml;
                                    // The length counts escaped characters. A 14-character caption
                                    // such as "Marie Durand X" is shown as "Marie Dura..." and
                                    // kept in full in the tooltip title.
                                    if (subTextExtracted.length() > 10) {
                                        subTextExtracted = subTextExtracted.substring(0, 10) + "...";
                                        htmlFaces.append("<a id=\"h").append(name).append("\" href=\"#\" class=\"tooltip\" title=\"").append(escapeHtml).append("\">").append(subTextExtracted);
                                        htmlFaces.append("<br/><img id=\"s").append(name).append("\" onclick=\"$('#videoplayer').get(0).currentTime = ").append(Math.round(timestamp)).append(";return false;\" src=\"").append(sFile).append("\" width=\"75\" height=\"75\" />\n");
                                    } else if (subTextExtracted.length() > 0) {
                                        htmlFaces.append("<a id=\"h").append(name).append("\" href=\"#\" class=\"tooltip\" title=\"").append(escapeHtml).append("\">").append(escapeHtml);
                                        htmlFaces.append("<br/><img id=\"s").append(name).append("\" onclick=\"$('#videoplayer').get(0).currentTime = ").append(Math.round(timestamp)).append(";return false;\" src=\"").append(sFile).append("\" width=\"75\" height=\"75\" />\n");
                                    } else {
                                        // With an empty caption there is no tooltip, and the image
                                        // gets a top margin instead.
                                        htmlFaces.append("<a id=\"h").append(name).append("\" href=\"#\" >").append(escapeHtml);
                                        htmlFaces.append("<br/><img id=\"s").append(name).append("\" style=\"margin-top:10px;\" onclick=\"$('#videoplayer').get(0).currentTime = ").append(Math.round(timestamp)).append(";return false;\" src=\"").append(sFile).append("\" width=\"75\" height=\"75\" />\n");
                                    }
                                    // The "Person detected" label appears only for faces whose
                                    // event has text.
                                    if (textExtracted.length() > 0) {
                                        htmlFaces.append("Person detected");
                                    }
                                    htmlFaces.append("</a></div>\n");
                                }
                            } else if ("face".equalsIgnoreCase(type)) {
                                /* Scrolling personnality detected */
                                NodeList persons = element.getElementsByTagName("face");
                                // Face-only events build the same strip items but put the caption
                                // in the image alt text. They add nothing to the plain text or the
                                // person list.
                                for (int j = 0; j < persons.getLength(); j++) {
                                    DeferredElementImpl face = (DeferredElementImpl) persons.item(j);
                                    String img = face.getAttribute("src");
                                    String name = FilenameUtils.getName(img);
                                    String ts = face.getAttribute("start");
                                    Integer timestamp = Integer.parseInt(ts);
                                    timestamp = timestamp / 1000;
                                    if (timestamp > 1) {
                                        timestamp -= 1;
                                    }
                                    /* Capturing the detected personnality */
                                    String textExtracted = element.getTextContent().trim();
                                    String escapeHtml = StringEscapeUtils.escapeHtml4(textExtracted);
                                    String sFile = baseName + resdirSuffix + "/faces/" + name;
                                    String subTextExtracted;
                                    /* building scrolling tracker */
                                    htmlFaces.append("<div class=\"scroll-content-item ui-widget-header\">");
                                    subTextExtracted = escapeHtml;
                                    if (subTextExtracted.length() > 10) {
                                        // Here the truncated caption goes into the alt attribute,
                                        // not into the visible link text.
                                        subTextExtracted = subTextExtracted.substring(0, 10) + "...";
                                        htmlFaces.append("<a id=\"h").append(name).append("\" href=\"#\" class=\"tooltip\" title=\"").append(escapeHtml).append("\">");
                                        htmlFaces.append("<img id=\"s").append(name).append("\" onclick=\"$('#videoplayer').get(0).currentTime = ").append(Math.round(timestamp)).append(";return false;\" src=\"").append(sFile).append("\" width=\"75\" height=\"75\" alt=\"").append(subTextExtracted).append("\" />\n");
                                    } else if (subTextExtracted.length() > 0) {
                                        htmlFaces.append("<a id=\"h").append(name).append("\" href=\"#\" class=\"tooltip\" title=\"").append(escapeHtml).append("\">");
                                        htmlFaces.append("<img id=\"s").append(name).append("\" onclick=\"$('#videoplayer').get(0).currentTime = ").append(Math.round(timestamp)).append(";return false;\" src=\"").append(sFile).append("\" width=\"75\" height=\"75\" alt=\"").append(escapeHtml).append("\" />\n");
                                    } else {
                                        htmlFaces.append("<a id=\"h").append(name).append("\" href=\"#\" >");
                                        htmlFaces.append("<img id=\"s").append(name).append("\" style=\"margin-top:10px;\" onclick=\"$('#videoplayer').get(0).currentTime = ").append(Math.round(timestamp)).append(";return false;\" src=\"").append(sFile).append("\" width=\"75\" height=\"75\" alt=\"").append(escapeHtml).append("\" />\n");
                                    }
                                    htmlFaces.append("</a></div>\n");
                                }
                            }
                            // This is a separate if, not an else, so combo events produce both
                            // face items and text overlay items.
                            if ("text".equalsIgnoreCase(type) || "combo".equalsIgnoreCase(type)) {
                                NodeList texts = element.getElementsByTagName("text");

                                for (int j = 0; j < texts.getLength(); j++) {
                                    DeferredElementImpl textNode = (DeferredElementImpl) texts.item(j);
                                    String img = textNode.getAttribute("src");
                                    // Text snapshots are taken from the shots subdirectory of the
                                    // same result directory.
                                    String httpVideoFile = baseName + resdirSuffix + "/shots/" + FilenameUtils.getName(img);
                                    // Text elements carry their time in "ts", not "start", and get
                                    // the same seconds conversion.
                                    String ts = textNode.getAttribute("ts");
                                    Integer timestamp = Integer.parseInt(ts);
                                    timestamp = timestamp / 1000;
                                    if (timestamp > 1) {
                                        timestamp -= 1;
                                    }
                                    String textExtracted = textNode.getTextContent().trim();
                                    // The anchor id is built from the second alone, so two texts
                                    // at the same second share an id.
                                    textsExtractedHtmlContent.append("<a id=\"texts").append(Math.round(timestamp)).append("\"  class=\"item\" href=\"#\" onclick=\"$('#videoplayer').get(0).currentTime = ").append(Math.round(timestamp)).append(";return false;\">\n").append("\t<img class=\"content\" src=\"").append(httpVideoFile).append("\"/>\n").append("\t<div class=\"caption\"> <font color=\"black\">").append(StringEscapeUtils.escapeHtml4(textExtracted)).append("</font></div>\n").append("</a>\n");
                                    // Text from text elements is appended here on top of the event
                                    // text already added by combo faces, so the same words can
                                    // appear twice in mc_doc_pixel2text.
                                    plainTextExtracted.append(textExtracted).append(" ");
                                }
                            }

                        }
                    }
                }
            }
            if (textsExtractedHtmlContent.length() > 0) {
                // The overlay location comes from PathUtils, and the file is written only if at
                // least one text element was found.
                FileUtils.writeStringToFile(new File(PathUtils.getOverlayHtmlPath(videoToConvert.getAbsolutePath())), textsExtractedHtmlContent.toString(), "UTF-8");
            }
            // Pieces are joined with single spaces and keep a trailing space.
            if (answer != null && plainTextExtracted.length() > 0) {
                answer.setHeader("mc_doc_pixel2text", plainTextExtracted.toString());
            }
            /* Writing Scrolling of faces and detected personality */
            if (htmlFaces.length() > 0) {
                // The strip is written as clip.scrollfaces.xhtml next to the video and replaces
                // any earlier file.
                File scrollFacesTracker = new File(fileNameWithoutExt.concat(".scrollfaces.xhtml"));
                FileUtils.writeStringToFile(scrollFacesTracker, htmlFaces.toString(), "UTF-8");
            }
            // Only combo events with non-blank text feed this header; face-only events never do.
            if (idxPersonDetected.length() > 0) {
                /* Adding detected persons */
                if (answer != null) {
                    answer.setHeader("mc_doc_person_detected", idxPersonDetected.toString());
                }
            }
        } else {
            // Missing results are only logged here, and the caller still completes normally.
            LOGGER.error("No recognition.xml file found !!");
        }
    }
}
