/*
 * Handles a Camel message about one VK account or group and, when the feed enables relation
 * fetching, records its friends or members in the affiliation graph. process reads the feed id
 * from a header, loads the feed through feedDAO, and parses the body into the owner's affiliation.
 * It sends create-or-update and profile messages for the owner, then asks vkService for the
 * related users. It sends the same two messages for each user and finally one request linking the
 * owner to all collected friend keys. vkService and feedDAO must be set through their setters
 * before process runs.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fenrerex.mediacentric.coredb.processor.AffiliationsProcessor;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VKFriendsRetriever extends AbstractMediacentricProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(VKFriendsRetriever.class);

    private FeedDAO feedDAO;

    @Produce
    private ProducerTemplate producer;

    private VKService vkService;

    @Override
    protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws Exception {

        // On commence par recuperer l'id du feed pour retrouver le feed
        final Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);
        // A missing header gives -1, which is passed to find unchanged.
        Feed feed = feedDAO.find(feedId);
        // On regarde si on a besoin de recuperer les friends et le cas echeant, on commence
        if (Boolean.parseBoolean(feed.get(FeedSettingsEnum.FETCH_RELATIONS))) {
            final String feedCategory = exchange.getIn().getHeader("mc_doc_feed_category", "", String.class);
            // The default "friends,members" allows both relation kinds.
            final String targetRelations = feed.getSettingSValue(FeedSettingsEnum.TARGET_RELATIONS, "friends,members");
            final ReadOnlyMessageWrapper in = exchange.getIn();
            final Neo4jAffiliation affiliation = new Neo4jAffiliation();
            String body = in.getBody(String.class);
            // A blank body sends nothing at all, not even the owner's messages.
            if (StringUtils.isNotBlank(body)) {
                affiliation.fromJson(body);
                // The owner is created at once, as each friend is: its profile's create comes only
                // after its image is downloaded, later than the link request below.
                AffiliationsProcessor.sendMeCreateOrUpdateRequest(affiliation, feedId, mProducer);
                // On commence par le user de l'affiliation dont on veut recuperer les amis
                producer.sendBodyAndHeaders(ApplicationProperties.getInstance().SOCIAL_USER_PROFILE, ExchangePattern.InOnly, affiliation.toJson(), in.getHeaders());
                // The broadcaster header is passed to each friend's affiliation built below.
                final String broadcaster = in.getHeader("mc_doc_broadcaster", String.class);
                LOGGER.info("Récupération des amis ou membres de {} ", affiliation.getUserId());
                try {
                    List<VKUser> users = null;
                    // contains is a substring test: with "friends,members", Account fetches
                    // friends and Group fetches members. Any other category leaves users null, so
                    // nothing more is sent.
                    if ("Account".equals(feedCategory) && targetRelations.contains("friends")) {
                        users = vkService.getUserFriends(affiliation.getUserId());
                    } else if ("Group".equals(feedCategory) && targetRelations.contains("members")) {
                        users = vkService.getGroupMembers(affiliation.getUserId());
                    }
                    if (users != null) {
                        // On stocke la liste des amis pour les associer dans la foulée
                        final List<String> friends = new ArrayList<>(users.size());
                        LOGGER.info("{} ami(s) trouvé(s) ", users.size());
                        for (final VKUser user : users) {
                            final Neo4jAffiliation friend = VKAffiliationHelper.getUserAffiliation(user, broadcaster);
                            // Users for which the helper returns null are skipped, so friends can
                            // hold fewer keys than users.
                            if (friend != null) {
                                AffiliationsProcessor.sendMeCreateOrUpdateRequest(friend, feedId, mProducer);
                                final String friendKey = friend.getAffiliationKey();
                                friends.add(friendKey);
                                // On envoie l'image de l'utilisateur pour mettre à jour la photo de profil
                                final Map<String, Object> headers = new HashMap<>();
                                // Unlike the owner's profile message, this one carries an empty
                                // header map rather than the incoming headers.
                                producer.sendBodyAndHeaders(ApplicationProperties.getInstance().SOCIAL_USER_PROFILE, ExchangePattern.InOnly, friend.toJson(), headers);
                            }
                        }
                        // On associe les amis
                        if (!friends.isEmpty()) {
                            // One request links the owner's key to every collected key with
                            // relation "friend_with" and value 0. It is sent only if at least one
                            // friend was kept.
                            AffiliationsProcessor.sendMeAddNeighborsRequest(affiliation.getAffiliationKey(), "friend_with", (short) 0, friends, mProducer);
                        }
                    }
                } catch (MediaCentricException e) {
                    // Only MediaCentricException is caught here; any other exception leaves
                    // process. The owner and friends already sent stay sent.
                    final Map<String, Object> headers = new HashMap<>();
                    headers.put("mc_tech_user_id", feed.getUserId());
                    headers.put("mc_doc_feed_id", feed.getFeedId());
                    // The error text goes to the VK error route tagged with the feed's user and
                    // feed ids.
                    producer.sendBodyAndHeaders(ApplicationProperties.getInstance().VK_ERROR_HANDLER, ExchangePattern.InOnly, e.getMessage(), headers);
                }
            }
        }
    }

    /**
     * Must be called before process, which calls vkService without a null check.
     */
    public void setVkService(final VKService vkService) {
        this.vkService = vkService;
    }

    public void setFeedDAO(final FeedDAO feedDAO) {
        this.feedDAO = feedDAO;
    }
}
