/*
 * Plugs Dailymotion into the shared comment-fetching processor. It picks the feeds to scan, turns
 * a video URL into a Dailymotion id, and passes each comment request for one video and a start
 * date to the inherited osintClientService.
 */
package com.fenrerex.mediacentric.webcrawler.video.dailymotion;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.webcrawler.video.CommentsFetcherProcessor;

import java.util.Date;
import java.util.List;

import org.apache.camel.Exchange;

/**
 * A camel {@link Processor} implementation that retrieves the comments of Dailymotion videos.
 * <p/>
 * This processor : <br>
 * -consumes <b>Feed</b> list and <b>Video</b> list <br>
 * -produces <b>Comment</b> list.
 */

public class DailymotionCommentsProcessor extends CommentsFetcherProcessor {

    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    public DailymotionCommentsProcessor() {
        broadcaster = "Dailymotion";
    }

    @Override
    public List<Feed> getFeeds() {
        // Active feeds with comments enabled come first, then every active downloader feed is
        // appended to the same list; addAll keeps duplicates, so a feed returned by both queries
        // is listed twice.
        List<Feed> feeds = dataManager.getDailymotionFeedsByActivationAndComments(true, true);
        feeds.addAll(dataManager.getActiveDownloaderFeeds());

        return feeds;
    }

    @Override
    public void fetchComments(Feed feed, String videoId, Date afterDate) {
        osintClientService.getVideoComments("Dailymotion", feed, videoId, afterDate);
    }

    @Override
    public String getIdFromVideo(String url) {
        return URLUtils.getDailymotionIdFromUrl(url);
    }

}
