/*
 * Turns a VK error, received as a JSON body, into a user-facing notification picked by its error
 * code. The user id from the headers is set on the base processor before any notifier call.
 * Communication, query and unknown errors become error notifications, and private profiles (15) a
 * warning. Captcha requests (14) are posted to the UI's captcha callback, while blocked comments
 * (212) are only logged. When the popup header is true, a generic error is also posted to the UI
 * after whichever branch ran.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestUtils;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.VKError;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.VKRequestParams;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor that check the API connection and signal any error that may arise
 * during service execution
 */
public class VKErrorHandler extends NotificationProcessor {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(VKErrorHandler.class);
    
    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }
    
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws Exception {
        ReadOnlyMessageWrapper in = exchange.getIn();
        // The body must deserialize as a VKError. If it doesn't, readValue throws and the
        // exception leaves process before any notification or popup.
        String body = in.getBody(String.class);
        // A missing popup header means no UI popup.
        Boolean popup = in.getHeader("popup", Boolean.FALSE, Boolean.class);
        setUserId(in.getHeader("mc_tech_user_id", String.class));
        
        
        // -1 marks a missing feed id, which keeps the "(feed N)" suffix out of the messages below.
        int feedId = in.getHeader("mc_doc_feed_id", Integer.valueOf(-1), Integer.class);
        
       
         
        ObjectMapper mapper = new ObjectMapper();
        
        final VKError error = mapper.readValue(body, VKError.class);
        LOGGER.error("Error VK, {}", body);
        
        // A JSON error with no error_code is reported generically, with the raw body as details.
        if (null == error.getError_code()) {
            pushNotifierError("Communication error with VK", body);
            
        } else {
            // Codes are compared as strings, so "1" matches no case and falls to the default,
            // while "01" and "10" share a branch.
            switch (error.getError_code()) {
                case "10":
                case "01":
                	// With feed id 12 the details read "...please retry later (feed 12)".
                	String notifDetails  =  "A communication error occured with VK: please retry later";
                	if (feedId != -1) {
                		notifDetails += " (feed " + feedId + ")";
                	}
                    pushNotifierError("Communication error with VK", notifDetails);
                    break;
                case "100":
                    // For an invalid query, VK's own error_msg is passed to the user as the
                    // details.
                    pushNotifierError("Error: invalid query", error.getError_msg());
                    break;
                case "14":// Necessite une vérification captcha !
                    // No notification is pushed for a captcha. Its sid, request URI and image are
                    // posted as JSON to UI_CALLBACK_URL/PRODUCT_NAME/rest/captcha/handle through
                    // the default proxy. Only JsonProcessingException is caught around that post.
                    Map<String, Object> params = new HashMap<>();
                    params.put("sid", error.getCaptcha_sid());
                    params.put("url", error.getRequeteURI());
                    params.put("imagePath", error.getCaptcha_img());
                    String uiRestCallback = String.format("%s/%s/rest/captcha/handle", ApplicationProperties.getInstance().UI_CALLBACK_URL, ApplicationProperties.getInstance().PRODUCT_NAME);
                    try {
                        HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
                        RestUtils.rPost(uiRestCallback, mapper.writeValueAsString(params), httpProxy);
                    } catch (JsonProcessingException e) {
                        LOGGER.error("Error while write request param to json");
                        LOGGER.debug("Details : ", e);
                    }
                    LOGGER.error("Erreur VK, Nécessite une vérification captcha ! \n URL :  {} \n Captcha SID : {} \n Captcha img {} ",
                            error.getRequeteURI(), error.getCaptcha_sid(), error.getCaptcha_img());
                    break;
                case "15": // Access denied
                    // on recupere le owner id
                    List<VKRequestParams> params1 = error.getRequest_params();
                    String ownerId = null;
                    // The loop keeps the last owner_id among the request params. If there is none,
                    // ownerId stays null and the summary has no " for ..." suffix.
                    for (VKRequestParams requestParams : params1) {
                        if ("owner_id".equals(requestParams.getKey())) {
                            ownerId = requestParams.getValue();
                        }
                    }
                    String notifSummary = "Profile messages retrieval failure";
                    String notifDetails1 = "Profile messages are private";
                	if (feedId != -1) {
                		notifDetails1 += " (feed " + feedId + ")";
                	}
                    if (StringUtils.isNotBlank(ownerId)) {
                        notifSummary += " for " + ownerId;
                    }
                    // Private profiles are reported as a warning rather than an error.
                    pushNotifierWarning(notifSummary, notifDetails1);
                    break;
                case "212":
                    String postId = "";
                    // An absent post_id leaves postId empty; this code produces only a log line
                    // and no notification.
                    for (VKRequestParams param : error.getRequest_params()) {
                        if ("post_id".equals(param.getKey()))
                            postId = param.getValue();
                    }
                    LOGGER.warn("Commentaires bloqués, La récupération des commentaires n'est pas autorisée pour le post: {}", postId);
                    break;
                default:
                    // Any unlisted code gets the generic error with the raw body as details.
                    pushNotifierError("Communication error with VK", body);
            }
        }
        
        // Runs after every branch above, including captcha and blocked comments.
        if (popup) {
            Map<String, Object> params1 = new HashMap<>();
            params1.put("errorType", "globale");
            params1.put("sessionUserId", exchange.getIn().getHeader("mc_tech_session_user_id", "", String.class));
            popupError(params1);
        }
    }
    
    /**
     * Posts the params as JSON to UI_CALLBACK_URL/PRODUCT_NAME/rest/vk/error through the default
     * proxy. A serialization failure is logged and swallowed, so the caller never sees it.
     */
    private void popupError(Map<String, Object> params) {
        String uri = String.format("%s/%s/rest/vk/error", ApplicationProperties.getInstance().UI_CALLBACK_URL,
                ApplicationProperties.getInstance().PRODUCT_NAME);
        try {
            ObjectMapper mapper = new ObjectMapper();
            HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
            RestUtils.rPost(uri, mapper.writeValueAsString(params), httpProxy);
            LOGGER.debug("VK: reponse à la WEBUI {}", mapper.writeValueAsString(params));
        } catch (JsonProcessingException e) {
            LOGGER.error("Error while write request param to json");
            LOGGER.debug("=W", e);
        }
        
    }
}
