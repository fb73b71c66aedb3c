/*
 * Handles a VK search request from the web UI and posts the results back to it. process reads the
 * query type and keywords from the message. It then runs either a free-text search per keyword,
 * for users or groups, or a direct lookup by id or screen name, and hands the results to one of
 * four send methods. Free-text results are merged across keywords by orderResult, which ranks each
 * item by how often it was found. Each response is a JSON object of lists posted to the UI
 * callback, while a VK service error goes to the VK error handler.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestUtils;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.group.VKGroup;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKUser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import lombok.Setter;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VKSearch extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(VKSearch.class);
    @Setter
    private VKService vkService;
    /**
     * Per-request value shared between process and the send methods; it only holds the right value
     * while process owns the instance lock.
     */
    private String sessionUserId;

    /**
     * Prefix of the profile and group links sent to the UI.
     */
    public static final String HTTPS_VK_COM = "https://vk.com/";
    /**
     * Callback URL template: the UI base URL, then the product name, then the fixed handler path.
     */
    private static final String VK_URI = "%s/%s/rest/vk/handle";

    @Produce
    private ProducerTemplate producer;

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public synchronized void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        // A missing query type defaults to empty text, which becomes "mc_tech_" after prefixing
        // and matches no case, so nothing is sent.
        String queryType = exchange.getIn().getHeader("mc_tech_query_type", "",String.class);
        String userId = exchange.getIn().getHeader("mc_tech_user_id", String.class);
        // Kept on the instance so the send methods can add it to every response; process is
        // synchronized so one request's value is not replaced while it is still in use.
        sessionUserId = exchange.getIn().getHeader("mc_tech_session_user_id", "",String.class);
        // Accepts both bare and prefixed types: "user" becomes "mc_tech_user", while
        // "mc_tech_group" is kept as it is.
        if (!queryType.startsWith("mc_tech_")) {
            queryType = "mc_tech_"+queryType;
        }
        // Terms come from the JSON body. An unreadable body, or one without keywords, yields an
        // empty list, and the request is then ignored below without any reply.
        List<String> searchTerms = prepareSearchTerms(exchange.getIn().getBody(String.class));

        // The VK proxy is chosen and stored on the answer before any search; the UI callback in
        // send uses no proxy.
        final HttpProxy proxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.VK);
        CamelUtils.storeHttpProxy(answer, proxy);

        if (!searchTerms.isEmpty()){
            try {
                switch(queryType){
                    case "mc_tech_user":
                        // One VK search runs per term; a term given twice is searched twice, but
                        // the map keeps only the last result list.
                        Map<String,List<VKUser>> users = new HashMap<>();
                        for (String term : searchTerms){
                            users.put(term, vkService.searchVKProfile(term));
                        }
                        List<VKSearchWrapper<VKUser>> orderedResult = orderResult(users);
                        sendUsers(orderedResult);
                        break;
                    case "mc_tech_group":
                        Map<String,List<VKGroup>> groups = new HashMap<>();
                        for (String term : searchTerms){
                            groups.put(term, vkService.searchGroups(term));
                        }
                        List<VKSearchWrapper<VKGroup>> orderedResultGroup = orderResult(groups);
                        sendGroups(orderedResultGroup);
                        break;
                    case "mc_tech_user_id":
                        // Blank terms are dropped, each remaining term goes through
                        // resolveScreenName, and all users are fetched in one call. The reply
                        // carries the terms as received, blanks included, not the resolved ids.
                        List<String> uids = searchTerms.stream().filter(StringUtils::isNotBlank).map(vkService::resolveScreenName).collect(Collectors.toList());
                        List<VKUser> userList = vkService.getVKProfiles(uids);
                        sendUserIds(userList, searchTerms);
                        break;
                    case "mc_tech_group_id":
                        // Same path as the user id case, but for groups.
                        List<String> groupsId = searchTerms.stream().filter(StringUtils::isNotBlank).map(vkService::resolveScreenName).collect(Collectors.toList());
                        List<VKGroup> groupsList = vkService.getVKGroups(groupsId);
                        sendGroupIds(groupsList, searchTerms);
                    default:
                        break;
                }
            } catch (MediaCentricException e) {
                // Any search failure drops the whole reply, so nothing reaches the UI. Only the
                // error message goes to the error handler, with popup set and the requester's user
                // and session ids.
                LOGGER.debug("Error : ",e);
                Map<String, Object> headers = new HashMap<>();
                headers.put("popup", true);
                headers.put("mc_tech_user_id", userId);
                headers.put("mc_tech_session_user_id", sessionUserId);

                producer.sendBodyAndHeaders(ApplicationProperties.getInstance().VK_ERROR_HANDLER,
                        ExchangePattern.InOnly, e.getMessage(), headers);
            }
        }
    }

    /**
     * Send user result to the web UI
     * @param users : list of VKSearchWrapper : rank and names of users
     */
    private void sendUsers(List<VKSearchWrapper<VKUser>> users) {
        Map<String, Object> params = new HashMap<>();
        List<String> userUID = new ArrayList<String>();
        List<String> userNames = new ArrayList<String>();
        List<String> userProfileUrl = new ArrayList<String>();
        List<String> searchTerms = new ArrayList<String>();

        for (VKSearchWrapper<VKUser> sw : users){
            VKUser user = sw.getVkObject();
            userUID.add(String.valueOf(user.getId()));
            userNames.add(user.getFirst_name() + " " + user.getLast_name());
            userProfileUrl.add(HTTPS_VK_COM + "id"+user.getId());

            // Here the terms are per item: the space-separated keywords whose searches returned
            // this user.
            searchTerms.add(sw.getAssociatedSearchTerms());
        }
        params.put("itemUid", userUID);
        params.put("itemIdent", userNames);
        params.put("itemUrl", userProfileUrl);
        params.put("sessionUserId", sessionUserId);
        params.put("searchTerms", searchTerms);

        sendResponse(params);
    }

    /**
     * Same payload as sendUsers, but searchTerms is the whole input list rather than one entry per
     * user, so its length may differ from the item lists.
     */
    private void sendUserIds(List<VKUser> users, List<String> searchTerms) {
        Map<String, Object> params = new HashMap<>();
        List<String> userUID = new ArrayList<String>();
        List<String> userNames = new ArrayList<String>();
        List<String> userProfileUrl = new ArrayList<String>();

        for (VKUser user : users){
            userUID.add(String.valueOf(user.getId()));
            userNames.add(user.getFirst_name() + " " + user.getLast_name());
            userProfileUrl.add(HTTPS_VK_COM + "id"+user.getId());
        }
        params.put("itemUid", userUID);
        params.put("itemIdent", userNames);
        params.put("itemUrl", userProfileUrl);
        params.put("sessionUserId", sessionUserId);
        params.put("searchTerms", searchTerms);

        sendResponse(params);
    }

    /**
     * Send group result to the web UI
     */
    private void sendGroups(List<VKSearchWrapper<VKGroup>> groups) {
        Map<String, Object> params = new HashMap<>();
        List<String> groupUID = new ArrayList<String>();
        List<String> groupNames = new ArrayList<String>();
        List<String> groupUrl = new ArrayList<String>();
        List<String> searchTerms = new ArrayList<String>();

        for (VKSearchWrapper<VKGroup> sw : groups){
            VKGroup group = sw.getVkObject();
            groupUID.add(String.valueOf(group.getId()));
            groupNames.add(group.getName());
            groupUrl.add(HTTPS_VK_COM + group.getScreen_name());

            searchTerms.add(sw.getAssociatedSearchTerms());
        }
        params.put("itemUid", groupUID);
        params.put("itemIdent", groupNames);
        params.put("itemUrl", groupUrl);
        params.put("sessionUserId", sessionUserId);
        params.put("searchTerms", searchTerms);

        sendResponse(params);
    }

    /**
     * Group counterpart of sendUserIds, with the same whole-input searchTerms list.
     */
    private void sendGroupIds(List<VKGroup> groups, List<String> searchTerms) {
        Map<String, Object> params = new HashMap<>();
        List<String> groupUID = new ArrayList<String>();
        List<String> groupNames = new ArrayList<String>();
        List<String> groupUrl = new ArrayList<String>();

        for (VKGroup group : groups){
            groupUID.add(String.valueOf(group.getId()));
            groupNames.add(group.getName());
            groupUrl.add(HTTPS_VK_COM + group.getScreen_name());
        }
        params.put("itemUid", groupUID);
        params.put("itemIdent", groupNames);
        params.put("itemUrl", groupUrl);
        params.put("sessionUserId", sessionUserId);
        params.put("searchTerms", searchTerms);

        sendResponse(params);
    }

    /**
     * Send the response to the WEBUI
     */
    private static void sendResponse(Map<String, Object> params){
        send(params, String.format(VK_URI, ApplicationProperties.getInstance().getProperty("ui.callbackUrl", "http://127.0.0.1:8080"), ApplicationProperties.getInstance().PRODUCT_NAME));
    }

    /**
     * Send params using a POST request to the destination uri
     */
    private static void send(Map<String, Object> params, String uri){
        // The params become one JSON object keyed like the map, and they are serialized a second
        // time for the debug log. A serialization failure is only logged, so the UI gets nothing.
        try {
            ObjectMapper mapper = new ObjectMapper();
            RestUtils.rPost(uri, mapper.writeValueAsString(params), HttpProxy.NO_PROXY);
            LOGGER.debug("VK : reponse \u00e0 la WEBUI {}", mapper.writeValueAsString(params));
        } catch (JsonProcessingException e) {
            LOGGER.error("Error while write request param to json");
            LOGGER.debug("Details : ",e);
        }
    }

    /**
     * Prepare retrieve data from search query and return a List with all search terms
     *
     * @param body, the string body containing search data
     * @return List<String> of search terms
     */
    private List<String> prepareSearchTerms(String body) {
        // Expects a JSON object whose mc_tech_keywords field is either an array or a single value.
        List<String> result = new ArrayList<>();
        final ObjectMapper mapper = new ObjectMapper();
        JsonNode keywordsNode = null;

        try {
            final JsonNode jsonContent = mapper.readTree(body);
            // query may be present
            keywordsNode = jsonContent.get("mc_tech_keywords");

        } catch (IOException e) {
            LOGGER.error("Queries unparsable ! {}", e.getMessage());
            LOGGER.debug("Details : ",e);
        }

        // A missing field leaves the list empty.
        if (Objects.nonNull(keywordsNode)) {
            if (keywordsNode.isArray()) {
                Iterator<JsonNode> iterator = keywordsNode.elements();
                JsonNode node;
                while (iterator.hasNext()) {
                    node = iterator.next();
                    // Java escape sequences in a keyword are decoded, so a backslash followed by t
                    // becomes a tab character.
                    result.add(StringEscapeUtils.unescapeJava(node.asText()));
                }
            } else {
                // A non-array value, such as a number, becomes a single term from its text.
                result.add(StringEscapeUtils.unescapeJava(keywordsNode.asText()));
            }
        }

        return result;
    }

    /**
     * Ranks each result by counting, over all term lists, the entries equal to it, itself
     * included. With terms a giving [u1, u2] and b giving [u1], u1 gets rank 2 with terms "a b",
     * in map order, and u2 gets rank 1. Every item is compared with every other, so the cost grows
     * with the square of the total result count.
     */
    public <T> List<VKSearchWrapper<T>> orderResult(Map<String, List<T>> resultMap ){
        List<VKSearchWrapper<T>> orderedList = new ArrayList<>();
        for (Map.Entry<String, List<T>> entry : resultMap.entrySet()) {
            for (T k : entry.getValue()) {
                Integer counter = 0;
                StringBuilder keywords = new StringBuilder();
                for (Map.Entry<String, List<T>> entry2 : resultMap.entrySet()){
                    for (T m : entry2.getValue()){
                        if (k.equals(m)){
                            counter++;
                            keywords.append(" ");
                            keywords.append(entry2.getKey());
                        }
                    }
                }
                // Each occurrence gets its own wrapper with the same rank and terms. distinct
                // keeps the first of them, since wrappers are equal when their objects are. On
                // this ordered stream the sort is stable, so equal ranks keep the map's term
                // order.
                orderedList.add(new VKSearchWrapper(k, counter, com.fenrerex.mediacentric.commons.StringUtils.trim(keywords.toString())));
            }
        }

        // use sort method
        return orderedList.stream().distinct().
                //set comparator as rank, and order in the descending order
                        sorted((e1, e2) -> e2.getRank().compareTo(e1.getRank())).
                //create list after finish sort
                        collect(Collectors.toList());
    }
}
