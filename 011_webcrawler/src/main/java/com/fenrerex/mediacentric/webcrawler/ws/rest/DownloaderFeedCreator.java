/*
 * Builds a direct-download feed from the headers of an incoming exchange by overriding two
 * FeedCreator hooks. buildFeed reads the label, description and fetch-comments flag, and rejects
 * an empty label. It then looks up fixed reference entities and returns a Feed with one query and
 * two settings, wrapped in FeedExtended. updateRoute is left empty, so no route message is sent
 * for these feeds.
 */
package com.fenrerex.mediacentric.webcrawler.ws.rest;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.BroadcasterCategory;
import com.fenrerex.mediacentric.coredb.db.Device;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedCategory;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.Module;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;

public class DownloaderFeedCreator extends FeedCreator {


    /**
     * Constructor for DownloaderFeedCreator
     *
     * @param dataManager             : the dataManager
     * @param countryISOCodeFactory : the country ISO code factory
     */
    public DownloaderFeedCreator(final DataManager dataManager, final CountryISOCodeFactory countryISOCodeFactory ) {
        super(dataManager, countryISOCodeFactory);
    }

    /**
     * The label defaults to "" and the fetch-comments flag to false when their headers are absent.
     * The description has no default and may be null until it is normalised below.
     */
    @Override
    protected FeedExtended buildFeed ( ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws MediaCentricException {

        // Get mandatory headers from exchange
        String pName = exchange.getIn().getHeader("mc_tech_label", "", String.class);
        String pDescription = exchange.getIn().getHeader("mc_doc_description", String.class);
        Boolean pComments = exchange.getIn().getHeader("mc_tech_fetch_comments", false, Boolean.class);

        // A missing description is stored as an empty string rather than null.
        if ( pDescription == null ) { pDescription = ""; }

        // Check mandatory headers
        if (pName == null || pName.isEmpty()) {
            // Reached when the label header is absent or empty, because its default is "". No feed
            // or settings are built in that case.
            throw new MediaCentricException("Project name cannot be empty");
        }

        // Reference entities are fetched by fixed names: device "Web", feed category "None" and
        // broadcaster category "Downloader".
        Device eDevice = getDataManager().getDevice("Web");
        FeedCategory eFeedCategory = getDataManager().getFeedCategory("None");
        BroadcasterCategory eBroadcasterCategory = getDataManager().getBroadcasterCategory("Downloader");

        Module eModule = getDataManager().getModuleByEnum(MediacentricModule.DIRECT_DOWNLOAD);

        // Now build the Feed.
        FeedExtendedContent content = new FeedExtendedContent();

        Feed downloaderFeed = new Feed();

        // Add a Feed Query.
        FeedQuery feedQuery = new FeedQuery();

        // The query text is the project label itself. HornetFeedCreator stores a project id here
        // instead.
        feedQuery.setQuery(pName);
        // The query is linked in both directions: it points to the feed, and the feed lists the
        // query.
        feedQuery.setFeed(downloaderFeed);
        downloaderFeed.addQuery(feedQuery);

        // Populate the new feed
        downloaderFeed.setName(pName);
        downloaderFeed.setCategory(eFeedCategory);
        downloaderFeed.setDevice(eDevice);
        downloaderFeed.setBroadcasterCategory(eBroadcasterCategory);
        downloaderFeed.setModule(eModule);
        downloaderFeed.setMediaType("text/html");
        downloaderFeed.setDescription(pDescription);

        // Get optional headers
        Integer status = exchange.getIn().getHeader("mc_tech_status", Integer.class);
        // Status is only set when the header is present; otherwise the Feed keeps whatever default
        // it has.
        if ( status != null ) {
            downloaderFeed.setStatus(status);
        }

        content.setFeed(downloaderFeed);

        // Add a Feed Setting
        addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "downloader");
        // The flag is stored as text. With the default of false, the value is "false".
        addFeedSetting(FeedSettingsEnum.FETCH_COMMENTS, String.valueOf(pComments));

        // return the FeedExtended
        return new FeedExtended(content);

    }

    /**
     * Left empty, so a downloader feed never triggers a scheduler message, unlike the Hornet feed.
     */
    @Override
    protected void updateRoute(ReadOnlyExchangeWrapper exchange, Feed feed) throws MediaCentricException {
        // nothing to do here as we don't need to update the crawler route
    }

}
