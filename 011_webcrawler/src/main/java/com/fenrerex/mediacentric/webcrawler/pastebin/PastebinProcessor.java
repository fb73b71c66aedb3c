/*
 * Turns one incoming paste message into the headers later routing steps read. A message with an
 * empty body is flagged to abort and stops there. Otherwise a feed is chosen: the message's own
 * feed id if present, else the "Pastebin Archives" feed looked up once in the constructor, else
 * fixed default headers. It then reuses or derives a document uid and sets the provider, local
 * directory, thumbnail, media-view link and the trimmed body as a UTF-8 stream.
 */
package com.fenrerex.mediacentric.webcrawler.pastebin;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Country;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.mapper.CountryMapper;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Date;

import org.apache.camel.Exchange;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PastebinProcessor extends NotificationProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(PastebinProcessor.class);

  /**
   * Both paths are built once, when the class loads, from ApplicationProperties; later changes to
   * those properties are not seen here.
   */
  public static final String DEFAULT_THUMBNAIL = ApplicationProperties.getInstance().REPOSITORY + "/img/default/pastebin_thumb.jpg";
  public static final String MEDIAVIEW_PATH_FMT = ApplicationProperties.getInstance().MC_API_PATH + "/mediaview/%s";
  
  private final CountryISOCodeFactory countryISOCodeFactory;

  private static final CountryMapper COUNTRY_MAPPER = new CountryMapper();
  
  /**
   * Resolved once per processor instance and shared by every message; if the lookup finds nothing
   * it stays null and process falls back to pushDefaultHeaders.
   */
  private final Feed defaultFeed;
  
  public static final String PASTEBIN_FEED_NAME = "Pastebin Archives";

  public PastebinProcessor(CountryISOCodeFactory countryISOCodeFactory) {
    this.countryISOCodeFactory = countryISOCodeFactory;
    this.defaultFeed = CamelFeedsUtils.getInstance().getDataManager().getFeedByNameAndModule(PASTEBIN_FEED_NAME, MediacentricModule.PASTEBIN.getName()) ;
    if (defaultFeed == null) {
      LOGGER.error("Default feed not found for name {}", PASTEBIN_FEED_NAME);
    }
  }

  @Override
  protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
    return CamelUtils.prepareAnswer(exchange, true, true, true, false);
  }

  @Override
  public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {


    final String content = exchange.getIn().getBody(String.class);
    // isEmpty covers both a null and an empty body. The abort flag is set and the method returns
    // before any other header is written, so no uid or path is produced for such a message.
    if (StringUtils.isEmpty(content)) {
      LOGGER.warn("Skipping message wit empty message body");
      answer.setHeader("mc_tech_abort_processing", true);
      return;
    }




    String url = exchange.getIn().getHeader("mc_doc_link", String.class);
    String pubId = exchange.getIn().getHeader("mc_doc_publication_id", String.class);

    // The "" default turns a missing header into an empty string, so the isEmpty check below never
    // sees null.
    String collectedDate = exchange.getIn().getHeader("mc_doc_collected_date", "", String.class);
    // Falls back to the current time when no collected date was given; the date only picks the
    // default root directory below.
    Date pasteDate = new Date();
    if (!collectedDate.isEmpty()) {
      pasteDate = DateHelper.parseDate(collectedDate, DateHelper.W3C_FORMATTER_LONG);
    }
    MCUtils.analyzeUrl(url, answer);

    MongoDBObject mongoDoc = new MongoDBObject("mc_doc_link", url);

    Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
    // Only a message without a feed id gets a date-based root directory here. A message that
    // carries a feed id just records it in mongoDoc and keeps whatever root directory the answer
    // already holds.
    if (feedId == null) {
      answer.setHeader("mc_tech_feed_root_dir", CamelFeedsUtils.getInstance().getPastebinDefaultDir(pasteDate));
      if (defaultFeed != null) {
        CamelFeedsUtils.getInstance().pushFeedInHeaders(answer, defaultFeed);
        mongoDoc.put("mc_doc_feed_id", defaultFeed.getFeedId());
      } else {
        pushDefaultHeaders(answer);
      }
    } else {
      mongoDoc.put("mc_doc_feed_id", feedId);
    }
    answer.setHeader("mc_doc_content_provider", URLUtils.getHost(url));
    answer.setHeader("mc_doc_content_type", "text/html");
    answer.setHeader("mc_doc_valid", true);
    // These fields are added before getMongoID is called, so they are part of the document the new
    // uid is derived from.
    mongoDoc.put("mc_doc_publication_id", exchange.getIn().getHeader("mc_doc_publication_id"));
    mongoDoc.put("mc_doc_publication_unique_id", exchange.getIn().getHeader("mc_doc_publication_unique_id"));

    // for new posts, we generate a UID

    String uid = exchange.getIn().getHeader("mc_doc_uid", String.class);

    // An incoming uid marks an update and is left as it is; only a freshly derived uid is written
    // back as a header.
    if (uid == null) {
      uid = MongoTools.getMongoID(mongoDoc);
      LOGGER.info("New doc with uid = {} for url {}", uid, url);
      answer.setHeader("mc_doc_uid", uid);
    } else {
      LOGGER.info("Update doc with uid = {} for url {}", uid, url);
    }

    

    // Read back from the answer, where the no-feed branch above put it. The publication id becomes
    // a child folder, for example root "/data/pb" and pubId "abc" give "/data/pb/abc".
    String parentDir = answer.getHeader("mc_tech_feed_root_dir", String.class);
    answer.setHeader("mc_doc_directory_local_path", Paths.get(parentDir, pubId).toString());
    answer.setHeader("mc_doc_image_path", DEFAULT_THUMBNAIL);    
    // The uid fills the %s, for example uid "5f1" gives MC_API_PATH + "/mediaview/5f1".
    answer.setHeader("mc_doc_media_view_path", String.format(MEDIAVIEW_PATH_FMT, uid));
    // The trimmed content is encoded as UTF-8.
    InputStream is = IOUtils.toInputStream(content.trim(), "UTF-8");  
    answer.setHeader("mc_doc_content", is);

    
    LOGGER.debug("out processor for url {}  uid {}", url, uid);



  }

  /**
   * Runs only when the message has no feed id and the default feed was not found. It sets the
   * device, the ISO3 code of the country looked up by trigram "USA", and the feed name, but puts
   * no feed id into the document.
   */
  private void pushDefaultHeaders(AnswerMessageWrapper answer) {
    answer.setHeader("mc_doc_device", ApplicationProperties.getInstance().DEFAULT_DEVICE);
    final Country countryIsoCodeByTrigramm = COUNTRY_MAPPER.pojoToModel(countryISOCodeFactory.getCountryIsoCodeByTrigramm("USA"));
    answer.setHeader("mc_tech_broadcaster_country_code", countryIsoCodeByTrigramm.getIso3Code());
    answer.setHeader("mc_doc_feed_name", PASTEBIN_FEED_NAME);
  }

}
