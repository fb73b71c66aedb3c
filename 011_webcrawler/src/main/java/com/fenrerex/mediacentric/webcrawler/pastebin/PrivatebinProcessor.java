/*
 * Turns one incoming privatebin message into the headers later routing steps read. Before anything
 * else it evaluates a bundled JavaScript resource in a script engine that the constructor creates
 * and that every message on this instance shares. It then works like the pastebin handler: it
 * records the link and publication ids, reuses or derives a uid, and sets the provider, local
 * directory, thumbnail, media-view link and raw body as content. It makes no empty-body check and
 * chooses no default feed.
 */
package com.fenrerex.mediacentric.webcrawler.pastebin;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.db.Country;
import com.fenrerex.mediacentric.coredb.db.mapper.CountryMapper;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.Date;

import javax.script.Invocable;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrivatebinProcessor extends NotificationProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(PrivatebinProcessor.class);

  public static final String DEFAULT_THUMBNAIL = ApplicationProperties.getInstance().REPOSITORY + "/img/default/privatebin_thumb.jpg";
  public static final String MEDIAVIEW_PATH_FMT = ApplicationProperties.getInstance().MC_API_PATH + "/mediaview/%s";
  /**
   * Supplied through the setter, not the constructor, and must be set before pushDefaultHeaders
   * runs, since that method dereferences it.
   */
  private CountryISOCodeFactory countryISOCodeFactory;

  public CountryISOCodeFactory getCountryISOCodeFactory() {
    return countryISOCodeFactory;
  }

  public void setCountryISOCodeFactory(CountryISOCodeFactory countryISOCodeFactory) {
    this.countryISOCodeFactory = countryISOCodeFactory;
  }

  private static final CountryMapper COUNTRY_MAPPER = new CountryMapper();
  /**
   * Created once per processor. ScriptEngineManager returns null when no engine is registered
   * under the requested name, and process uses the engine without checking.
   */
  private final ScriptEngine engine ;

  public PrivatebinProcessor() {
    final ScriptEngineManager manager = new ScriptEngineManager();

    
    // create a JavaScript script-engine
    engine = manager.getEngineByName("JavaScript");

  }

  @Override
  protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
    return CamelUtils.prepareAnswer(exchange, true, true, true, false);
  }

  @Override
  public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

    // The resource is resolved relative to this class's package. It is re-read and re-evaluated on
    // every message into the one shared engine. It is read as a stream, so it works both as a
    // plain file and as an entry inside a jar.
    URL jsFile = this.getClass().getResource("js/privatebin.js");
    // try-with-resources closes the reader even when evaluation throws, and the exception then
    // propagates out of process.
    try (Reader jsReader = new InputStreamReader(jsFile.openStream(), StandardCharsets.UTF_8)) {
      engine.eval(jsReader);
    }
    
    // The cast is needed to call a named script function; an engine that does not implement
    // Invocable fails here with a ClassCastException.
    final Invocable inv = (Invocable) engine;
    
    inv.invokeFunction("yourFunction", "param");
    
    
    
    String url = exchange.getIn().getHeader("mc_doc_link", String.class);
    String pubId = exchange.getIn().getHeader("mc_doc_publication_id", String.class);

    String collectedDate = exchange.getIn().getHeader("mc_doc_collected_date", "", String.class);
    Date pasteDate = new Date();
    if (!collectedDate.isEmpty()) {
      pasteDate = DateHelper.parseDate(collectedDate, DateHelper.W3C_FORMATTER_LONG);
    }
    MCUtils.analyzeUrl(url, answer);

    MongoDBObject mongoDoc = new MongoDBObject("mc_doc_link", url);

    Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
    // The feed id goes into the document only when the header is present. Unlike the pastebin
    // handler there is no fallback feed and no root directory chosen here.
    if (feedId != null) {
      mongoDoc.put("mc_doc_feed_id", feedId);
    }
    answer.setHeader("mc_doc_content_provider", URLUtils.getHost(url));
    answer.setHeader("mc_doc_content_type", "text/html");
    answer.setHeader("mc_doc_valid", true);
    // These fields are added before getMongoID is called, so they are part of the document a new
    // uid is derived from.
    mongoDoc.put("mc_doc_publication_id", exchange.getIn().getHeader("mc_doc_publication_id"));
    mongoDoc.put("mc_doc_publication_unique_id", exchange.getIn().getHeader("mc_doc_publication_unique_id"));

    // for new posts, we generate a UID

    String uid = exchange.getIn().getHeader("mc_doc_uid", String.class);

    // An incoming uid marks an update and is kept; only a newly derived uid is written back as a
    // header.
    if (uid == null) {
      uid = MongoTools.getMongoID(mongoDoc);
      LOGGER.info("New doc with uid = {} for url {}", uid, url);
      answer.setHeader("mc_doc_uid", uid);
    } else {
      LOGGER.info("Update doc with uid = {} for url {}", uid, url);
    }

    

    // This class never sets the root directory itself, so the local path depends on what the
    // answer already carries. The publication id is appended as a child folder.
    String parentDir = answer.getHeader("mc_tech_feed_root_dir", String.class);
    answer.setHeader("mc_doc_directory_local_path", Paths.get(parentDir, pubId).toString());
    answer.setHeader("mc_doc_image_path", DEFAULT_THUMBNAIL);    
    // The uid fills the %s of the format, for example uid "5f1" gives MC_API_PATH +
    // "/mediaview/5f1".
    answer.setHeader("mc_doc_media_view_path", String.format(MEDIAVIEW_PATH_FMT, uid));
    // the paste's text, as PastebinProcessor hands it on
    answer.setHeader("mc_doc_content", exchange.getIn().getBody(String.class));
    
    LOGGER.debug("out processor for url {}  uid {}", url, uid);



  }

  /**
   * Sets the device and the ISO3 code of the country looked up by trigram "USA". Unlike the
   * pastebin version it sets no feed name.
   */
  private void pushDefaultHeaders(AnswerMessageWrapper answer) {
    answer.setHeader("mc_doc_device", ApplicationProperties.getInstance().DEFAULT_DEVICE);
    final Country countryIsoCodeByTrigramm = COUNTRY_MAPPER.pojoToModel(countryISOCodeFactory.getCountryIsoCodeByTrigramm("USA"));
    answer.setHeader("mc_tech_broadcaster_country_code", countryIsoCodeByTrigramm.getIso3Code());
  }

}
