/*
 * Camel processor that turns one Tumblr post link into headers and, for photo and link posts,
 * child messages. process stamps the collection date and an empty mc_doc_content, then
 * handleTumblrPost fetches the post JSON through TumblrCaller.getPostInfos and sets title, cleaned
 * description and publication date from it. The post type then picks the branch: each photo is
 * downloaded and sent to web_image_processing, a link is sent to web_url_processing, and any other
 * type gets its cleaned text as mc_doc_content. Photo and link children are only produced when
 * Breeder.shallIBreed allows it, and their uids are listed in mc_doc_children_uid.
 */
package com.fenrerex.mediacentric.webcrawler.tumblr;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.Breeder;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.camel.ChildrenMCHeaders;
import com.fenrerex.mediacentric.commons.camel.ChildrenMMediaHeaders;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.html.HtmlUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.jayway.jsonpath.InvalidPathException;
import com.jayway.jsonpath.JsonPath;

import edu.emory.mathcs.backport.java.util.Arrays;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;

import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the tumblr crawler using queues
 *
 * Tumblr is a quite atypical source as it can mix completly different media type within one post
 *
 *
 */
public class TumblrParser extends AbstractMediacentricProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(TumblrParser.class);

    /**
     * Producer.
     */
    @Produce
    private ProducerTemplate producer;

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        // The four flags are passed through unchanged to the shared CamelUtils answer preparation.
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper in, AnswerMessageWrapper answer) throws Exception {

        // The Z is quoted in the pattern, so it is a literal letter and not computed from a time
        // zone.
        answer.setHeader("mc_doc_collected_date", DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
        // Set before any lookup so that every early return still leaves an empty content header
        // rather than none.
        answer.setHeader("mc_doc_content", "");

        handleTumblrPost(in, answer);

    }

    /**
     * When handling a tumblr post, the resulting answer depend on the post type
     * type may be : answer, audio, chat, link, photo, photoset, quote, text or video
     *
     * @param wrapper
     * @param answer
     */
    private void handleTumblrPost(ReadOnlyExchangeWrapper wrapper, AnswerMessageWrapper answer) {

        String url = wrapper.getIn().getHeader("mc_doc_link", "", String.class);
        String data;

        try {
            data = TumblrCaller.getPostInfos(url);
        } catch (MediaCentricException mex) {
            LOGGER.error("Failed to retrieve data from tumblr url " + wrapper.getIn().getHeader("mc_doc_link", "", String.class), mex);
            // On this return only the collected date and the empty content set in process remain
            // on the answer.
            return;
        }
        try {
            // HEADER : Retrieve data fields which are not dependent to the tumblr post type
            answer.setHeader("mc_doc_title", JsonPath.read(data, "$.response.blog.title"));
            // description is cleaned from its html
            answer.setHeader("mc_doc_description", HtmlUtils.htmlCleaner(ObjectUtils.toString(JsonPath.read(data, "$.response.blog.description"))));
        } catch (NullPointerException npe) {
            // Reaching here stops handling, so no date, type or children headers are set; the raw
            // JSON is logged for diagnosis.
            LOGGER.error("The tumblr api output seems to be ill formed :\n'" + data + "'\nOriginal url was '"
                            + wrapper.getIn().getHeader("mc_doc_link", "", String.class) + "'",
                    npe);
            // TODO What do we do then?
            return;
        }
        try {
            // A date that fails to parse only logs a warning; the header stays unset and
            // processing goes on.
            answer.setHeader("mc_doc_publication_date", DateHelper.miscToSolr(ObjectUtils.toString(JsonPath.read(data, "$.response.posts[0].date"))));
        } catch (ParseException pe) {
            // The date is read from the JSON a second time just to build the message.
            LOGGER.warn("Failed to parse tumblr date " + JsonPath.read(data, "$.response.posts[0].date") + " from tumblr url: " + wrapper.getIn().getHeader("mc_doc_link", "", String.class), pe);
        }

        // Only the first post is read, since getPostInfos asks the API for a single post id.
        String type = JsonPath.read(data, "$.response.posts[0].type");
        LOGGER.debug("Found Tumblr post. Type " + type);

        /*
         * This is used for managing breeding.
         */
        if(!Breeder.shallIBreed(wrapper) && ("photo".equals(type) || "link".equals(type)))
            return;

        // Photo and link posts are reached only when Breeder allows breeding. Title, description
        // and date are already set either way.
        List<String> childsUidExt = new ArrayList<>();
        switch (type){
            case "photo":

                // Each photo is handled on its own: a failed download for one does not stop the
                // others.
                JSONArray photos = JsonPath.read(data, "$.response.posts[0].photos");
                for (Object photo : photos) {
                    // Only the original-size URL is used for download and for the child uid.
                    String imgUrl = JsonPath.read(photo, "$.original_size.url");

                    // Generates UID for future ID this MGI
                    String uidExt = MongoTools.getMongoID(new MongoDBObject("mc_doc_link", imgUrl)
                            .append("mc_doc_feed_id", wrapper.getIn().getHeader("mc_doc_feed_id", Integer.class))
                            .append("mc_doc_father_uid", wrapper.getIn().getHeader("mc_doc_uid", "", String.class))
                    );
                    LOGGER.debug("Save url " + imgUrl + " under uid:" + uidExt);
                    // Collected so that the parent answer can list its children after the loop.
                    childsUidExt.add(uidExt);

                    // broadcaster headers, plus content provider, title and description
                    List<String> keptHeaders = new ArrayList<>(Arrays.asList(ChildrenMMediaHeaders.getBroadcasterHeaders()));
                    // The kept headers are the broadcaster headers plus these three, so the child
                    // image inherits the post's provider, title and description.
                    keptHeaders.add("mc_doc_content_provider");
                    keptHeaders.add("mc_doc_title");
                    keptHeaders.add("mc_doc_description");

                    // The kept header list is passed as the single row of a two-dimensional array.
                    Map headers = new ChildrenMMediaHeaders(wrapper, imgUrl, uidExt, "image", true, false, new String[][]{keptHeaders.toArray(new String[0])});
                    File img = null;

                    try {
                        HttpProxy httpProxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.TUMBLR);
                        // The download target directory comes from the child headers just built,
                        // so they must carry mc_doc_directory_local_path.
                        img = DownloadUtils.downloadWithWGET(headers.get("mc_doc_directory_local_path").toString(), imgUrl, httpProxy);
                    } catch (IOException ex) {
                        LOGGER.warn("failed to download image at " + imgUrl, ex);
                    }

                    if (img == null) {
                        // img is null here when the download threw an IOException or
                        // downloadWithWGET gave no file; the empty body leaves the image URL in
                        // the headers as the only source.
                        producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "web_image_processing"), "", headers); // using image_url
                    } else {
                        String imgAbsPath; // given to MGI

                        try {
                            // Percent escapes in the path are decoded, so "a%20b.jpg" becomes "a
                            // b.jpg"; URLDecoder also turns '+' into a space.
                            imgAbsPath = URLDecoder.decode(img.getAbsolutePath(), "UTF-8");
                        } catch (UnsupportedEncodingException ex) {
                            imgAbsPath = img.getAbsolutePath();
                            //TODO log ERROR
                            LOGGER.warn("Doc id is " + wrapper.getIn().getHeader("mc_doc_uid", "", String.class) + " - Impossible to decode imgAbsPath " + imgAbsPath);
                        }

                        // For ".../photo.png" the extension is "png" and the content type becomes
                        // "image/png"; a path with no dot gives "image/".
                        String ext = StringUtils.substringAfterLast(imgAbsPath, ".");
                        headers.put("mc_doc_media_local_path", imgAbsPath);
                        headers.put("mc_doc_content_type", "image/" + ext);

                        // Here the body is the decoded local path and the headers also carry it as
                        // mc_doc_media_local_path.
                        producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "web_image_processing"), imgAbsPath, headers);
                    }

                }

                LOGGER.debug(new StringBuilder()
                        .append("uid:")
                        .append(answer.getHeader("mc_doc_uid", "-No Unique Key Found-", String.class))
                        .append(" -> ")
                        .append("mc_doc_children_uid")
                        .append(" -> ")
                        .append(StringUtils.join(childsUidExt, ", "))
                        .toString()
                );

                // Set after the loop; an empty photos array gives an empty list.
                answer.setHeader("mc_doc_children_uid", childsUidExt);

                break;

            case "link":

                String link = JsonPath.read(data, "$.response.posts[0].url");

                // The child uid is built from the linked URL, feed id and parent uid, the same
                // recipe as for photos.
                String uidExt = MongoTools.getMongoID(new MongoDBObject("mc_doc_link", link)
                        .append("mc_doc_feed_id", wrapper.getIn().getHeader("mc_doc_feed_id", Integer.class))
                        .append("mc_doc_father_uid", wrapper.getIn().getHeader("mc_doc_uid", "", String.class))
                );
                LOGGER.debug("Save url " + link + " under uid:" + uidExt);
                childsUidExt.add(uidExt);

                Map headers = new ChildrenMCHeaders(wrapper, link, uidExt, false, false );

                // The link itself is the body sent to web_url_processing.
                producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "web_url_processing"), link, headers);
                answer.setHeader("mc_doc_children_uid", childsUidExt);
                break;

            // Other types are are simply parsed by Web Extractor
            default:
                // Tumblr HTML is cleaned first and the resulting text is wrapped in an
                // InputStream.
                try {
                    // If the text path cannot be read, a warning is logged and mc_doc_content
                    // stays the empty string set in process. A text post has a title and a body,
                    // a quote its text.
                    InputStream is = IOUtils.toInputStream(HtmlUtils.htmlCleaner("text".equals(type)
                            ? ObjectUtils.toString(JsonPath.read(data, "$.response.posts[0].title")) + "\n" + ObjectUtils.toString(JsonPath.read(data, "$.response.posts[0].body"))
                            : ObjectUtils.toString(JsonPath.read(data, "$.response.posts[0].text"))));
                    // The content header holds a stream, not a String, for non-photo, non-link
                    // posts.
                    answer.setHeader("mc_doc_content", is);
                } catch (InvalidPathException ipe) {
                    // Only the exception message is logged; the stack trace is dropped.
                    LOGGER.warn(ipe.getLocalizedMessage());
                }
        }

    }

}
