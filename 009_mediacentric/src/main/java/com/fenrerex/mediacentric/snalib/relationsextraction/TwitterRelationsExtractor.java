package com.fenrerex.mediacentric.snalib.relationsextraction;

import com.fenrerex.mediacentric.snalib.relationsextraction.atomic.HandlableTweet;
import com.fenrerex.mediacentric.snalib.relationsextraction.atomic.TweetPublisher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A handler that manages all possible social relation extractions from a set of Tweets. This implementation is
 * using the {@link HandlableTweet} internal API to process detailed attributes and characteristics, meeting the
 * requirements to delivering a structured format suitable for social network analysis.
 */
public class TwitterRelationsExtractor extends RelationsExtractor {
	/**
	 * The list of the default relation filters taken into account.
	 */
	protected static final List<String> DEFAULT_RELATIONS_TO_EXTRACT = new ArrayList<>();

	/*
	 * Initialization of the default social link filter.
	 */
	static {
		// This list is mutable, but both public getters wrap it as unmodifiable. The no-arg
		// constructor copies it into the target set.
		DEFAULT_RELATIONS_TO_EXTRACT.add("retweets");
		DEFAULT_RELATIONS_TO_EXTRACT.add("mentions");
		DEFAULT_RELATIONS_TO_EXTRACT.add("replies_to");
		DEFAULT_RELATIONS_TO_EXTRACT.add("refers_to");
		DEFAULT_RELATIONS_TO_EXTRACT.add("talks_about");
	}


	/**
	 * Default public constructor that creates an instance to build all the basic Twitter links.
	 * Basic links include: retweets, mentions, replies_to, refers_to, talks_about.
	 */
	public TwitterRelationsExtractor() {
		this(DEFAULT_RELATIONS_TO_EXTRACT);
	}

	/**
	 * Public constructor providing graph processing capabilities, specifying the relation types to extract.
	 * @param relationsToExtract {@link List} of {@link String} corresponding to the relation types to extract.
	 */
	public TwitterRelationsExtractor(List<String> relationsToExtract) {
		super(relationsToExtract);
	}


	private Map<String, Object> addAccountNode(String userKey, TweetPublisher userProps) {
		Map<String, Object> nodeProps = accounts.getOrDefault(userKey, new HashMap<>());
		// putIfAbsent keeps the identity values from the first sighting of an account. Later
		// tweets never replace them.
		nodeProps.putIfAbsent("affiliation_id", userKey);
		nodeProps.putIfAbsent("user_account", userProps.getScreenName());
		nodeProps.putIfAbsent("user_name", userProps.getName());
		nodeProps.putIfAbsent("user_id", userProps.getID());
		// Every call adds 1.0 to nb_related_docs, so each mention, reply or retweet target counts
		// as a related document.
		addNode(accounts, userKey, nodeProps);
		return nodeProps;
	}

	private void addAccountNode(String userKey, TweetPublisher userProps, Date pubDate) {
		Map<String, Object> nodeProps = addAccountNode(userKey, userProps);
		// Cancels the +1 on nb_related_docs from the call above, so publishing counts only as
		// published. An account that is mentioned twice and publishes once ends with
		// nb_related_docs 2.0 and nb_published_docs 1.0.
		incrementCountInProps(nodeProps, "nb_published_docs", 1.0);
		incrementCountInProps(nodeProps, "nb_related_docs", -1.0);
		updateFirstPub(nodeProps, pubDate);
		accounts.put(userKey, nodeProps);
	}

	private TweetPublisher extractReplyToRelationship(Map<String, Object> userRels, TweetPublisher publisher, HandlableTweet tweet, Date pubDate) {
		// The return value is later removed from the mention set. It is null when replies_to is
		// not targeted and the publisher on a self-reply, and in both cases no link is added.
		if (getTargetRelations().contains("replies_to")) {
			//Check if the replied tweet user is the author him self
			TweetPublisher dest = tweet.getRepliedUser();
			if (!publisher.equals(dest)) {
				String destKey = dest.getUserKey();
				addAccountNode(destKey, dest);
				addRelationWith(userRels, "replies_to", destKey, pubDate);
				return dest;
			}
			return publisher;
		}
		return null;
	}

	private void extractRetweetRelationship(Map<String, Object> userRels, HandlableTweet retweet, Date pubDate) {
		if (getTargetRelations().contains("retweets")) {
			HandlableTweet originalTweet = retweet.getOriginalTweet();
			TweetPublisher dest = originalTweet.getPublisher();
			String destKey = dest.getUserKey();
			addAccountNode(destKey, dest);
			addRelationWith(userRels, "retweets", destKey, pubDate);
		}
	}

	private void processHashtags(Map<String, Object> userRels, Set<String> hashtags, Date pubDate) {
		if (getTargetRelations().contains("talks_about")) {
			// Lowercasing merges case variants of a hashtag into one topic node and one link.
			hashtags.stream()
				.map(String::toLowerCase)
				.map(topicKey -> {
					addTopicNode(topicKey, pubDate);
					return topicKey;
				}).forEach(topicKey -> addRelationWith(userRels, "talks_about", topicKey, pubDate));
		}
	}

	private void processMentions(Map<String, Object> userRels, TweetPublisher publisher, Set<TweetPublisher> mentionnedUsers, Date pubDate) {
		if (getTargetRelations().contains("mentions")) {
			// Self-mentions never produce a link.
			mentionnedUsers.stream()
				.filter(mentionnedUser -> !publisher.equals(mentionnedUser))
				.map(mentionnedUser -> {
					String destKey = mentionnedUser.getUserKey();
					addAccountNode(destKey, mentionnedUser);
					return destKey;
				}).forEach(destKey -> addRelationWith(userRels, "mentions", destKey, pubDate));
		}
	}

	private void processURLs(Map<String, Object> userRels, TweetPublisher publisher, Set<String> postedURLs, Date pubDate) {
		Set<TweetPublisher> mentionnedUsers = new HashSet<>();
		postedURLs.stream()
			.forEach(url -> {
				// A URL to a profile page becomes a mention of that account, known only by its
				// screen name. Other URLs, and links to the publisher's own profile, become
				// refers_to links.
				String dest = extractUserAccountFromURL(url, "\\w_", "https?://(mobile\\.)?twitter\\.com/");
				if (dest.isEmpty() || dest.equalsIgnoreCase(publisher.getScreenName()))
					processRelationToURL(userRels, url, pubDate, null);
				else {
					Map<String, Object> destProps = new HashMap<>();
					destProps.put("screen_name", dest);
					mentionnedUsers.add(new TweetPublisher(destProps));
				}
			});
		processMentions(userRels, publisher, mentionnedUsers, pubDate);
	}

	@Override
	public List<String> getSupportedRelTypes() {
		return Collections.unmodifiableList(DEFAULT_RELATIONS_TO_EXTRACT);
	}

	@Override
	public Map<String, Object> processDocuments(Object ... documents) {
		// Only the first argument is read, and it must be a List of tweet maps. cleanData wipes
		// the previous results, so they must be retrieved before the next call.
		List<Map<String, Object>> tweetsToProcess = (List<Map<String, Object>>) documents[0];
		cleanData();
		tweetsToProcess.stream()
			.forEach(tweetToProcess -> {
				HandlableTweet tweet = new HandlableTweet(tweetToProcess);
				Date pubDate = tweet.getPublicationDate();
				TweetPublisher publisher = tweet.getPublisher();
				//Store the graph node of the current tweet publisher
				String userKey = publisher.getUserKey();
				addAccountNode(userKey, publisher, pubDate);
				//Initialize temporary relations to be put in the entry map
				Map<String, Object> userRels = new HashMap<>();
				//Detect first if the tweet is rather a retweet
				if (tweet.isRetweet()) {
					extractRetweetRelationship(userRels, tweet, pubDate);
				} else {
					//Extract replies_to before "mentions", and get the concerned returned user from built graph
					//(null if replies_to relations are not extracted)
					if (tweet.isReplyTo()) {
						TweetPublisher repliedUser = extractReplyToRelationship(userRels, publisher, tweet, pubDate);
						//Extract "mentions" links and remove the user concerned by the reply link if existing
						Set<TweetPublisher> mentionnedUsers = tweet.getMentionnedUsers();
						// Keeps a reply from also counting as a mention of the replied user.
						mentionnedUsers.remove(repliedUser);
						processMentions(userRels, publisher, mentionnedUsers, pubDate);
					} else {
						processMentions(userRels, publisher, tweet.getMentionnedUsers(), pubDate);
					}
					processHashtags(userRels, tweet.getHashtags(), pubDate);
					processURLs(userRels, publisher, tweet.getPostedURLs(), pubDate);
				}
				//Add all the local relations into a single data structure available in the whole session
				aggregateRelations(userKey, userRels);
			});
		return getResultingGraph();
	}


	/**
	 * Static getter for the public default relations to extract.
	 * @return The {@link List} of default relation identifiers.
	 */
	public static List<String> getDefaultRelationsToExtract() {
		return Collections.unmodifiableList(DEFAULT_RELATIONS_TO_EXTRACT);
	}
}
