/*
 * Adjusts each incoming Solr document before handing it to the next update processor. It drops a
 * null children_uid, gathers the content fields' text into a field named after the document's
 * language, and gathers translated text into one named after target_lang. It also builds a
 * "lat,lon" string from latitude and longitude, and can split space-joined email and ip values.
 * Every step mutates the same SolrInputDocument, and super.processAdd runs last, so later
 * processors see all changes. doLang and applyFixes are fixed per instance by the constructor.
 */
package com.fenrerex.mediacentric.indexer.solr;

import com.google.common.net.InternetDomainName;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.solr.common.SolrInputDocument;
import org.apache.solr.update.AddUpdateCommand;
import org.apache.solr.update.processor.UpdateRequestProcessor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ConditionalCopyProcessor extends UpdateRequestProcessor {

  private boolean doLang = false;
  private boolean applyFixes = false;

  static final String SUFFIX_KEY_TRANSLATED="_translated";
  private final static transient Logger LOGGER = LoggerFactory.getLogger(ConditionalCopyProcessor.class);

  // content fields, copied into the language field when lang is processed
  static final String[] CONTENT_FIELDS = new String[]{"content", "speech", "pixel2text", "title", "description"};
  static final String[] MULTI_FIELDS = new String[]{"keywords", "url", "ip", "email", "recipient", "irc_channel_users", "speaker", "speaker_gender"};
  static final String LANG_KEY="lang";
  static final String TARGET_LANG_KEY="target_lang";
  static final String LAT_LON_KEY="lat_lon";
  static final String TITLE_KEY="title";
  static final String DESCRIPTION_KEY="description";
  private static  Pattern HOST_PATTERN = Pattern.compile("(https?://|ftps?://|sftp://)?([^@]+@)?([^/:?&#]+).*", Pattern.DOTALL);
  /**
   * A space-separated list; processAdd splits it and compares each whole code with the document's
   * lang value.
   */
  static final String NON_LATIN_LANG="chi ara rus";

  public ConditionalCopyProcessor(UpdateRequestProcessor next) {
    this(next, false, false,"/opt/fenrerex");
  }

  public ConditionalCopyProcessor(UpdateRequestProcessor next, boolean doLang, boolean applyFixes, String localBaseRepository) {
    super(next);
    this.doLang = doLang;
    this.applyFixes = applyFixes;
    // localBaseRepository is only logged here and is not stored.
    LOGGER.info("Custom processor initialized with localBaseRepository={} do_lang={} and apply_fixes={}", localBaseRepository, doLang, applyFixes);
  }

  @Override
  public void processAdd(AddUpdateCommand cmd) throws IOException {
    final SolrInputDocument doc = cmd.getSolrInputDocument();

    // getFieldValue returns null both when the field is absent and when it holds null; in either
    // case the key is removed, and removing an absent key changes nothing.
    Object childrenUid = doc.getFieldValue("children_uid");
    if (childrenUid == null){
        doc.remove("children_uid");
    }

    Object lang = doc.getFieldValue(LANG_KEY);
    // Only the whole codes of "chi ara rus" are copied even when do_lang is off.
    if (lang != null && (doLang || Arrays.asList(NON_LATIN_LANG.split(" ")).contains(lang))) { // only if lang is available
      // The lang value is cast to String, and its text becomes a field name, e.g. lang "rus"
      // yields a field "rus".
      copyToLangField(doc, (String)lang, CONTENT_FIELDS, "");
    }

    // Translated text goes only into the target_lang field, and only when doLang is on.
    if (doLang) {
      Object targetLang = doc.getFieldValue(TARGET_LANG_KEY);
      if (targetLang != null) {
        copyToLangField(doc, (String)targetLang, CONTENT_FIELDS, SUFFIX_KEY_TRANSLATED);
      }
    }
    Object latitude = doc.getFieldValue("latitude");
    if (latitude != null){
        Object longitude = doc.getFieldValue("longitude");
        if (longitude != null){
            // Locale.US keeps '.' as the decimal separator so the comma only separates the two
            // parts: 48.5 and 2.25 (Double, Float or String) give "48.500000,2.250000".
            String latLon = String.format(Locale.US, "%f,%f",Double.valueOf(latitude.toString()),Double.valueOf(longitude.toString()));
            doc.setField(LAT_LON_KEY, latLon);
        }
    }

    if(applyFixes){ // split space-separated extracted entities into separate values
      String [] extractedEntitities = new String[]{"email", "ip"};
      for(String key: extractedEntitities) {
        if (doc.containsKey(key)) {
          Collection<Object> val = doc.getFieldValues(key);
          ArrayList<String> values = new ArrayList<>();
          for (Object s: val) {
            values.addAll(Arrays.asList(((String) s).split(" ")));
          }
          // setField replaces the original values with the split list.
          doc.setField(key, values);
        }
      }
    }

    super.processAdd(cmd);
  }

  private String basicGetDomainName(String url) {
    Matcher urlMatcher = HOST_PATTERN.matcher(url);

    if (urlMatcher.matches()) {
      String host = urlMatcher.group(3).replaceFirst("^(www|ftp|sftp).", "");
      if(host.matches("^[0-9.]*$"))
        return null; // ipv4
      if(!host.matches("^[0-9.]*$")){

        String domain = InternetDomainName.from(host).topPrivateDomain().toString();
        String forum = String.format("forum.%s", domain);
        if(host.endsWith(forum))
          return forum;
        return domain;
      }
    }
    return null;
  }

  /**
   * Copies the values of the given source fields (with suffix) into the field named by lang.
   */
  private void copyToLangField(final SolrInputDocument doc,String lang, String[] srcFields, String suffix){

    // merge all fields that contain a source's content in the requested language
    ArrayList<Object> values = new ArrayList<>();
    for(String f: srcFields) {
      Collection<Object> fieldValues = doc.getFieldValues(f + suffix);
      // A single value is used as is, while several values are copied into a new ArrayList so the
      // type checks below can handle both.
      Object content = fieldValues == null || fieldValues.isEmpty() ? null : (fieldValues.size() == 1 ? fieldValues.iterator().next() : new ArrayList<>(fieldValues));
      if(content!=null) {
        if (content instanceof String) {
          values.add(content);
        } else if (content instanceof ArrayList){
          values.addAll((ArrayList<Object>) content);
        } else if (content instanceof String[]){
          values.addAll(Arrays.asList(((String[]) content)));
        } else {
          // Values of other types, such as numbers, are skipped with a warning.
          LOGGER.warn("===================================  invalid type for "+f);
        }
      }
    }
    // If no source field had content, no language field is added.
    if(!values.isEmpty()) {
      // then copy it 1 piece
      LOGGER.debug("===================================  copyToLangField " + lang);
      // The merged values from all source fields go into the language field in one addField call.
      doc.addField(lang, values);
    }
  }


}
