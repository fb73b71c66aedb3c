/*
 * Builds a dark-web meta-search feed from message headers and then schedules it. buildFeed
 * assembles a Feed with one keyword query and a fixed category, device, broadcaster category,
 * module and media type. It also records settings for max results, I2P, Tor, Camel component and
 * cron expression, each from a header with a default. updateRoute applies mSettings to the given
 * feed and sends two asynchronous messages carrying the component and feed id: first to the
 * initialisation endpoint, then, marked 'add', to the scheduler.
 */
package com.fenrerex.mediacentric.webcrawler.darkwebclient;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.MediumEntity;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetaSearchDarkFeedCreator extends FeedCreator {
  private static final Logger LOGGER = LoggerFactory.getLogger(FeedCreator.class);

  /**
   * Applied onto the feed in updateRoute; being a map, it holds at most one value per setting key.
   */
  private final Map<FeedSettingsEnum, String> mSettings = new HashMap<>();

  @Produce
  private ProducerTemplate producer;

  public MetaSearchDarkFeedCreator(final DataManager dataManager, final CountryISOCodeFactory countryISOCodeFactory) {
    super(dataManager, countryISOCodeFactory);
  }

  @Override
  protected FeedExtended buildFeed(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws MediaCentricException {

    final FeedExtendedContent content = new FeedExtendedContent();
    final Feed newFeed = new Feed();

    //Feed query keywords
    final String keywords = exchange.getIn().getHeader("mc_tech_keywords", "", String.class);
    // Defaults are I2P off, Tor on, and a Quartz cron firing at second 0, minute 0 of every sixth
    // hour (00:00, 06:00, 12:00, 18:00).
    final Boolean i2p = exchange.getIn().getHeader("mc_tech_i2p", Boolean.FALSE, Boolean.class);
    final Boolean tor = exchange.getIn().getHeader("mc_tech_tor", Boolean.TRUE, Boolean.class);
    final String cronExp = exchange.getIn().getHeader("mc_tech_cron", "0 0 0/6 * * ?", String.class);


    // Content manager feed
    final MediumEntity broadcaster = getDataManager().getMediumEntity("None");
    // Without a 'None' medium entity the feed is left with no broadcaster or content provider.
    if (broadcaster != null) {
       newFeed.setBroadcaster(broadcaster);
       newFeed.setContentProvider(broadcaster);
    }

    //Feed query
    final FeedQuery feedQuery = new FeedQuery();
    feedQuery.setQuery(keywords);
    feedQuery.setFeed(newFeed);

    //Associate query
    newFeed.addQuery(feedQuery);

    //Label
    final String label = exchange.getIn().getHeader("mc_tech_label", keywords, String.class);
    // The label header falls back to the keywords, so a feed with neither gets an empty name.
    newFeed.setName(label);

    newFeed.setCategory(getDataManager().getFeedCategory("Search"));

    //Device
    newFeed.setDevice(getDataManager().getDevice("Web"));

    //Max results
    final String maxResults = exchange.getIn().getHeader("mc_tech_max_results", ApplicationProperties.getInstance().getProperty("darkcrawler.maxResults", "100"), String.class);
    // The header value wins, then the darkcrawler.maxResults property, then 100; it is passed as a
    // string without a numeric check.
    addFeedSetting(FeedSettingsEnum.MAX_RESULTS, maxResults);

    //Module
    final MediacentricModule module = exchange.getIn().getHeader("mc_tech_module", MediacentricModule.METASEARCHDARK, MediacentricModule.class);
    newFeed.setBroadcasterCategory(getDataManager().getBroadcasterCategory("Meta Search Darknet"));

    addFeedSetting(FeedSettingsEnum.I2P, String.valueOf(i2p));
    addFeedSetting(FeedSettingsEnum.TOR, String.valueOf(tor));

    // The module is always METASEARCHDARK here, whereas the CAMEL_COMPONENT setting below follows
    // the mc_tech_module header.
    newFeed.setModule(getDataManager().getModuleByEnum(MediacentricModule.METASEARCHDARK ));

    newFeed.setMediaType("text/html");

    final String description = exchange.getIn().getHeader("mc_doc_description", "", String.class);
    newFeed.setDescription(description);

    // updateRoute reads this component name back to choose the module header it sends.
    addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, module.getName());
    addFeedSetting(FeedSettingsEnum.CRON_EXP_DOCUMENT, cronExp);

    content.setFeed(newFeed);

    return new FeedExtended(content);

  }

  @Override
  protected void updateRoute(final ReadOnlyExchangeWrapper exchange, final Feed feed) throws MediaCentricException {
    // Each collected setting overwrites the feed's value for that key before the messages are
    // built.
    if( !mSettings.isEmpty()) {
      for( Map.Entry<FeedSettingsEnum, String> entry : mSettings.entrySet() ) {
        feed.set(entry.getKey(), entry.getValue());
      }
    }
    final Exchange newExch = new DefaultExchange(exchange.getContext());
    // The module is found from the component name stored on the feed, so it matches the module
    // header used at build time.
    newExch.getIn().setHeader("mc_tech_module", MediacentricModule.find(feed.get(FeedSettingsEnum.CAMEL_COMPONENT)));
    newExch.getIn().setHeader("mc_doc_feed_id", feed.getFeedId());
    // Initialisation is sent first, as a copy. The route action header is added afterwards, on the
    // original exchange, for the scheduler.
    producer.asyncSend(ApplicationProperties.getInstance().METASEARCHDARK_INIT, newExch.copy());

    //Add or update route
    newExch.getIn().setHeader("mc_tech_feed_route_action", "add");
    // The scheduler gets the feed id, the module and action 'add'. The init message lacks the
    // action header because it was copied before the header was set.
    producer.asyncSend(ApplicationProperties.getInstance().SCHEDULER_URI, newExch);
  }
}
