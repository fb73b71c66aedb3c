/*
 * Plugs YouTube into the shared comment-fetching processor. It selects the feeds to scan, extracts
 * the YouTube id from a video URL, and passes each comment request for one video since a given
 * date to the inherited osintClientService.
 */
package com.fenrerex.mediacentric.webcrawler.video.youtube;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.webcrawler.video.CommentsFetcherProcessor;

import java.util.Date;
import java.util.List;

import org.apache.camel.Exchange;

/**
 * A camel {@link Processor} implementation that retrieves the comments of Youtube videos.
 * 
 *       <p/>
 *       This processor : <br>
 *       -consumes <b>Feed</b> list and <b>Video</b> list <br>
 *       -produces <b>Comment</b> list.
 */

public class YoutubeCommentsProcessor extends CommentsFetcherProcessor {

	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

    public YoutubeCommentsProcessor() {
        broadcaster = "YouTube";
    }

    @Override
    public List<Feed> getFeeds() {
		// Active feeds with comments enabled are loaded first and active downloader feeds are
		// appended; addAll changes the list returned by the data manager and does not drop a feed
		// present in both.
		List<Feed> feeds = dataManager.getYoutubeFeedsByActivationAndComments(true, true);
		feeds.addAll(dataManager.getActiveDownloaderFeeds());
        return feeds;
    }

	@Override
	public void fetchComments(Feed feed, String videoId, Date afterDate) {
		osintClientService.getVideoComments("YouTube", feed, videoId, afterDate);
	}

    @Override
    public String getIdFromVideo(String url) {
        return URLUtils.getYoutubeIdFromUrl(url);
    }
}
