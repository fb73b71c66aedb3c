/*
 * Unpacks a zip of records in one pass over its entries. Each entry ending in .json, in any case,
 * is parsed into a KDocument, and its fields are flattened into "meta_" headers while its text is
 * sent as the body. Each .png or .html entry is sent as bytes or text. Every message gets a fresh
 * uid from the document DAO and goes one way to media_generic_processing, with nothing linking the
 * entries to each other. Other entries are skipped, and the answer is left untouched.
 */
package com.fenrerex.mediacentric.foldertracker.kaspersky;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImportKasperskyZipFile extends AbstractMediacentricProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(ImportKasperskyZipFile.class);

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
    LOGGER.info("Traitement d'un fichier zip");

    String filePath = exchange.getIn().getHeader("mc_doc_media_local_path", String.class);
    // Unlike the JSON importer, the feed id stays a String and is forwarded as such.
    String feedId = exchange.getIn().getHeader("mc_doc_feed_id", String.class);
    String mediaExposedPath = exchange.getIn().getHeader("mc_doc_media_exposed_path", String.class);

    // try-with-resources closes the zip only after the loop, so every entry stream is read while
    // it is still open.
    try (ZipFile zip = new ZipFile(filePath)) {
      Enumeration<? extends ZipEntry> entries = zip.entries();

      while (entries.hasMoreElements()) {
        ZipEntry entry = entries.nextElement();
        if (StringUtils.endsWithIgnoreCase(entry.getName(), ".json")) {
          Map<String, Object> headers = new HashMap<>();
          Gson gson = new Gson();
          Reader content = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8);
          // le contenu est lu une seule fois : il sert au parsing et au body
          BufferedReader buffer = new BufferedReader(content);
          // Joining lines with "\n" turns CRLF line endings into LF and drops a trailing newline.
          String body = buffer.lines().collect(Collectors.joining("\n"));
          KDocument kDoc = gson.fromJson(body, KDocument.class);

          kDoc.asMap().forEach((k, v) -> {
            headers.put("meta_" + k, v);
          });

          // A new id is taken for each entry, so importing the same zip twice yields different
          // uids.
          ObjectId uid = MediacentricDaoFactory.getDocumentDao().getNewMongoId();
          headers.put("mc_doc_uid", uid.toString());

          // The png path comes from the zip's exposed path, not the entry, so every message from
          // one zip shares it, e.g. /x/batch.zip gives /x/batch.png.
          String imageExposePath = com.fenrerex.mediacentric.commons.StringUtils.substringBeforeLast(mediaExposedPath, ".") + ".png";
          headers.put("mc_doc_image_path", imageExposePath);
          headers.put("mc_doc_media_exposed_path", imageExposePath);

          LOGGER.info("uid du document json : {}", uid.toString());
          headers.put("mc_doc_valid", true);
          headers.put("mc_doc_feed_id", feedId);

          producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "media_generic_processing"), ExchangePattern.InOnly, body, headers);
        } else if (StringUtils.endsWithIgnoreCase(entry.getName(), ".png") || StringUtils.endsWithIgnoreCase(entry.getName(), ".html")) {
          Map<String, Object> headers = new HashMap<>();
          Reader content = new InputStreamReader(zip.getInputStream(entry), StandardCharsets.UTF_8);

          ObjectId uid = MediacentricDaoFactory.getDocumentDao().getNewMongoId();
          headers.put("mc_doc_uid", uid.toString());

          String imageExposePath = com.fenrerex.mediacentric.commons.StringUtils.substringBeforeLast(mediaExposedPath, ".") + ".png";
          headers.put("mc_doc_image_path", imageExposePath);
          headers.put("mc_doc_media_exposed_path", imageExposePath);

          LOGGER.info("uid du document json : {}", uid.toString());
          headers.put("mc_doc_valid", true);
          headers.put("mc_doc_feed_id", feedId);

          // an image is sent as its bytes, a page as its text
          Object body = StringUtils.endsWithIgnoreCase(entry.getName(), ".png") ? zip.getInputStream(entry).readAllBytes()
              : new BufferedReader(content).lines().collect(Collectors.joining("\n"));
          producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "media_generic_processing"), ExchangePattern.InOnly, body, headers);
        }
      }

    }
  }
}
