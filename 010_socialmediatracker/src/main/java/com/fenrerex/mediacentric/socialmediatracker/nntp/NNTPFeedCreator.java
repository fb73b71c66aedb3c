/*
 * Builds the database feed for one newsgroup from the message headers. It looks up or stores the
 * server's broadcaster entity, fills a Feed with country, language, context, status, name and a
 * group@server:port query, and records the Camel component and pipe-separated connection options
 * as feed settings. The result is wrapped in FeedExtended for the FeedCreator base class.
 * updateRoute then asks the NNTP module, without waiting, to add the stored feed, using the two
 * headers that NNTPFeedHandler reads.
 */
package com.fenrerex.mediacentric.socialmediatracker.nntp;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Country;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.Language;
import com.fenrerex.mediacentric.coredb.db.MediumEntity;
import com.fenrerex.mediacentric.coredb.db.mapper.CountryMapper;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Channel feed creator.
 *
 */
public class NNTPFeedCreator extends FeedCreator
{
	private static final Logger LOGGER = LoggerFactory.getLogger(NNTPFeedCreator.class);
	private static final CountryMapper COUNTRY_MAPPER = new CountryMapper();

	public NNTPFeedCreator(final DataManager dataManager, final CountryISOCodeFactory countryISOCodeFactory)
	{
		super(dataManager, countryISOCodeFactory);
	}

	@Override
	protected FeedExtended buildFeed(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws MediaCentricException
	{

		// The server, port, group, user and pass headers have no defaults. User and pass may be
		// null, which counts as empty when the camel options are built.
		final String label = exchange.getIn().getHeader("mc_tech_label", String.class);
		final String nntpServer = exchange.getIn().getHeader("mc_doc_server_host", String.class);
		final String nntpPort = exchange.getIn().getHeader("mc_tech_server_port", String.class);
		final String nntpUser = exchange.getIn().getHeader("mc_tech_server_auth_user", String.class);
		final String nntpPass = exchange.getIn().getHeader("mc_tech_server_auth_pass", String.class);
		final String nntpGroup = exchange.getIn().getHeader("mc_tech_nntp_group", String.class);

		// Both categories are looked up by the same fixed names that NNTPDocumentBuilder writes
		// into each document's headers.
		final BroadcasterCategory broadcasterCategory = this.getDataManager().getBroadcasterCategory("NNTP");
		final FeedCategory feedCategory = this.getDataManager().getFeedCategory("Channel");

		// A missing mc_doc_country falls back to the trigram UNK before it is mapped to a Country
		// model, and a missing mc_tech_language falls back to und.
		final Country country = COUNTRY_MAPPER.pojoToModel(this.getCountryISOCodeFactory().getCountryIsoCodeByTrigramm(exchange.getIn().getHeader("mc_doc_country", "UNK", String.class)));

		final Language language = this.getDataManager().getLanguage(exchange.getIn().getHeader("mc_tech_language", "und", String.class));

		// The broadcaster is keyed by the server host name, so all groups on one server share one
		// entity. NNTPManager later uses this name to find a feed's server.
		MediumEntity broadcaster = this.getDataManager().getMediumEntity(nntpServer);

		if (broadcaster == null)
		{
			broadcaster = new MediumEntity();
			broadcaster.setName(nntpServer);
			broadcaster.setMultilingual(true);
			broadcaster.setCountry(country);
			broadcaster.setLanguage(language);
			broadcaster.setNativeCategory(broadcasterCategory);
			broadcaster.setLargeIcon("entities/large/NNTP.png");
			broadcaster.setMediumIcon("entities/medium/NNTP.png");
			broadcaster.setTreeIcon("entities/tree/NNTP.png");

			// The instance returned by ensureStored replaces the local one before it is attached
			// to the feed.
			broadcaster = this.getDataManager().ensureStored(broadcaster);
		}

		// Status is 1 unless mc_tech_activate is present and not equal to true ignoring case. A
		// missing header or TRUE gives 1, while false or yes gives 0.
		int feedStatus = 1;
		final String statusStr = exchange.getIn().getHeader("mc_tech_activate", "true", String.class);

		if (!statusStr.equalsIgnoreCase("true"))
		{
			feedStatus = 0;
		}

		final Feed channelFeed = new Feed();
		final FeedExtendedContent content = new FeedExtendedContent();
		final String description = exchange.getIn().getHeader("mc_doc_description", "", String.class);

		// A missing mc_tech_context is looked up as -1.
		channelFeed.setContextId(this.getDataManager().getInformationContextById(exchange.getIn().getHeader("mc_tech_context", -1, Integer.class)));
		channelFeed.setStatus(feedStatus);
		channelFeed.setCountry(country);
		channelFeed.setLanguage(language);
		channelFeed.setDevice(this.getDataManager().getDevice("Web"));
		channelFeed.setBroadcaster(broadcaster);
		channelFeed.setModule(this.getDataManager().getModuleByEnum(MediacentricModule.NNTP));
		channelFeed.setCategory(feedCategory);
		channelFeed.setBroadcasterCategory(broadcasterCategory);
		channelFeed.setDescription(description);
		channelFeed.setMediaType("text/html");

		// Given a label "Tech" and a group "comp.lang.java", the name becomes "Tech -
		// comp.lang.java". Without a label it is the group alone. The server finds the group in
		// CAMEL_OPTIONS below.
		if (StringUtils.isNotBlank(label))
		{
			channelFeed.setName(String.format("%s - %s", label, nntpGroup));
		}
		else
		{
			channelFeed.setName(nntpGroup);
		}

		final FeedQuery feedQuery = new FeedQuery();
		feedQuery.setQuery(nntpGroup + "@" + nntpServer + ":" + nntpPort);
		feedQuery.setFeed(channelFeed);

		channelFeed.addQuery(feedQuery);

		// Options are server|port|group|-1, plus |user|pass only when both credentials are
		// non-empty, so there are four or six fields. NNTPManager.registerExistingFeeds reads the
		// port from field 1 and reads credentials only when there are exactly six fields. With
		// just one credential set, neither is stored.
		String camelOptions = nntpServer + "|" + nntpPort + "|" + nntpGroup + "|-1";

		if (StringUtils.isNotEmpty(nntpUser) && StringUtils.isNotEmpty(nntpPass))
		{
			camelOptions += "|" + nntpUser + "|" + nntpPass;
		}

		this.addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "nntp");
		// The download video setting defaults to the string true when its header is missing.
		this.addFeedSetting(FeedSettingsEnum.DOWNLOAD_VIDEO, exchange.getIn().getHeader("mc_tech_download_video", "true", String.class));
		this.addFeedSetting(FeedSettingsEnum.CAMEL_OPTIONS, camelOptions);
		
		content.setFeed(channelFeed);

		return new FeedExtended(content);
	}
	
	
	/**
	 * Sends an empty body to NNTP_MODULE_URI with action add and the feed object itself as
	 * headers, and does not wait for a reply.
	 */
	@Override
	protected void updateRoute(final ReadOnlyExchangeWrapper exchange, final Feed feed) throws MediaCentricException
	{
		final Map<String, Object> headers = new HashMap<>();
		headers.put("mc_tech_feed_route_action", "add");
		headers.put("mc_tech_feed_reference", feed);
		this.mProducer.asyncRequestBodyAndHeaders(ApplicationProperties.getInstance().NNTP_MODULE_URI, "", headers);
	}
}
