/*
 * Receives a crawl request over HTTP, checks it, and starts the web download route for it
 * asynchronously. The URL comes from the mc_tech_url header or the message body and is
 * URL-decoded. The feed comes from mc_doc_feed_id or from the parent document found by
 * mc_doc_father_uid. The answer headers are filled with feed data, link, host, language,
 * processing request, collection date and, for top-level requests only, a proxy, then copied into
 * a new exchange sent to the web_url_processing endpoint. The caller gets 200 at once, while
 * badRequest answers 400 with the message; either can be wrapped in a JSONP callback.
 */
package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationWebServiceProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.coredb.proxy.request.FeedRequest;

import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * WebInputProcessor is directly called by a web url. It's meant to init the
 * web download route.
 */
public class WebInputProcessor extends NotificationWebServiceProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(WebInputProcessor.class);

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, false, false, false, false);
    }

    @Override
    public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws Exception {
        // -1 marks a request without a feed, which is then resolved through the parent document.
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);
        final String fatherUid = exchange.getIn().getHeader("mc_doc_father_uid", "", String.class);
        String url = exchange.getIn().getHeader("mc_tech_url", "", String.class);
        final String userId = exchange.getIn().getHeader("mc_tech_user_id", "", String.class);
        final String lang = exchange.getIn().getHeader("mc_doc_lang", "", String.class);
        final String procRequest = exchange.getIn().getHeader("mc_tech_proc_request", "", String.class);

        // the HTTP query comes without its "?", which getQueryMap looks for
        final Map<String, String> params = URLUtils.getQueryMap("?" + exchange.getIn().getHeader(Exchange.HTTP_QUERY, "", String.class));

        if (StringUtils.isEmpty(url)) {
            // url header is empty : check the message body
            url = exchange.getIn().getBody(String.class);
        }
        if (StringUtils.isEmpty(url)) {
            badRequest(params, answer, "No URL provided");
            return;
        }
        url = URLDecoder.decode(url, "UTF-8");
        final Exchange newExchange = new DefaultExchange(exchange.getContext());
        
        if (feedId == -1) {
            // no feed -> check if father uid is provided to get parent feed id
            if (fatherUid.isEmpty()) {
                badRequest(params, answer, "No feed id nor father_uid provided");
                return;
            }
            // When no parent document is found, feedId stays -1 and is passed to the feed lookup
            // as is.
            MongoDBObject doc = MongoTools.findDocumentByUID(fatherUid);
            if (doc != null) {
                feedId = (Integer) doc.get("mc_doc_feed_id");
                answer.setHeader("mc_doc_father_uid", fatherUid);
                // A child request is marked as a download; an explicit mc_tech_proc_request header
                // replaces this further down.
                answer.setHeader("mc_tech_proc_request", "download");
            }
        }

        final Feed feed = CamelFeedsUtils.getInstance().getDataManager().getFeed(feedId);
        if (feed == null) {
            // no feed found
            badRequest(params,answer, "No feed found for id " + feedId);
            return;
        }
        String domain = URLUtils.getHost(url);
        String now = DateHelper.getSolrDateFormat(new Date());

        // Feed headers go in first so the link, host and later headers set below take precedence
        // over them.
        CamelFeedsUtils.getInstance().pushFeedInHeaders(answer, feed);
        answer.setHeader("mc_doc_link", url.trim());
        if (!userId.isEmpty()) {
            answer.setHeader("mc_tech_user_id", userId);
        }
        answer.setHeader("mc_doc_content_provider", domain);

        // Any broadcaster headers present at this point are removed so they are not carried into
        // the processing route.
        if (answer.getHeaders().containsKey("mc_doc_broadcaster")) {
            answer.removeHeader("mc_doc_broadcaster");
        }
        if (answer.getHeaders().containsKey("mc_doc_broadcaster_category")) {
            answer.removeHeader("mc_doc_broadcaster_category");
        }
        
        if (!lang.isEmpty()) {
            // "mul" is kept only as a language hint, never as the language header.
            if (!"mul".equals(lang)) {
                // mul not handled in lang headers
                answer.setHeader("mc_doc_lang", lang);
            }
            answer.setHeader("mc_doc_lang_hint", lang);
        }

        if (!procRequest.isEmpty()) {
            // update processing request if provided
            answer.setHeader("mc_tech_proc_request", procRequest);
        }

        answer.setHeader("mc_doc_collected_date", now);

        // Only top-level requests get a proxy stored; child requests carry none from here.
        if (fatherUid.isEmpty()) {
            // get proxy only if not child
            HttpProxy httpProxy = ProxyProvider.getInstance().getProxyByQuery(FeedRequest.create(feed, true));
            CamelUtils.storeHttpProxy(answer, httpProxy);
        }

        // a copy: the HTTP answer's headers are still written out while the message is sent
        newExchange.getIn().setHeaders(new HashMap<>(answer.getHeaders()));
        // asyncSend returns without waiting, so the HTTP reply below does not depend on the
        // download.
        this.mProducer.asyncSend(CamelUtils.prepareEndpoint(false, "web_url_processing"), newExchange);
        // The callback name must match [\w$.]+, e.g. "cb.done" gives "cb.done()", while "alert(1)"
        // is rejected and the body stays empty.
        if (params.containsKey("callback") && params.get("callback").matches("[\\w$.]+")) {
            answer.setBody(params.get("callback") + "()");
        } else {
            answer.setBody("");
        }
        answer.setHeader(Exchange.HTTP_RESPONSE_CODE, 200);
    }

    /**
     * Sets status 400 and a body of the message, or callback(message) when the query has a
     * callback name matching the same pattern as in process.
     */
    private void badRequest(Map<String, String> params, AnswerMessageWrapper answer, String message) {
        LOGGER.error(message);
        answer.setHeader(Exchange.HTTP_RESPONSE_CODE, 400);
        answer.setBody(message);
        if (params.containsKey("callback") && params.get("callback").matches("[\\w$.]+")) {
            answer.setBody(params.get("callback") + "(" + message + ")");
        } else {
            answer.setBody(message);
        }
    }
}
