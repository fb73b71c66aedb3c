/*
 * Turns a feed id from an incoming message into VK profile or group data. The feed is loaded
 * through the data manager. For an active feed, each of its queries is looked up through the VK
 * service. The feed details and the found profile key are written as headers on the answer, and
 * the affiliation JSON becomes the answer body. Group results are also sent to the topics queue. A
 * VK service error goes to the VK error handler and the loop continues, so later queries of the
 * same feed are still tried.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.group.VKGroup;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKUser;

import java.util.HashMap;
import java.util.Map;

import lombok.Setter;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VKProfilesFetcher extends NotificationProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(VKProfilesFetcher.class);
    /**
     * Group affiliations are published here from process, as JSON with the answer headers; the
     * endpoint text is built once, when the class loads.
     */
    public static final String SOCIAL_TOPICS_QUEUE = CamelUtils.prepareEndpoint(false, "social_vk_topics");

    /**
     * Both collaborators are set through Lombok setters and used without null checks, so they must
     * be set before the first message arrives.
     */
    @Setter
    private VKService vkService;

    @Setter
    private DataManager dataManager;

    /**
     * Injected by Camel and used for both the topics queue and the error handler, each time as
     * InOnly, so process never waits for a reply.
     */
    @Produce
    private ProducerTemplate producer;

    @Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        // The feed id header may arrive as text or as a number; both accepted forms end up as an
        // int for the lookup.
        final Object feedId = exchange.getIn().getHeader("mc_doc_feed_id");
        Feed objectFeed = null;

        // Check Feed Id
        if (feedId == null) {
            LOGGER.debug("Missing feed id, giving up");
            return;
        } else if (feedId instanceof String) {
            // Integer.parseInt throws NumberFormatException for text such as "12a"; this call is
            // outside the try below, so that exception leaves process.
            objectFeed = this.dataManager.getFeed(Integer.parseInt((String)feedId));
        } else if (feedId instanceof Integer) {
            objectFeed = this.dataManager.getFeed((Integer)feedId);
        } else {
            // Any other type, a Long for instance, is logged and the message is dropped with no
            // answer content.
            LOGGER.error("Got wrong feed id type {} : {}", feedId.getClass().getName(),feedId);
            return;
        }
        if (objectFeed == null) {
            LOGGER.debug("Feed not found, giving up");
            return;
        }
        // Only feeds with status 1
        if (objectFeed.getStatus()==1 && !"1".equals(objectFeed.getQuery())) {
            for (final FeedQuery feedQuery : objectFeed.getQueries()) {
                if (feedQuery != null && !"1".equals(feedQuery.getQuery())) {
                    // These headers are set on the same answer for every query, so each pass
                    // overwrites the previous one, and they remain even when the VK call below
                    // fails. Country, broadcaster, broadcaster category and category must be
                    // non-null here.
                    answer.setHeader("mc_doc_content_provider_country_code",objectFeed.getCountry().getIso3Code());

                    answer.setHeader("mc_doc_device", "Web");
                    answer.setHeader("mc_doc_broadcaster", objectFeed.getBroadcaster().getName());
                    answer.setHeader("mc_doc_broadcaster_category", objectFeed.getBroadcasterCategory().getName());

                    answer.setHeader("mc_doc_feed_category", objectFeed.getCategory().getName());
                    answer.setHeader("mc_doc_valid", true);
                    answer.setHeader("mc_doc_feed_id", objectFeed.getFeedId());

                    final String broadcaster = objectFeed.getBroadcaster().getName();
                    try {
                        Neo4jAffiliation affiliation = null;
                        // The category name picks the lookup: "Account" fetches a user, "Group"
                        // fetches a group, and any other name leaves affiliation null, so neither
                        // profile headers nor a body are set for that query.
                        if ("Account".equals(objectFeed.getCategory().getName())) {
                            final VKUser user = vkService.getVKProfileByUid(feedQuery.getQuery());
                            if (user != null) {
                                affiliation = VKAffiliationHelper.getUserAffiliation(user, broadcaster);
                                // populate header
                                if (affiliation!=null) {
                                    // Written only when an affiliation was built; if none is
                                    // built, the profile headers from an earlier query of the same
                                    // feed stay on the answer.
                                    answer.setHeader("mc_doc_profile_id", affiliation.getAffiliationKey());
                                    answer.setHeader("mc_doc_user_id", user.getId());

                                    LOGGER.info("Traitement du profil :  {} - {} {} ",user.getId(),user.getFirst_name(),user.getLast_name());
                                }
                            }
                        } else {
                            if ("Group".equals(objectFeed.getCategory().getName())) {
                                final VKGroup group = vkService.getVKGroupByUid(feedQuery.getQuery());
                                if (group != null) {
                                    // extract information
                                    affiliation = VKAffiliationHelper.prepareGroupHeaders(group, broadcaster);

                                    // populate header
                                    if (affiliation!=null) {
                                        answer.setHeader("mc_doc_profile_id", affiliation.getAffiliationKey());
                                        answer.setHeader("mc_doc_user_id", group.getId());

                                        LOGGER.info("Traitement du groupe :  {} - {} ",group.getId(),group.getName());

                                        // Only groups are also forwarded to the topics queue, with
                                        // the answer headers as they stand at this point. InOnly
                                        // means no reply is awaited. The affiliation goes as its JSON: the
                                        // broker carries text, not the object.
                                        producer.sendBodyAndHeaders(SOCIAL_TOPICS_QUEUE, ExchangePattern.InOnly, affiliation.toJson(), answer.getHeaders());
                                    }
                                }
                            }
                        }
                        // With several queries, the body ends up holding the JSON of the last
                        // query that produced an affiliation.
                        if (affiliation!=null) {
                            answer.setBody(affiliation.toJson());
                        }
                    } catch (MediaCentricException e) {
                        // A failing VK call is reported and the loop moves on to the next query;
                        // the answer keeps the feed headers already set for this one.
                        LOGGER.error("Error during VK API service call : {}", e.getMessage());
                        LOGGER.debug("",e);
                        // notify the VK error handler
                        Map<String, Object> headers = new HashMap<>();
                        headers.put("mc_tech_user_id", objectFeed.getUserId());
                        headers.put("mc_doc_feed_id", objectFeed.getFeedId());

                        producer.sendBodyAndHeaders(ApplicationProperties.getInstance().VK_ERROR_HANDLER,
                                ExchangePattern.InOnly, e.getMessage(), headers);
                    }
                }
            }
        }
    }


}
