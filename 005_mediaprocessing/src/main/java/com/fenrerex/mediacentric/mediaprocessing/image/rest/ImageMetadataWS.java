/*
 * REST processor that extracts a file's metadata and returns it as a JSON object with prefixed
 * keys. The file is found from a document uid looked up in MongoDB, else from the file request
 * header, else from the route's mc_doc_media_local_path; no path gives 400, an unknown uid or
 * absent file gives 404. The constructor may load a MetadataFilter, applied only when the
 * request's filter header is true. Date-like keys are converted through DateHelper, and extraction
 * or JSON errors answer 500 with the exception message.
 */
package com.fenrerex.mediacentric.mediaprocessing.image.rest;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.metadata.MetadataExtractor;
import com.fenrerex.mediacentric.commons.metadata.MetadataFilter;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricWebServiceProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Map;

import org.apache.camel.Exchange;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Web service REST get the document metadata.
 * The metadata will be filterable if provide a conf and 
 * the metadata will be stored by prefix if provide a metaPrefix param.
 *
 */
public class ImageMetadataWS extends AbstractMediacentricWebServiceProcessor {

	/** System logger. */
	private static final transient Logger LOGGER = LoggerFactory.getLogger(ImageMetadataWS.class);

  /**
   * Stays null when no conf is given or its file is missing; then the filter header has no effect.
   */
  private MetadataFilter metadataFilter = null;
  
  /**
   * Prepended to every metadata key in the response, e.g. Content-Type becomes image_Content-Type.
   */
  private String metaPrefix = "image_";
  
  CamelUtils.DuplicatesHandling duplicatesHandling = CamelUtils.DuplicatesHandling.KEEP_EXISTING;
  
  public ImageMetadataWS() {
    super();
  }
  
  /**
   * 
   * @param pConf the conf filter file
   * @param pMetaPrefix the metadata prefix
   */
  public ImageMetadataWS(String pConf, String pMetaPrefix) {
    LOGGER.info("********** in ImageMetadataWS conf="+pConf );
    // A null prefix keeps the image_ default; an empty string is accepted and yields unprefixed
    // keys.
    if (pMetaPrefix != null) {
      metaPrefix = pMetaPrefix;
    }
    if (pConf!=null) {
      Path confPath = Paths.get(pConf);
      // A missing conf file is logged but does not stop construction.
      if (confPath.toFile().exists()) {
        metadataFilter = new MetadataFilter(pConf);
      } else {
        LOGGER.error("Configuration file not found: "+pConf);
      }
    } else if (pMetaPrefix==null) {
      LOGGER.warn("No filtering and no prefix given");
    }
  }
	
  @Override
  protected AnswerMessageWrapper prepareAnswer(final Exchange pExchange) {
    return CamelUtils.prepareAnswer(pExchange, true, true, true, true);
  }

  @Override
  public void process(final ReadOnlyExchangeWrapper pExchangeWrapper, 
          final AnswerMessageWrapper pAnswerMessageWrapper)
          throws Exception {
    final ReadOnlyMessageWrapper in = pExchangeWrapper.getIn();
    JSONObject jsonResponse = new JSONObject();

    // Get the uid
    final String uid = getMCHeader(pExchangeWrapper, "mc_doc_uid", "", String.class);
    
    String filepath;
    LOGGER.debug("Received media request for uid {}", uid);
    // A non-empty uid wins even when a file header is also present; the stored path may be empty,
    // which leads to the 400 below.
    if (!uid.isEmpty()) { // The uid have priority
      // Get the filepath from unique identifier
      MongoDBObject doc = MongoTools.findDocumentByUID(uid);

      if (doc == null) {
        responseNotFound(pAnswerMessageWrapper, "Document with uid " + uid + " not found");
        return;
      }

      // Extract information about the document
      filepath = doc.getString("mc_doc_media_local_path", "");
    } else { // Check if there is a file parameter
      filepath = in.getHeader("file", "", String.class);

      // The file header is read from the raw message, while this fallback goes through getMCHeader
      // like the uid.
      if (StringUtils.isEmpty(filepath)) { // Try with a document in the route context
        filepath = getMCHeader(pExchangeWrapper, "mc_doc_media_local_path", "", String.class);
      }
    }
    boolean useFilter = in.getHeader("filter", false, Boolean.class);
    
    if (filepath.isEmpty()) {
      responseBadRequest(pAnswerMessageWrapper, "Invalid query, one of uid, file or media_local_path should be provided");
      return;
    }

    // PathUtils maps the given path to a local File before the existence check.
    File requestFile = PathUtils.getLocalPath(filepath);
    LOGGER.info("Retrieve metadata for file '{}'", requestFile.toString());

    if (!requestFile.exists()) {
      responseNotFound(pAnswerMessageWrapper, String.format("File not found : %s", filepath));
      return;
    }

    try {
      Map<String, String[]> metadata = MetadataExtractor.getinstance().getMetadataMapWithoutConvertDate(requestFile);

      // A null map still answers 200 with an empty JSON object {}.
      if (metadata != null) {
        // filtering needs a loaded filter configuration
        if (useFilter && metadataFilter != null) {
          metadata = metadataFilter.filterMetadata(metadata, true);
        }

        for (Map.Entry e : metadata.entrySet()) {
          String[] values = (String[]) e.getValue();
          // Keys whose value array is null or empty are left out of the response.
          if ((values != null) && (values.length > 0)) {
            String key = (String)e.getKey();
            // Any key containing Date or date, such as Last-Modified-Date or Update, keeps only
            // its first value, converted to Solr form in a one-element array; if parsing fails the
            // raw value goes in the array instead.
            if (key.contains("Date") || key.contains("date")) {
              String [] valueTab = new String[1];
              try {
                valueTab[0] = DateHelper.miscToSolr(values[0]);
              } catch (ParseException ex) {
                LOGGER.warn("Unable to convert date '{}' to Solr format", values[0]);
                valueTab[0] = values[0];
              }
              jsonResponse.put(metaPrefix+key, valueTab);
            } else {
              // A single value becomes a JSON string, several become a JSON array.
              if (values.length == 1) {
                jsonResponse.put(metaPrefix+key, values[0]);
              } else {
                jsonResponse.put(metaPrefix+key, values);
              }
            }
          }
        }
      } else {
        LOGGER.warn("Retrieve metadata for file {} IS EMPTY", requestFile.toString());
      }
      // The OK response is sent only after every entry is handled; an exception midway discards
      // the partial object and answers 500 instead.
      responseOK(pAnswerMessageWrapper, jsonResponse.toString());
    } catch (final IOException | ParseException | JSONException e) {
      responseInternalServerError(pAnswerMessageWrapper, e.getMessage());
    }
  }
}
