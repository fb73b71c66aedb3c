/*
 * Camel processor that receives a fetched video's JSON body, finds its feed from an id header and
 * turns the JSON into document headers. process takes the feed id from query_uuid, or else from
 * response_uuid with -1 as default, and removes the header it used. An unknown feed sets the abort
 * flag. A known feed pushes the feed headers, feed id and fetched flag, keeps the body, and then
 * calls setHeaders. setHeaders reads the "url" field into the link and publication id and the
 * "published_at" field into the publication date.
 */
package com.fenrerex.mediacentric.webcrawler.video;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.ParseException;
import java.util.Date;
import java.util.logging.Level;

import org.apache.camel.Exchange;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VideoFetcherDataCollector extends  NotificationProcessor{
        
	private static final Logger LOGGER = LoggerFactory
                .getLogger(VideoFetcherDataCollector.class);
    /**
     * JSON field that holds the video URL.
     */
    protected static final String URL = "url";
	    
    /**
     * Header names that may carry the feed id; query_uuid is checked first.
     */
    protected static final String QUERY_UUID = "query_uuid";
    protected static final String RESPONSE_UUID = "response_uuid";
	
    private final DataManager dataManager;
    
    public VideoFetcherDataCollector(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true,true);
    }
	
	    
    @Override
    public void process(ReadOnlyExchangeWrapper exchange,
            AnswerMessageWrapper answer)
            throws Exception {
        ReadOnlyMessageWrapper exchangeIn = exchange.getIn();
        String body = exchangeIn.getBody(String.class);
        Integer feedId = exchangeIn.getHeader(QUERY_UUID, Integer.class);
        if(feedId == null) {
                // With neither header present, -1 is looked up like any other id, and a null feed
                // aborts processing.
                feedId = exchangeIn.getHeader(RESPONSE_UUID, -1, Integer.class);  
                answer.removeHeader(RESPONSE_UUID);
        } else {
                answer.removeHeader(QUERY_UUID);
        }
        LOGGER.info("traitement d'une vidéo pour le feed  {} "+
                    " Raw message : {}", feedId, body);
        Feed feed = dataManager.getFeed(feedId);
        if (feed == null) {
                LOGGER.error("Invalid feed id {}", feedId);
                answer.setHeader("mc_tech_abort_processing", true); // stop processing here
        } else {
            CamelFeedsUtils.getInstance().pushFeedInHeaders(answer.getHeaders(), feed);	 
            answer.setHeader("mc_doc_feed_id", feedId);                                	
            answer.setHeader("mc_tech_fetched_content", true);   

            answer.setBody(body, String.class);
            // Runs after the feed headers are pushed, so a broadcaster header set by them is
            // visible to setHeaders.
            setHeaders(body,answer);                
        }                                          
    }  	
    
    protected void setHeaders(String body, AnswerMessageWrapper answer) {
        ObjectMapper mapper = new ObjectMapper();
        try {
            JsonNode fetchedContent = mapper.readTree(body);
            JsonNode node = fetchedContent.get(URL);
            // Without a url field, no header is set, not even the publication date.
            if(node!=null){
                String urlVideo = node.asText();
                answer.setHeader("mc_doc_link", urlVideo);
                answer.setHeader("mc_tech_final_url", true); 
                // its publication id is "<platform>_<video id>", as its comments name it
                String broadcaster = answer.getHeader("mc_doc_broadcaster", "", String.class);
                // Any broadcaster other than Dailymotion uses YouTube id extraction; broadcaster
                // "YouTube" with id "abc" gives "youtube_abc". An empty broadcaster gives "_abc",
                // which the downloader still reduces to "abc".
                String videoId = "Dailymotion".equalsIgnoreCase(broadcaster) ? URLUtils.getDailymotionIdFromUrl(urlVideo) : URLUtils.getYoutubeIdFromUrl(urlVideo);
                if (videoId != null) {
                    answer.setHeader("mc_doc_publication_unique_id", broadcaster.toLowerCase() + "_" + videoId);
                }
                LOGGER.debug("Processing video : {} ",urlVideo);               
                node = fetchedContent.get("published_at");
                if(node!=null) {
                    //strip the milliseconds part
                    String val = node.asText().replaceAll(".[0-9][0-9][0-9]Z", "Z");                    
                    // Parsing serves as a check: on a ParseException the next line is skipped, so
                    // the header is set only for values the formatter accepts, and it holds the
                    // stripped text rather than the Date.
                    Date date = DateHelper.parseDate(val, new DateTimeFormatter[]{DateHelper.W3C_FORMATTER});
                    answer.setHeader("mc_doc_publication_date", val);  
                    
                }
                
            }
        } catch (IOException e) {
            // Invalid JSON is only logged; the body and the headers already set stay in place.
            LOGGER.error("Erreur lors parsing du Json {} \n {} ",body,e.getMessage());
        } catch (ParseException ex) {
            java.util.logging.Logger.getLogger(VideoFetcherDataCollector.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
   
}
