/*
 * Fetches the page named by mc_doc_link and fills document headers from its Open Graph meta tags.
 * process sets device, publication id and collection date, downloads the page through a proxy
 * chosen for the URL, and hands the HTML to parseContent. parseContent prefers an og:video URL,
 * keeping og:image as its thumbnail, and otherwise falls back to og:image; it then copies og:title
 * and og:description, and Instagram URLs get extra parsing. If the media type's download flag is
 * off, or no media URL was found, the Mongo document with mc_doc_uid is deleted and processing is
 * flagged as aborted.
 */
package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.HttpUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.webcrawler.instagram.InstagramPostParser;

import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The objective of this parser is to extract og meta tags from html 
 */
public class ogMetaExtractor extends AbstractMediacentricProcessor 
{
    private static final Logger LOGGER = LoggerFactory.getLogger(ogMetaExtractor.class);

    /**
     * Extract og meta like :
     * <meta property="og:url"             content="http://www.example.com/" />
     * <meta property="og:type"            content="website" />
     * <meta property="og:title"           content="Your Website Title" />
     * <meta property="og:description"     content="Your description" />
     * <meta property="og:image"           content="http://example.com/image.jpg" />
     */
    public static final Pattern CONTENT_PATTERN = Pattern.compile("<meta[\\s]+name=\"medium\"[\\s]+content=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    /**
     * Each pattern needs property to come before content with only whitespace between them, and
     * double-quoted values; a tag written content="..." property="..." does not match. Only the
     * case is ignored.
     */
    public static final Pattern IMAGE_URL_PATTERN = Pattern.compile("<meta[\\s]+property=\"og:image\"[\\s]+content=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern VIDEO_URL_PATTERN = Pattern.compile("<meta[\\s]+property=\"og:video\"[\\s]+content=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern DESCRIPTION_PATTERN = Pattern.compile("<meta[\\s]+property=\"og:description\"[\\s]+content=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern TITLE_PATTERN = Pattern.compile("<meta[\\s]+property=\"og:title\"[\\s]+content=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    public static final Pattern META_PATTERN = Pattern.compile("<meta[\\s]+property=\"og:[^\"]*\"[\\s]+content=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);

    @Override
    protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process( ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer ) throws Exception {

        String url = exchange.getIn().getHeader("mc_doc_link", "", String.class);
        // A missing link stops processing before any header is set.
        if (url.isEmpty()) {
            LOGGER.warn( "Missing link header" );
            return;
        }
        String pubId = MCUtils.getWebSitePublicationID(url);
        CamelUtils.safeSetHeader(answer, "mc_doc_device", "Web");
        CamelUtils.safeSetHeader(answer, "mc_doc_publication_unique_id", pubId);
        CamelUtils.safeSetHeader(answer, "mc_doc_collected_date", DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
        LOGGER.info( " og url = {}  pubid = {}", url, answer.getHeader("mc_doc_publication_unique_id") );

        try { 
            final HttpProxy httpProxy = ProxyProvider.getInstance().getProxyForUrl(url);
            // The response is always decoded as UTF-8, whatever charset the page declares.
            String htmlContent = HttpUtils.getHttpResponseAsString(url, "UTF-8", httpProxy);
            String mediaType = parseContent(url, answer, htmlContent);

            boolean doDownload = false;
            // There is no default case, so the "" returned when no media is found leaves
            // doDownload false. When the flags are absent, both media types default to
            // downloading.
            switch (mediaType) {
                case "video":
                    doDownload = exchange.getIn().getHeader("mc_tech_download_video", true, Boolean.class);
                    break;

                case "image":
                    doDownload = exchange.getIn().getHeader("mc_tech_download_image", true, Boolean.class);
                    break;
            }

            // Abandon du traitement si le téléchargement de ce type de média n'est pas demandé
            final String uid = exchange.getIn().getHeader("mc_doc_uid", String.class);

            // Deletion runs before the abort flag is set, so a document that was already stored
            // does not stay behind.
            if( !doDownload ) {
            	// Si ce document est déjà enregistré dans mongo, il faut le supprimer.
                if (uid != null) {
                	MongoTools.deleteDocById(uid);
                }
                answer.setHeader("mc_tech_abort_processing", true);
            }
        }
        catch (IOException ex) {
            // A failed fetch is only logged and sets no abort flag, so the message continues with
            // the headers set above.
            LOGGER.error("Failed to get url = "+url + "  error="+ex.getMessage());
        }

    }

    public String parseContent(String parentUrl, AnswerMessageWrapper answer, String htmlContent) {
        // Video is tried first, so a page with both og:video and og:image is typed as video.
        String mediaUrl = extractOnce(VIDEO_URL_PATTERN, htmlContent); 

        //default
        String mediaType = "video";

        // Covers both a missing tag (null) and an empty content attribute.
        if( StringUtils.isEmpty(mediaUrl) ){
            mediaType = "image";
        }

        LOGGER.debug("ogMetaExtractor | mediaType url = " + mediaType);

        switch( mediaType ){
            case "video":

                // The thumbnail header is set even when og:image is absent, in which case it is
                // null.
                String imgUrl = extractOnce(IMAGE_URL_PATTERN, htmlContent);
                answer.setHeader("mc_tech_thumbnail_link", imgUrl);
                break;

            case "image":
                mediaUrl = extractOnce(IMAGE_URL_PATTERN, htmlContent);
                if( StringUtils.isEmpty(mediaUrl) ){
                    LOGGER.info("Failed to retrieve actual media URL in {}", parentUrl);
                    // Returning before title and description are read means an image page without
                    // og:image gets neither header, and process then aborts it.
                    return "";
                }
                LOGGER.debug("ogMetaExtractor | mediaType url = "+mediaType);
                break;

            default: break;
        }


        // Blank values are skipped, so an empty og:title does not replace an existing
        // mc_doc_title.
        String val = extractOnce(TITLE_PATTERN, htmlContent);
        if( !StringUtils.isBlank(val) ) 
            CamelUtils.safeSetHeader(answer, "mc_doc_title", val);
        val = extractOnce(DESCRIPTION_PATTERN, htmlContent);
        if( !StringUtils.isBlank(val) ) 
            CamelUtils.safeSetHeader(answer, "mc_doc_description", val);

        if (mediaUrl != null) {
            answer.setHeader("mc_doc_media_type", mediaType);
            answer.setHeader("mc_doc_download_url", mediaUrl);
        }

        //Handle specific data for instagram
        if( StringUtils.containsIgnoreCase( parentUrl, "instagram.com/" ) ){
            InstagramPostParser postParser = new InstagramPostParser();
            postParser.parseContent(parentUrl, answer, htmlContent);
        }

        return mediaType;
    }

    /**
     * Returns group 1 of the first match or null when there is none; the attribute text is
     * returned raw, without decoding HTML entities.
     */
    private String extractOnce( Pattern pattern, String content ) {
        Matcher matcher = pattern.matcher(content);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }
}
