package com.fenrerex.mediacentric.webcrawler.video.dailymotion;

import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.webcrawler.video.VideoFetcherProcessor;

import java.util.List;

import org.apache.http.StatusLine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A camel {@link Processor} implementation that retrieves the Dailymotion
 * video lists for each active {@link Feed}.
 * <p/>
 * This processor : <br>
 * -consumes <b>Feed</b> list <br>
 * -produces <b>Video</b> list.
 */

public class DailymotionVideoFetcher extends VideoFetcherProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(DailymotionVideoFetcher.class);

    /**
     * The data manager is kept by the superclass and read back through getDataManager().
     */
    public DailymotionVideoFetcher(DataManager dataManager) {
        super(dataManager);
    }


    /**
     * Returns the list of feeds for which videos should be fetch.
     *
     * @return the list of feeds for which videos should be fetch.
     * @see VideoFetcherProcessor#getFeedList()
     */
    @Override
    protected List<Feed> getFeedList() {
        // Only activated Dailymotion feeds are returned. Unlike the comments processor, downloader
        // feeds are not added here.
        return getDataManager().getDailymotionFeedsByActivation(true);
    }

    /**
     * Performs a search for videos whose content match the the given {@link Feed}'s configuration.
     *
     * @param feed contains the search criterias.
     * @return the status Line for the online media center feed.
     * @see VideoFetcherProcessor#searchQuery(Feed)
     */
    @Override
    protected StatusLine searchQuery(Feed feed) {
        // None of the four search methods passes a platform name to the client service, only the
        // feed. In fetchComments, by contrast, the platform name is passed explicitly.
        return osintClientService.searchQuery(feed);
    }

    /**
     * Performs a search for videos whose content match the the given {@link Feed}'s configuration.
     *
     * @param feed contains the search criterias.
     * @return the status line for the online media playlist.
     * @see VideoFetcherProcessor#searchPlaylist(Feed)
     */
    @Override
    protected StatusLine searchPlaylist(Feed feed) {
        return osintClientService.searchPlaylist(feed);
    }

    /**
     * Performs a search for videos whose content match the the given {@link Feed}'s configuration.
     *
     * @param feed contains the search criterias.
     * @return the status line for the online media channel.
     * @see VideoFetcherProcessor#searchChannel(Feed)
     */
    @Override
    protected StatusLine searchChannel(Feed feed) {
        return osintClientService.searchChannel(feed);
    }

    /**
     * Performs a search for videos whose content match the the given {@link Feed}'s configuration.
     *
     * @param feed contains the search criterias.
     * @return the status line for the online media user.
     * @see VideoFetcherProcessor#searchUser(Feed)
     */
    @Override
    protected StatusLine searchUser(Feed feed) {
        return osintClientService.searchUser(feed);
    }

}
