package com.fenrerex.mediacentric.commons.camel;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.apache.camel.Message;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

/**
 * Helpers on the platform (mc_*) headers of a document.
 */
public final class MCHeaders {

    public static final String LOCAL_DIR = "mc_doc_directory_local_path";

    private static final Logger LOGGER = LoggerFactory.getLogger(MCHeaders.class);

    private MCHeaders() {
    }

    /** See {@link #getLocalDirPath(ReadOnlyExchangeWrapper, AnswerMessageWrapper, String)}, with no default. */
    public static String getLocalDirPath(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) {
        return getLocalDirPath(exchange, answer, null);
    }

    /**
     * Working directory of the document: header {@code mc_doc_directory_local_path} when set,
     * else the directory of {@code mc_doc_media_local_path}, else the default. The directory is
     * created and set in the answer header. Null when none of them is known.
     */
    public static String getLocalDirPath(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer,
            String defaultDir) {
        String dir = exchange.getIn().getHeader(LOCAL_DIR, String.class);
        if (dir == null || dir.isEmpty()) {
            String media = exchange.getIn().getHeader("mc_doc_media_local_path", String.class);
            dir = media != null && !media.isEmpty() ? new File(media).getAbsoluteFile().getParent() : defaultDir;
        }
        if (dir != null) {
            new File(dir).mkdirs();
            answer.setHeader(LOCAL_DIR, dir);
        }
        return dir;
    }

    /**
     * Copies values of a JSON object into headers of the message. The mapping gives, for each
     * header name, the field of the data to read (a dotted path for nested objects). Values of
     * headers whose name contains "date" are read with the date format and set in Solr form.
     */
    public static void loadFromJSON(Message message, JSONObject data, JSONObject mapping, String dateFormat) {
        for (String header : mapping.keySet()) {
            Object value = data;
            for (String field : mapping.getString(header).split("\\.")) {
                value = value instanceof JSONObject && ((JSONObject) value).has(field) ? ((JSONObject) value).get(field)
                        : null;
            }
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            if (header.contains("date")) {
                try {
                    value = DateHelper.getSolrDateFormat(new SimpleDateFormat(dateFormat).parse(value.toString()));
                } catch (ParseException e) {
                    LOGGER.warn("Date {} of {} does not match {}", value, header, dateFormat);
                    continue;
                }
            }
            message.setHeader(header, value instanceof JSONObject || value instanceof org.json.JSONArray
                    ? value.toString() : value);
        }
    }
}
