/*
 * Handles one relation-collection request: reads relation type, account and feed id from headers,
 * pages through the account's friend or follower ids using clients from the pool, and resolves the
 * ids to users in batches of up to 100. For each user it sends a create-or-update affiliation
 * message and an asynchronous profile message, collecting the affiliation keys. It then sends one
 * add-neighbours request linking the account's key to all collected keys, with direction 1 for
 * following and 2 for followers. camelContext, feedId, max_relations and downloadProfileImages are
 * instance fields that process sets before collecting, so the helper methods depend on process
 * having run first for the current request.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.relations;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fenrerex.mediacentric.coredb.processor.AffiliationsProcessor;
import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.socialmediatracker.twitter.TwitterAffiliationHelper;
import com.fenrerex.mediacentric.socialmediatracker.twitter.connector.TwitterConfiguration;
import com.fenrerex.mediacentric.socialmediatracker.twitter.connector.pool.TwitterFactoryPool;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import twitter4j.IDs;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.User;

/**
 * This processor service collects twitter relations (follower, or followed depending on the given parameter/header) for a
 * given user, based on the latter's user_account header or parameter.
 * Each friend is saved into DB by generating an affiliation message
 *
 */
public class TwitterRelationsCollector extends NotificationProcessor {
	
	protected final static Logger LOGGER = LoggerFactory.getLogger(TwitterRelationsCollector.class);
	
	private CamelContext camelContext;
	private final CountryISOCodeFactory countryISOCodeFactory;
	/**
	 * Overwritten by process from twitter.friends.downloadAvatar, default false, so the initial
	 * true is seen only before the first request.
	 */
	private boolean downloadProfileImages = true;
	private Integer feedId;
	/**
	 * Replaced by process from twitter.friends.limit, default 1000. The loops compare against it
	 * only between pages, so the last page can push the list past it.
	 */
	private int max_relations = 999;
	private final TwitterFactoryPool twitterFactoryPool;
	
	public TwitterRelationsCollector(final TwitterConfiguration configuration, CountryISOCodeFactory countryISOCodeFactory,
	    TwitterFactoryPool twitterFactoryPool){
		this.countryISOCodeFactory = countryISOCodeFactory;
		this.twitterFactoryPool = twitterFactoryPool;
	}

	/**
	 * toString gives "followers" and "following"; process matches the type header against these
	 * ignoring case, and getRelationTypes returns them.
	 */
	public enum RelationType {
		FOLLOWERS, FOLLOWING;
		@Override
		public String toString() {
			return super.toString().toLowerCase(Locale.ROOT);
		}
	}

	/**
	 * Pages through friend IDs by cursor. Cursor -1 requests the first page and, unless a rate limit
	 * was hit, also ends the loop, so the last page or a non-rate-limit error stops collection. A rate-limit event keeps
	 * the cursor and requests the same page again.
	 */
	private List<User> collectFollowing(String userAccount) {
		List<User> listFriends = new ArrayList<User>();
		long cursor = -1;
		boolean rateLimited;
		do {
			rateLimited = false;
			try {
				LOGGER.debug("Get Friends for screen name  {}   cursor = {}", userAccount, cursor);
				IDs ids = twitterFactoryPool.getInstance().getFriendsIDs(userAccount, cursor);
				LOGGER.debug("GOT IDS nb= {}", ids.getIDs().length);
				// Appends resolved users to listFriends; a Twitter error raised inside a lookup
				// lands in the catch below.
				lookupUsers(listFriends, ids);
				cursor = ids.hasNext() ? ids.getNextCursor() : -1;
			} catch (twitter4j.TwitterException te) {
				rateLimited = twitterFactoryPool.isRateLimitEvent("/friends/ids", te);
				if(!rateLimited){
					// not a rate limit: retrying would fail the same way
					cursor = -1;
				}
			} catch (MediaCentricException ex) {
				LOGGER.error("Failed to get new twitter instance: " + ex.getMessage(), ex);
				cursor = -1;
			}
		} while ((cursor > -1 || rateLimited) && listFriends.size() < max_relations);
		return listFriends;
	}

	

	/**
	 * Same paging as collectFollowing, but rate-limited attempts are counted: retry starts at 2,
	 * returns to 2 after each successful page, drops by one on a rate-limit event and becomes 0 on
	 * any other error. One rate limit leaves retry at 1 and the loop requests the same cursor
	 * again; a second in a row makes it 0 and ends collection.
	 */
	private List<User> collectFollowers(String userAccount) throws twitter4j.TwitterException {
		List<User> listFollower = new ArrayList<User>();
		long cursor = -1;
		int retry = 2;
		do {
			try {
				LOGGER.debug("Get Followers for screen name  {}   cursor = {}", userAccount, cursor);
				IDs ids = twitterFactoryPool.getInstance().getFollowersIDs(userAccount, cursor);
				LOGGER.debug("GOT IDS nb= {}", ids.getIDs().length);
				lookupUsers(listFollower, ids);
				cursor = ids.hasNext() ? ids.getNextCursor() : -1;
				retry = 2;
			} catch (twitter4j.TwitterException te) {
				if(twitterFactoryPool.isRateLimitEvent("/followers/ids", te)){
					retry--;
				}else{
					retry = 0;
				}
			} catch(MediaCentricException ex) {
				LOGGER.error("Failed to get new twitter instance: " + ex.getMessage(), ex);
				retry = 0;
			}
		} while (retry>0 && (cursor > -1 || retry < 2) && listFollower.size() < max_relations);
		return listFollower;
	}

	/**
	 * Fills a 100-slot buffer and looks users up whenever it is full or holds the last ids; max
	 * counts ids not yet sent. For 250 ids: send at 100 (max becomes 150), at 100 more (max 50),
	 * then at 50. Each lookup gets one more attempt after a rate-limit event; any other Twitter
	 * error drops that batch without notice. A failure to get a client propagates to the caller.
	 */
	private void lookupUsers(List<User> listFriends, IDs ids) throws twitter4j.TwitterException, MediaCentricException {
		long ids100[] = new long[100];
		int i = 0;
		int retry;
		int max = ids.getIDs().length;
		for (long id : ids.getIDs()) {
			LOGGER.debug("Got no {} id = {}", i , id);
			ids100[i] = id;
			i++;
			if (i == 100 || i >= max) {
				LOGGER.debug("Lookup for {} ids ", i);
				retry=2;
				while(retry>0) {
					try {
						Twitter twitter = twitterFactoryPool.getInstance();
						ResponseList<User> users = twitter.lookupUsers(ids100);
						LOGGER.debug("After lookup got {} users", users.size());
						listFriends.addAll(users);
						retry=0;
					}catch(twitter4j.TwitterException te){
						if(twitterFactoryPool.isRateLimitEvent("/users/lookup", te)){
							retry--;
						}else{
							retry=0;
						}
					}
				}
				// Fresh zeroed buffer so the previous batch's ids do not carry over into the next
				// lookup.
				ids100 = new long[100];
				max -= i;
				i = 0;
			}
		}
	}

	/**
	 * Links the account to the users it follows with direction 1; skipped when no keys were
	 * collected.
	 */
	private void populateUserAffiliationFollowing(String affiliationKey, List<String> followingKeys) {
		if (followingKeys != null && !followingKeys.isEmpty()) {
			AffiliationsProcessor.sendMeAddNeighborsRequest(affiliationKey, "follows", (short) 1, followingKeys, mProducer);
		}
	}

	/**
	 * Same request with direction 2 for followers; its parameter order is the reverse of the
	 * following variant.
	 */
	private void populateUserAffiliationFollowers(List<String> followersKeys, String affiliationKey) {
		if (followersKeys != null && !followersKeys.isEmpty()) {
			AffiliationsProcessor.sendMeAddNeighborsRequest(affiliationKey, "follows", (short) 2, followersKeys, mProducer);
		}
	}

	/**
	 * For each user, in list order, builds an affiliation, sends it for create-or-update with the
	 * current feedId, queues a profile message to social_user_profile and records the key. Null
	 * input yields an empty list.
	 */
	private List<String> processRelationAffiliations(List<User> pagableResponseList) {
		List<String> relationAffiliationIds = new ArrayList<String>();

		if (pagableResponseList != null) {
			pagableResponseList.stream().forEach(user -> {
				// one message each: asyncSend sends the exchange later, so it is not reused
				Exchange newExchange = new DefaultExchange(camelContext);
				newExchange.setPattern(ExchangePattern.InOnly);
				Neo4jAffiliation relationAffiliation = TwitterAffiliationHelper.getUserAffiliation(user, countryISOCodeFactory);
				AffiliationsProcessor.sendMeCreateOrUpdateRequest(relationAffiliation, feedId, mProducer);
				String affiliationKey = relationAffiliation.getAffiliationKey();
				LOGGER.debug("Will {} affiliation for account {} uid {}", "update",
						relationAffiliation.getUserAccount(), affiliationKey);
				newExchange.getIn().setBody(relationAffiliation.toJson());
				// Sent as the string "true" or "false" from the configured flag.
				newExchange.getIn().setHeader("mc_tech_download_image", Boolean.toString(downloadProfileImages));
				mProducer.asyncSend(CamelUtils.prepareEndpoint(false, "social_user_profile"), newExchange);
				relationAffiliationIds.add(affiliationKey);
			});
		}
		return relationAffiliationIds;
	}

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true,true);
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		// Stored for processRelationAffiliations, which builds its exchanges from this context.
		camelContext = exchange.getContext();
		// Read on every request; a non-numeric value throws NumberFormatException before any
		// collection starts.
		max_relations = Integer.parseInt(ApplicationProperties.getInstance().getProperty("twitter.friends.limit", "1000"));
		/*
		 * Expected params
		 */

		String type = exchange.getIn().getHeader("type", String.class);
		String userId = exchange.getIn().getHeader("mc_tech_user_id", String.class);
		if (userId == null) { 
			// Falls back to the header name returned by CamelUtils.cleanKeyPrefix when the full
			// name is absent.
			userId = exchange.getIn().getHeader(CamelUtils.cleanKeyPrefix("mc_tech_user_id", true, true), String.class); }
		String userAccount = exchange.getIn().getHeader("mc_doc_user_account", String.class);
		if (userAccount == null) { userAccount = exchange.getIn().getHeader(CamelUtils.cleanKeyPrefix("mc_doc_user_account", true, false), String.class); }
		
		/*
		 * Optional params
		 */

		downloadProfileImages = ApplicationProperties.getInstance()
				.getProperty("twitter.friends.downloadAvatar", "false").equals("true");
		feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
		// With the fallback default of -1, feedId is never null after this line.
		if (feedId == null) { feedId = exchange.getIn().getHeader(CamelUtils.cleanKeyPrefix("mc_doc_feed_id", true, true), Integer.valueOf(-1), Integer.class); }

		if (userId != null) { setUserId(userId); }
		
		// A user id alone is not enough: the account name is needed for the API calls and for the
		// affiliation key.
		if (userAccount == null) {
			pushNotifierError("Missing parameters", "No user_account or user_id or uid parameter given");
			return;
		}
		
		LOGGER.debug("IN COLLECT RELATIONS {} for {} feed_id = {}", type, userAccount,
				(feedId == null ? "" : feedId.toString()));
		String affiliationKey = GlobalTools.constructAffiliationKey("Twitter", userAccount);
		
		// A null or unknown type matches neither branch and ends in the warning branch.
		if (StringUtils.equalsIgnoreCase(type, RelationType.FOLLOWING.toString())) {
				List<User> pagableResponseList = collectFollowing(userAccount);
				List<String> affiliationIds = processRelationAffiliations(pagableResponseList);
				populateUserAffiliationFollowing(affiliationKey, affiliationIds);
				pushNotifierInfo(type + " Relations collected.", "Relations collection done for type " + type + " for " + affiliationKey);
				
				
		} else if (StringUtils.equalsIgnoreCase(type, RelationType.FOLLOWERS.toString())) {
		
			// Unlike the following branch, the TwitterException declared by collectFollowers can
			// leave process.
			List<User> pagableResponseList = collectFollowers(userAccount);
			List<String> affiliationIds = processRelationAffiliations(pagableResponseList);
			populateUserAffiliationFollowers(affiliationIds, affiliationKey);
			pushNotifierInfo(type + " Relations collected.", "Relations collection done for type " + type + " for " + affiliationKey);
				

		} else {
			String msg = "Unsupported relation type parameter " + type + ", must be " + RelationType.FOLLOWERS + " or "
					+ RelationType.FOLLOWING;
			LOGGER.warn(msg);
			pushNotifierWarning("invalid parameter", msg);
		}

	}

	/**
	 * Returns the lowercase names, following first, then followers.
	 */
	public static String[] getRelationTypes() {
		return new String[] { RelationType.FOLLOWING.toString(), RelationType.FOLLOWERS.toString() };
	}
}
