/*
 * Rewrites search results at response time. The first content-like field present in a document is
 * replaced by a truncated copy named "brief_<field>", and so is its "_translated" twin.
 * List-valued email, ip and url fields are replaced by "<field>_count" holding the list size.
 */
package com.fenrerex.mediacentric.indexer.solr;

import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.StoredField;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.response.transform.DocTransformer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Try to return a shortened content field in result which is named "brief".
 */
public class BriefTransformer extends DocTransformer {

  private final static transient Logger LOGGER = LoggerFactory.getLogger(BriefTransformer.class);
  private int briefMaxLen = 300;
  private final int briefLimit;

  static final String SUFFIX_KEY_TRANSLATED="_translated";
  static final String[] CONTENT_FIELDS = new String[]{"content", "speech", "pixel2text", "description", "title"};
  static final String[] ARRAY_FIELDS = new String[]{"email", "ip", "url"};

  public BriefTransformer(int maxLen) {
    briefMaxLen = maxLen;
    // briefLimit caps the cut at 30 characters past briefMaxLen, which bounds how far the search
    // for a word break may reach.
    briefLimit = briefMaxLen + 30;
    LOGGER.info("New BriefTransformer with maxlength = " + briefMaxLen);
  }

  @Override
  public String getName() {
    return "[brief]";
  }

  @Override
  public void transform(SolrDocument doc, int docid, float score) throws IOException {
    for (String key : CONTENT_FIELDS) {
      if (!doc.containsKey(key))
        continue;
      boolean done = switchToBriefContent(doc, key, "");
      if(done){
        // allow once for translated
        switchToBriefContent(doc, key, SUFFIX_KEY_TRANSLATED);
      }
      // The loop stops at the first key the document contains, even when that field's value is
      // null and nothing was switched.
      break; // only the first found is used
    }
    for (String key : ARRAY_FIELDS) {
      if (!doc.containsKey(key))
        continue;
      switchToArrayCount(doc, key);
    }
  }

  @Override
  public void transform(SolrDocument doc, int docid) throws IOException {
    transform(doc, docid, 1f);
  }

  private boolean switchToBriefContent(SolrDocument doc, String key, String suffix) {
    Object content = doc.getFieldValue(key + suffix); // content, or content_translated, speech, pixel2text, title, etc.
    if (content == null)
      return false;
    String str = "";
    // Only the first element of a multi-valued field is kept.
    if (content instanceof ArrayList) {
      content = ((ArrayList) content).get(0);
    }
    if (content instanceof StoredField) {
      str = ((StoredField)content).stringValue();
    } else if (content instanceof String) {
      str = (String) content;
    } else if (content instanceof String[]){
      str = ((String[]) content)[0];
    }

    int len=str.length();
    // The search for a space starts at briefMaxLen. With maxLen 300 (limit 330), a 1000-character
    // text whose next space is at 312 is cut to 312 characters plus "...". A space at 400, or no
    // space at all, gives a cut at 330. Text shorter than 300 finds no space, so pos becomes 330;
    // substring clamps to the length and no marker is added.
    int pos = StringUtils.indexOf(str, ' ', briefMaxLen); // find next space after max len
    if ( pos < 0 || pos > briefLimit )
      pos = briefLimit;

    str = StringUtils.substring(str, 0, pos); // cut
    if ( len > str.length() ) { // add marker only if there was truncature
      str += "...";
    }
    // The original field is removed, so the response carries only the brief_ version.
    doc.remove(key + suffix);
    doc.addField("brief_" + key + suffix, str);
    return true;
  }

  private void switchToArrayCount(SolrDocument doc, String key) {
    Object content = doc.getFieldValue(key);
    if (content == null)
      return;
    // Non-list values are left in place with no count.
    if (content instanceof ArrayList) {
      doc.remove(key);
      doc.addField(key + "_count", ((ArrayList) content).size());
    }

  }

}
