/*
 * Imports one JSON record found in a feed folder. process parses the record into a KDocument and
 * copies its fields into "meta_" headers on the answer. It derives the record's uid from a
 * "kasper_" unique id plus the feed id. For the ".html" and ".png" files that share the JSON's
 * name, handlePj uses cpPj to move each one from the feed's query folder next to the JSON, then
 * sends it as a child message to media_generic_processing. The uids of the children that were sent
 * are joined into mc_doc_children_uid, which links parent and children. dataManager must be set
 * before process runs.
 */
package com.fenrerex.mediacentric.foldertracker.kaspersky;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportKasperskyJsonFile extends AbstractMediacentricProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(ImportKasperskyJsonFile.class);

  /**
   * Injected through setDataManager; process uses it to look up the feed, so it must be set before
   * the first message arrives.
   */
  private DataManager dataManager;

  @Produce
  private ProducerTemplate producer;

  @Override
  protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
    return CamelUtils.prepareAnswer(exchange, true, true, true, true);
  }

  /**
   * Parse KDocument file
   */
  @Override
  public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
    LOGGER.info("Traitement d'un fichier json");

    String filePath = exchange.getIn().getHeader("mc_doc_media_local_path", String.class);
    String feed_id = exchange.getIn().getHeader("mc_doc_feed_id", String.class);
    String media_exposed_path = exchange.getIn().getHeader("mc_doc_media_exposed_path", String.class);
    String publicationDate = exchange.getIn().getHeader("mc_doc_publication_date", String.class);

    // The feed id header is parsed as an int, so a missing or non-numeric header fails here with a
    // NumberFormatException before any file is touched.
    Feed feed = dataManager.getFeed(Integer.parseInt(feed_id));

    Gson gson = new Gson();
    KDocument kDoc;
    try (FileReader reader = new FileReader(filePath)) {
      kDoc = gson.fromJson(reader, KDocument.class);
    }

    // Each flattened field becomes a prefixed header, e.g. phishing_url becomes meta_phishing_url;
    // null values are passed on as they are.
    kDoc.asMap().forEach((k, v) ->  {
      answer.setHeader("meta_" + k, v);
    });

    // The unique id comes from the incoming file name, e.g. a.json gives kasper_a.json, and with
    // the feed id it is the input MongoTools turns into the uid.
    String publication_unique_id = "kasper_" + exchange.getIn().getHeader("camelfilename");

    CamelFeedsUtils.getInstance().pushFeedInHeaders(answer, feed);
    String uid = MongoTools.getMongoID(new MongoDBObject("mc_doc_publication_unique_id", publication_unique_id).append("mc_doc_feed_id", feed.getFeedId()));

    answer.setHeader("mc_doc_uid", uid);

    // Swaps the last extension for .png, e.g. /feeds/x/a.json becomes /feeds/x/a.png, so the
    // parent points at the screenshot that handlePj moves beside it.
    String image_expose_path = StringUtils.substringBeforeLast(media_exposed_path, ".") + ".png";
    answer.setHeader("mc_doc_image_path", image_expose_path);
    answer.setHeader("mc_doc_media_exposed_path", image_expose_path);

    answer.setHeader("mc_doc_publication_unique_id", publication_unique_id);

    LOGGER.info("uid du document json : {}", uid);
    answer.setHeader("mc_doc_valid", true);
    // Overwrites the feed id header as an Integer, replacing the String it arrived as.
    answer.setHeader("mc_doc_feed_id", Integer.parseInt(feed_id));

    // HTML is handled before PNG, so when both exist the children list reads html uid then png
    // uid.
    List<String> childrenUids = new ArrayList<>(2);
    String uidHTML = handlePj(filePath, ".html", uid, feed, "text", publicationDate);
    String uidPNG = handlePj(filePath, ".png", uid, feed, "image", publicationDate);

    // handlePj returns an empty string when the move failed, so only children that were actually
    // sent get listed.
    if (StringUtils.isNotBlank(uidHTML)) {
      childrenUids.add(uidHTML);
    }

    if (StringUtils.isNotBlank(uidPNG)) {
      childrenUids.add(uidPNG);
    }

    // Newline-joined, e.g. "id1\nid2"; the header is empty when neither companion file was moved.
    answer.setHeader("mc_doc_children_uid", org.apache.commons.lang3.StringUtils.join(childrenUids, "\n"));
  }

  /**
   * @param filePath chemin du fichier json dans le local-repository
   * @param pj       le document en question ex : ".html"
   * @param parentId le document json parent
   * @param feed     le feed Kaspersky
   */
  private String handlePj(String filePath, String pj, String parentId, Feed feed, String mediaType, String publicationDate) {

    // cpPj yields the destination path, or an empty string on failure; only a non-blank path leads
    // to a child message.
    String destFilePath = cpPj(filePath, pj, feed);

    if (StringUtils.isNotBlank(destFilePath)) {
      // Takes the text after the last slash, e.g. /repo/feed/a.html gives a.html, which also forms
      // the child's kasper_a.html unique id.
      String fileName = org.apache.commons.lang3.StringUtils.substringAfterLast(destFilePath, "/");

      Map<String, Object> headers = new HashMap<>();

      // Feed headers go in first, so any key they write that is also put below is overwritten by
      // the child's own value.
      CamelFeedsUtils.getInstance().pushFeedInHeaders(headers, feed);

      String publicationUniqueId = "kasper_" + fileName;
      String uid = MongoTools.getMongoID(new MongoDBObject("mc_doc_publication_unique_id", publicationUniqueId).append("mc_doc_feed_id", feed.getFeedId()), true);

      headers.put("mc_doc_publication_date", publicationDate);
      // The collection date is the current time, formatted with a literal Z suffix.
      headers.put("mc_doc_collected_date", DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
      headers.put("mc_doc_uid", uid);
      headers.put("mc_doc_valid", true);
      headers.put("mc_doc_feed_id", feed.getFeedId());
      // Links the child back to the JSON parent's uid.
      headers.put("mc_doc_father_uid", parentId);
      headers.put("mc_doc_publication_unique_id", publicationUniqueId);
      headers.put("mc_doc_media_local_path", destFilePath);
      // Strips the LOCAL_BASE_REPOSITORY prefix to get the exposed path; a path that does not
      // start with it is left unchanged.
      String exposedPath = org.apache.commons.lang3.StringUtils.removeStart(destFilePath, ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY);
      headers.put("mc_doc_media_exposed_path", exposedPath);
      headers.put("mc_doc_image_path", exposedPath);
      headers.put("mc_doc_file_name", fileName);
      headers.put("mc_doc_media_type", mediaType);

      // The body is null and the exchange is InOnly, so the child carries everything in headers
      // and no reply is awaited.
      producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "media_generic_processing"), ExchangePattern.InOnly, null, headers);
      return uid;
    }

    return "";
  }

  /**
   * on déplace la pj du dossier du feed vers le dossier du fichier json
   */
  private String cpPj(String filePath, String fileExt, Feed feed) {
    try {
      // For example, /repo/f/a.json gives a.json; with ".png" the source becomes <query>/a.png,
      // the feed's query being used as a folder path.
      String jsonFileName = StringUtils.substringAfterLast(filePath, "/");
      // replace changes every ".json" occurrence in the name, not only the trailing one.
      String srcFileName = feed.getQuery() + "/" + org.apache.commons.lang3.StringUtils.replace(jsonFileName, ".json", fileExt);
      File src = new File(srcFileName);
      File directory = new File(org.apache.commons.lang3.StringUtils.substringBeforeLast(filePath, "/"));
      // With false the target directory is not created. Any IOException, such as a missing
      // companion file, is logged and turned into an empty string so process simply omits that
      // child.
      FileUtils.moveFileToDirectory(src, directory, false);

      // The returned path joins the JSON's directory and the moved file's name.
      return directory + "/" + src.getName();
    } catch (IOException e) {
      LOGGER.error("Error while moving files {}", e.getMessage());
      return "";
    }
  }

  public void setDataManager(DataManager dataManager) {
    this.dataManager = dataManager;
  }
}
