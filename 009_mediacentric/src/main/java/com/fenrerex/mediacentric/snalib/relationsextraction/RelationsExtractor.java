package com.fenrerex.mediacentric.snalib.relationsextraction;

import com.fenrerex.mediacentric.snalib.GlobalTools;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Common abstract class for all relation extractors whatever the source data. Manages the structure of the data and
 * the construction of the output graph format. Provides a set of useful methods for node and linkage insertion into
 * the data structures (including also link filtering).<br/>
 * Each instance of this class is a one-time use element, i.e. the only structure that is used for resulting data is
 * totally cleaned when launching a new extraction. It is then necessary to retrieve any aggregated data before the
 * launch of the next process.
 */
public abstract class RelationsExtractor implements RelationsExtraction {
	/**
	 * Node stores for the current session, keyed by node key; each value is the property map
	 * emitted as a node. cleanData empties all of them.
	 */
	protected Map<String, Map<String, Object>> accounts, posts, sources, topics;
	protected Map<String, Object> relationsMap;
	protected Set<String> targetLinks = new HashSet<>();

	protected RelationsExtractor() {
		accounts = new HashMap<>();
		posts = new HashMap<>();
		sources = new HashMap<>();
		topics = new HashMap<>();
		relationsMap = new HashMap<>();
	}

	protected RelationsExtractor(List<String> relationsToExtract) {
		this();
		targetLinks.addAll(relationsToExtract);
	}


	protected boolean addPostNode(String postUID, String broadcaster, Date pubDate, Map<String, Object> ... extendedNodeProps) {
		// An existing node's map is reused, so repeated adds update one entry and keep counters
		// such as nb_related_docs growing.
		Map<String, Object> nodeProps = posts.getOrDefault(postUID, new HashMap<>());
		nodeProps.put("post_uid", postUID);
		nodeProps.put("broadcaster", broadcaster);
		return addNode(posts, postUID, nodeProps, pubDate, extendedNodeProps);
	}

	protected boolean addSourceNode(String url, Date pubDate, Map<String, Object> ... extendedNodeProps) {
		Map<String, Object> nodeProps = sources.getOrDefault(url, new HashMap<>());
		nodeProps.put("domain_host", url);
		return addNode(sources, url, nodeProps, pubDate, extendedNodeProps);
	}

	protected boolean addTopicNode(String hashtag, Date pubDate, Map<String, Object> ... extendedNodeProps) {
		Map<String, Object> nodeProps = topics.getOrDefault(hashtag, new HashMap<>());
		nodeProps.put("hashtag", hashtag);
		return addNode(topics, hashtag, nodeProps, pubDate, extendedNodeProps);
	}

	protected void aggregateRelations(String userKey, Map<String, Object> localRels) {
		String relWeightField = "count", firstTimeField = "first_time";
		// Merges one document's relations into the session map. userRels is built fresh per tweet,
		// so its inner maps can be stored directly without copying.
		localRels.entrySet().stream().forEach(rels -> {
			String reltype = rels.getKey();
			Map<String, Object> localDests = (Map<String, Object>) rels.getValue();
			Map<String, Object> relsMap = (Map<String, Object>) this.relationsMap.get(reltype);
			if (relsMap == null) {
				//Add local relations to abstract list
				relsMap = new HashMap<>();
				this.relationsMap.put(reltype, relsMap);
			}
			Map<String, Object> nodeDests = (Map<String, Object>) relsMap.get(userKey);
			// The first relations of a source node are stored as the same map instance, and later
			// merges write into it.
			if (nodeDests == null) {
				//Add current relations from user
				relsMap.put(userKey, localDests);
			} else {
				localDests.entrySet().stream().forEach(localDest -> {
					String dest = localDest.getKey();
					Map<String, Object> destProperties = (Map<String, Object>) nodeDests.get(dest);
					// For a known destination only count and first_time are merged. Any other
					// property of the new link is dropped.
					if (destProperties == null)
						nodeDests.put(dest, localDest.getValue());
					else {
						Map<String, Object> localProperties = (Map<String, Object>) localDest.getValue();
						//Process stats on known link if weight indicator is present in link map
						if (destProperties.containsKey(relWeightField) && localProperties.containsKey(relWeightField))
							destProperties.put(relWeightField, GlobalTools.processWeights(destProperties.get(relWeightField), localProperties.get(relWeightField)));
						//Process stats on known link if first occurrence indicator is present in link map
						if (destProperties.containsKey(firstTimeField) && localProperties.containsKey(firstTimeField))
							destProperties.put(firstTimeField, GlobalTools.processTimestamps(destProperties.get(firstTimeField), localProperties.get(firstTimeField)));
					}
				});
			}
		});
	}

	/**
	 * Method to test whether a user account is included into an URL pattern. Account key consists of a specified set
	 * of alphanumerical characters.
	 * @param url URL to test.
	 * @param acceptedChars Set of accepted characters for any account on the current social network.
	 * @param prefixURL Base URL pattern to detect in the URL.
	 * @return The extracted account key (empty String otherwise)
	 */
	protected String extractUserAccountFromURL(String url, String acceptedChars, String prefixURL) {
		String userAccount = "";
		// Accounts are only detected when "mentions" is targeted. Otherwise every URL yields ""
		// and is handled as a plain URL.
		if (getTargetRelations().contains("mentions")) {
			// acceptedChars is placed inside a character class, so it must be valid class content,
			// e.g. "\\w_".
			Pattern pattern = Pattern.compile(prefixURL + "([" + acceptedChars + "]+)");
			Matcher matcher = pattern.matcher(url);
			if (matcher.find()) {
				userAccount = matcher.group(matcher.groupCount());
			}
		}
		if (userAccount == null)
			return "";
		// Only a segment made entirely of non-accepted characters is rejected.
		if (userAccount.matches("[^" + acceptedChars + "]+"))
			return "";
		return userAccount;
	}

	protected Map<String, Object> getResultingGraph() {
		Map<String, Object> graph = new HashMap<>();
		graph.put("nodes", getNodesMap());
		graph.put("nodes_key_fields", getNodesKeyFields());
		// Only the top level is copied; the per-source maps are still the live session structures.
		graph.put("relations", new HashMap<>(getRelationsMap()));
		graph.put("endpoints_types", getEndpointsTypes());
		return graph;
	}

	protected void processRelationToURL(Map<String, Object> userRels, String url, Date pubDate, Map<String, Object> extendedNodeProps, Map<String, Object> ... extendedLinkProps) {
		if (getTargetRelations().contains("refers_to")) {
			addSourceNode(url, pubDate, extendedNodeProps);
			addRelationWith(userRels, "refers_to", url, pubDate, extendedLinkProps);
		}
	}


	@Override
	public void cleanData() {
		accounts.clear();
		posts.clear();
		sources.clear();
		topics.clear();
		relationsMap.clear();
	}

	@Override
	public Map<String, Object> getEndpointsTypes() {
		Map<String, Object> endpointsTypes = new HashMap<>();
		Map<String, Object> accountToAccount = new HashMap<>();
		accountToAccount.put("src", "account");
		accountToAccount.put("dest", "account");
		// Every targeted relation defaults to account-to-account, and all of these entries share
		// one map instance. The types below then replace their own entries.
		getTargetRelations().stream()
			.forEach(relType -> endpointsTypes.put(relType, accountToAccount));
		if (getTargetRelations().contains("refers_to")) {
			Map<String, Object> accountToDomain = new HashMap<>();
			accountToDomain.put("src", "account");
			accountToDomain.put("dest", "source");
			endpointsTypes.put("refers_to", accountToDomain);
		}
		if (getTargetRelations().contains("talks_about")) {
			Map<String, Object> accountToTopic = new HashMap<>();
			accountToTopic.put("src", "account");
			accountToTopic.put("dest", "topic");
			endpointsTypes.put("talks_about", accountToTopic);
		}
		if (getTargetRelations().contains("friend_with")) {
			Map<String, Object> undirectedAccountToAccount = new HashMap<>();
			undirectedAccountToAccount.put("src", "account");
			undirectedAccountToAccount.put("dest", "account");
			// friend_with is the only type marked undirected.
			undirectedAccountToAccount.put("directed", false);
			endpointsTypes.put("friend_with", undirectedAccountToAccount);
		}
		return endpointsTypes;
	}

	@Override
	public Map<String, String> getNodesKeyFields() {
		Map<String, String> nodesKeyFields = new HashMap<>();
		// "account" is always listed, even when empty. The other categories appear only when
		// non-empty, matching the keys that getNodesMap produces.
		nodesKeyFields.put("account", "affiliation_id");
		if (posts.size() > 0)
			nodesKeyFields.put("post", "post_uid");
		if (topics.size() > 0)
			nodesKeyFields.put("topic", "hashtag");
		if (sources.size() > 0)
			nodesKeyFields.put("source", "domain_host");
		return nodesKeyFields;
	}

	@Override
	public Map<String, Object> getNodesMap() {
		Map<String, Object> nodesMap = new HashMap<>();
		nodesMap.put("account", new ArrayList<>(accounts.values()));
		if (posts.size() > 0)
			nodesMap.put("post", new ArrayList<>(posts.values()));
		if (topics.size() > 0)
			nodesMap.put("topic", new ArrayList<>(topics.values()));
		if (sources.size() > 0)
			nodesMap.put("source", new ArrayList<>(sources.values()));
		return nodesMap;
	}

	@Override
	public Map<String, Object> getRelationsMap() {
		return Collections.unmodifiableMap(relationsMap);
	}

	@Override
	public Set<String> getTargetRelations() {
		return Collections.unmodifiableSet(targetLinks);
	}

	protected static boolean addNode(Map<String, Map<String, Object>> nodesList, String nodeKey, Map<String, Object> nodeProps, Map<String, Object> ... extendedNodeProps) {
		// "name" is set first, so an extended property can still overwrite it. Extended maps are
		// applied in order, later ones win, and null entries are skipped.
		nodeProps.put("name", nodeKey);
		for (Map<String, Object> extProps : extendedNodeProps)
			if (extProps != null)
				nodeProps.putAll(extProps);
		// Every call counts one more related document for the node, including updates of a known
		// node.
		incrementCountInProps(nodeProps, "nb_related_docs", 1.0);
		// Returns true only when the key was not yet present.
		return (nodesList.put(nodeKey, nodeProps) == null);
	}

	protected static boolean addNode(Map<String, Map<String, Object>> nodesList, String nodeKey, Map<String, Object> nodeProps, Date timestamp, Map<String, Object> ... extendedNodeProps) {
		// first_publication is set before the extended properties, so an extended map may override
		// it.
		updateFirstPub(nodeProps, timestamp);
		return addNode(nodesList, nodeKey, nodeProps, extendedNodeProps);
	}

	protected static void addRelationWith(Map<String, Object> userRels, String relType, String destKey, Date timestamp, Map<String, Object> ... extendedLinkProps) {
		//Check if current map entry exists
		Map<String, Object> rels = (Map<String, Object>) userRels.get(relType);
		//if not, initialize it in the relations' entry
		if (rels == null) {
			rels = new HashMap<>();
			userRels.put(relType, rels);
		}
		// Without a timestamp, the link is recorded with empty properties and no count. An
		// existing link with that key is left unchanged.
		if (timestamp != null)
			updateLocalRelations(rels, destKey, timestamp, extendedLinkProps);
		else {
			//Store relation into a temporary structure
			Map<String, Object> linkProperties = (Map<String, Object>) rels.getOrDefault(destKey, new HashMap<>());
			if (linkProperties.isEmpty())
				rels.put(destKey, linkProperties);
		}
	}

	protected static void incrementCountInProps(Map<String, Object> props, String countName, double incVal) {
		// The stored value must be a Double. A result below zero removes the field; for example,
		// 0.0 + -1.0 = -1.0 drops it, while 1.0 + -1.0 = 0.0 keeps 0.0.
		Double count = (Double) props.getOrDefault(countName, 0.0);
		count += incVal;
		if (count >= 0.0)
			props.put(countName, count);
		else
			props.remove(countName);
	}

	protected static void updateFirstPub(Map<String, Object> nodeProps, Date pubDate) {
		Object currentTimestamp = nodeProps.get("first_publication");
		Date firstPub = GlobalTools.processTimestamps(currentTimestamp, pubDate);
		nodeProps.put("first_publication", firstPub);
	}

	protected static void updateLocalRelations(Map<String, Object> localRelations, String destKey, Date pubDate, Map<String, Object> ... extendedLinkProps) {
		//Store relation into the local relations structure
		Map<String, Object> linkProperties = (Map<String, Object>) localRelations.getOrDefault(destKey, new HashMap<>());
		//Increment link count
		incrementCountInProps(linkProperties, "count", 1.0);
		// Combines the new date with the first_time already stored for this link, which is absent
		// on a new link.
		Date firstTime = GlobalTools.processTimestamps(pubDate, linkProperties.get("first_time"));
		linkProperties.put("first_time", firstTime);
		// Extended properties are applied last and can overwrite count and first_time.
		for (Map<String, Object> extProps : extendedLinkProps)
			if (extProps != null)
				linkProperties.putAll(extProps);
		// Needed because a new link map from getOrDefault is not yet stored.
		localRelations.put(destKey, linkProperties);
	}
}
