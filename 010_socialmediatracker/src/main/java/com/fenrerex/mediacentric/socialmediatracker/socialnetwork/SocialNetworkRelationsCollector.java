/*
 * Turns a request for a profile's relations into a scraping task. process reads the relation type,
 * feed id, user account and broadcaster from the exchange headers and checks them. It takes the
 * profile link from the stored affiliation, or builds it from a per-network base URL, then sends a
 * persistent, header-only asynchronous request to the scrap manager tasks endpoint. Results go out
 * as notifier info or warnings. The first two validation failures are only logged. feedId is a
 * field, overwritten on each call.
 */
package com.fenrerex.mediacentric.socialmediatracker.socialnetwork;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jRequestersFactory;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.MessageDeliveryMode;

public class SocialNetworkRelationsCollector extends NotificationProcessor {

    protected final static Logger LOGGER                     = LoggerFactory.getLogger(SocialNetworkRelationsCollector.class);
    public static final String    FACEBOOK_STD_BASE_URL      = "https://www.facebook.com/";
    public static final String    INSTAGRAM_STD_BASE_URL     = "https://www.instagram.com/";

    private Integer               feedId;

    public enum RelationType {
        FRIENDS,
        FOLLOWING,
        FOLLOWERS,
        MEMBERS;

        /**
         * Lowercasing with Locale.ROOT makes the names match the header values "friends",
         * "following", "followers" and "members", whatever the default locale is.
         */
        @Override
        public String toString() {
            return super.toString().toLowerCase(Locale.ROOT);
        }
    };

    /**
     * Constructor
     */
    public SocialNetworkRelationsCollector(CountryISOCodeFactory aCountryISOCodeFactory) {
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange anExchange) {
        return CamelUtils.prepareAnswer(anExchange, true, true, true, true);
    }

    @Override
    public void process(final ReadOnlyExchangeWrapper aReadOnlyExchange, final AnswerMessageWrapper anAnswer) throws Exception {

        final String type = aReadOnlyExchange.getIn().getHeader("type", String.class);
        final String userId = aReadOnlyExchange.getIn().getMCHeader("mc_tech_user_id", String.class);
        final String userAccount = aReadOnlyExchange.getIn().getMCHeader("mc_doc_user_account", String.class);
        feedId = aReadOnlyExchange.getIn().getMCHeader("mc_doc_feed_id", Integer.class);
        String broadcaster = aReadOnlyExchange.getIn().getMCHeader("mc_doc_broadcaster", String.class);

        // The user id is set only when the header is present; otherwise any value set earlier
        // stays.
        if (userId != null) {
            setUserId(userId);
        }

        // Checks run in order: the feed id must be present, then at least one of userAccount and
        // broadcaster must be non-empty. Both exits only log and send no notification.
        if ( feedId == null ) {
            
            LOGGER.error("Missing feed id parameter");
            return;
            
        } else if ( StringUtils.isEmpty(userAccount) && StringUtils.isEmpty(broadcaster) ) {
            
            LOGGER.error("Missing broadcaster or userAccount : {} /{}", broadcaster, userAccount);
            return;

        } 
        
        // The match is exact and case-sensitive, so "Followers" or a missing type falls to the
        // unsupported branch.
        if ( StringUtils.equals(type, RelationType.FRIENDS.toString()) || StringUtils.equals(type, RelationType.FOLLOWING.toString())
                || StringUtils.equals(type, RelationType.FOLLOWERS.toString()) || StringUtils.equals(type, RelationType.MEMBERS.toString()) ) {

            final Map<String, Object> scrapTaskHeaders = new HashMap<>();

            scrapTaskHeaders.put( "mc_doc_feed_id", feedId );
            scrapTaskHeaders.put( "mc_tech_feed_route_action", "get_relations" );
            scrapTaskHeaders.put( "mc_tech_target_relations", type );

            String profileLink = null;

            final Neo4jAffiliation affiliation = Neo4jRequestersFactory.getAffiliationsRequester().getAffiliationRequest( broadcaster, userAccount );
            if ( (affiliation != null) && StringUtils.isNotEmpty( affiliation.getProfileLink() ) ) {
                profileLink = affiliation.getProfileLink();
            }
            else if ( StringUtils.isEmpty( userAccount ) ) {
                // After validation an empty account means the broadcaster is set, so the message
                // names it.
                pushNotifierWarning( "invalid parameter", "Missing userAccount for broadcaster " + broadcaster );
                return;
            }
            else if ( "facebook".equalsIgnoreCase( broadcaster ) ) {
                profileLink = FACEBOOK_STD_BASE_URL + userAccount;

            }
            else if ( "instagram".equalsIgnoreCase( broadcaster ) ) {
                profileLink = INSTAGRAM_STD_BASE_URL + userAccount;
            }
            else {
                // This branch is also reached when the broadcaster header is absent, which yields
                // "Unsupported broadcaster null".
                pushNotifierWarning( "invalid parameter", "Unsupported broadcaster " + broadcaster );
                return;
            }

            LOGGER.debug("Send scrap query for profile link {}", profileLink);
            
            scrapTaskHeaders.put( "mc_tech_url", profileLink );
            scrapTaskHeaders.put( "deliveryMode", MessageDeliveryMode.toInt( MessageDeliveryMode.PERSISTENT ) );

            // The body is empty, and everything the task needs travels in the headers.
            mProducer.asyncRequestBodyAndHeaders( ApplicationProperties.getInstance().SCRAP_MANAGER_TASKS, "", scrapTaskHeaders );

            // The request is asynchronous, so this notice means the task was queued, not that
            // collection finished.
            pushNotifierInfo( type + " relations are going to be collected", "Relations retrieval started for type " + type + " for " + profileLink );

        } else {
            
            final StringBuilder sb = new StringBuilder( "Unsupported relation type parameter " );
            sb.append( type ).append( " must be one of " );

            for ( final RelationType t : RelationType.values() ) {
                sb.append( t.toString() ).append( ", " );
            }

            // trim drops the last space and the regex drops the final comma, leaving "... must be
            // one of friends, following, followers, members".
            final String msg = sb.toString().trim().replaceFirst( ",$", "" );
            LOGGER.warn( msg );
            pushNotifierWarning( "invalid parameter", msg );
        }
    }
   
    
}
