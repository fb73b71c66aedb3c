package com.fenrerex.mediacentric.filtering.percolation;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.data.AliasTermDAO;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedSettings;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.lucene.document.FieldType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import uk.co.flax.luwak.DocumentBatch;
import uk.co.flax.luwak.DocumentMatches;
import uk.co.flax.luwak.InputDocument;
import uk.co.flax.luwak.Matches;
import uk.co.flax.luwak.Monitor;
import uk.co.flax.luwak.MonitorQuery;
import uk.co.flax.luwak.QueryError;
import uk.co.flax.luwak.QueryMatch;
import uk.co.flax.luwak.UpdateException;
import uk.co.flax.luwak.matchers.SimpleMatcher;
import uk.co.flax.luwak.presearcher.FieldFilterPresearcherComponent;
import uk.co.flax.luwak.presearcher.TermFilteredPresearcher;
import uk.co.flax.luwak.queryparsers.LuceneQueryParser;

/**
 * In-Memory service for percolation filters
 */
public class PercolationService extends PercolationServiceBase {

	public static final String FEED_ID = "feed_id";

	private static final Logger LOGGER = LoggerFactory.getLogger(PercolationService.class);

	private static final FieldType NUM_FIELD_TYPE = new FieldType();

	/**
	 * Query and document id format : feed id, then suffix
	 */
	private static final String ID_FORMAT = "%d:%s";
	/**
	 * Filtered feed ids
	 */
	private final HashSet<Integer> filteredFeeds = new HashSet<>();

	/**
	 * Group 1 is the leading number of a query id, which by ID_FORMAT is the feed id: "Error
	 * parsing query 12:3" yields 12.
	 */
	private static final Pattern PARSE_ERROR_PATTERN = Pattern.compile("Error parsing query ([0-9]*):[0-9]*");

	private FeedDAO feedDAO;

	static {
		NUM_FIELD_TYPE.setStored(true);
		NUM_FIELD_TYPE.setOmitNorms(true);
	}


    public void setFeedDAO(FeedDAO feedDAO) {
        this.feedDAO = feedDAO;
    }

    /**
	 * Init filters from database
	 * 
	 * @param feedDAO
	 *            feed DAO
	 * @param aliasTermDAO
	 *            alias term DAO
	 * @param active
	 *            whether the service is active
	 * @throws Exception
	 *             if reading the stopwords file or creating the analyzer fails
	 */
	public PercolationService(FeedDAO feedDAO, AliasTermDAO aliasTermDAO, boolean active) throws Exception {
		super(aliasTermDAO, active);
        LOGGER.info("IN constructor PercolationService active="+active);
        this.feedDAO = feedDAO;
        this.aliasTermDAO = aliasTermDAO;
		boolean withStopWords = false;
		// The stopwords file is read only when active. If it is missing or unreadable, the
		// analyzer falls back to its default list. When inactive, neither the analyzer nor the
		// monitor is built.
		Path stopWordsPath = Paths.get(ApplicationProperties.getInstance().MODULES_CONF, "webtracker", "stopwords.txt");
		if (active) {
            LOGGER.info("IN constructor PercolationService active="+active);
			File stopwordsFile = stopWordsPath.toFile();
			if (stopwordsFile.exists() && stopwordsFile.canRead()) {
				LOGGER.info("Starting percolation service instance with stopwords file {}", stopWordsPath.toString());
				try (FileInputStream fis = new FileInputStream(stopwordsFile)) {
					try (BufferedReader br = new BufferedReader(new InputStreamReader(fis, Charsets.UTF_8))) {
						analyzer = new ICUFoldingAnalyser(br);
						withStopWords = true;
					}
				}
			}

			if (!withStopWords) {
				LOGGER.warn("Stopwords file {} not found", stopWordsPath.toString());
				LOGGER.info("Starting percolation service instance with default stopwords");
				analyzer = new ICUFoldingAnalyser();
			}

			// Create the Monitor
			monitor = new Monitor(new LuceneQueryParser("text", analyzer),
			        new TermFilteredPresearcher(new FieldFilterPresearcherComponent(FEED_ID)));

            LOGGER.info("AFTER SET MONITOR null = "+(monitor==null));

			loadFeedFilters();

		}
	}

	/**
	 * Load feed filters from DAO and re-populate monitor
	 */
	private boolean loadFeedFilters() {
        // Nothing is loaded without a DAO or when inactive, since the monitor exists only when
        // active.
        if (feedDAO==null || !isActive()){
            LOGGER.debug("isActive = " + isActive());
            return false;
        }
		Map<Integer, String> feedFilters = new HashMap<>();
        LOGGER.info("Loading all feed filters");
        LOGGER.info("WITH MONITOR null = "+(monitor==null));
		// Settings without a feed are logged and skipped. Feed ids are map keys, so only one
		// filter per feed is kept: the last one read.
		for (FeedSettings fs : feedDAO.getAllSettingsByKey(FeedSettingsEnum.PROC_PERCOLATE.toString())) {
			final Feed feed = fs.getFeed();
			if (feed == null) {
				LOGGER.warn("NULL FEED for {} {}", fs.getFeedSettingsPK().getFeedId(), fs.getFeedSettingsPK().getSKey());
			} else {
				feedFilters.put(fs.getFeed().getFeedId(), fs.getSValue());
			}
		}

		List<MonitorQuery> feedQueries = new ArrayList<>();
		boolean ok = true;
		boolean loaded = false;
		// Each pass rebuilds the monitor, filteredFeeds and the query list from scratch. On a
		// parse error the offending feed is dropped and the load retried. The loop stops when
		// everything loads, on an IO error, on an error whose text holds no feed id, or when no
		// feeds remain.
		while (ok && !loaded) {
			try {
				monitor.clear();
				filteredFeeds.clear();
				feedQueries.clear();
				feedFilters.entrySet().stream().forEach(entry -> {
					if (addFeedQueries(feedQueries, entry.getKey(), entry.getValue())) {
						filteredFeeds.add(entry.getKey());
					}
				});

				monitor.update(feedQueries);
				LOGGER.info("Loaded {} feed filter queries", feedQueries.size());
				loaded = true;
			} catch (IOException ex) {
				LOGGER.error("Failed to store feed queries", ex);
				ok = false;
			} catch (UpdateException ex) {
				LOGGER.error("Failed to update feed queries", ex);
				for (QueryError e : ex.errors) {
					LOGGER.error("Invalid feed filter : {}", e.toString());
					Matcher m = PARSE_ERROR_PATTERN.matcher(e.toString());
					if (m.find()) {
						int fid = Integer.parseInt(m.group(1));
						LOGGER.error("Ignoring invalid percolation filter for feed {} : {}", fid, feedFilters.get(fid));
						// fid autoboxes to Integer, matching the map's key type.
						feedFilters.remove(fid);
						ok = !feedFilters.isEmpty();
					} else {
						ok = false;
					}
				}
			}
		}
		if (feedFilters.isEmpty()) {
			LOGGER.info("No feed filter queries applied");
		}
		return false;
	}

	/**
	 * Update feed filter on schedule update
	 * 
	 * @param feedId
	 *            Feed id
	 * @throws IOException 
	 *            previous feed filter failed to close
	 * @throws UpdateException 
	 *            Query Parsing failed
	 */
	public void updateFeedFilter(Integer feedId) throws IOException, UpdateException {
		LOGGER.info("Updating percolation filters for feed id {}", feedId);

		// Delete all queries previously added for this feed
		String idPrefix = String.format(ID_FORMAT, feedId, "");
		// The prefix ends with the separator, so feed 12 removes "12:0" and "12:1" but never
		// "123:0".
		List<String> todel = new ArrayList<>();
		for (String id : monitor.getQueryIds()) {
			if (id.startsWith(idPrefix)) {
				todel.add(id);
			}
		}
		if (todel.size() > 0) {
			monitor.deleteById(todel);
			todel.stream().forEach(t -> expandTags.remove(t));
			// The feed stays unfiltered unless the new expression yields at least one query and
			// all of them parse; an empty or null expression leaves it unfiltered.
			filteredFeeds.remove(feedId);
			LOGGER.info("removed {} feed filter queries", todel.size());
		}

		// Add new queries according to feed settings
		List<MonitorQuery> feedQueries = new ArrayList<>();
		String filterExpr = feedDAO.getFeedPercolationFilter(feedId);
		boolean filtered = addFeedQueries(feedQueries, feedId, filterExpr);
		monitor.update(feedQueries);
		if (filtered) {
			filteredFeeds.add(feedId);
		}
		LOGGER.info("Added {} feed filter queries", feedQueries.size());
	}

	/**
	 * Add a filter for a Feed. This method doesn't modify database. Filter
	 * expression is a set of lucene query strings separated with ',', ';', '|'
	 * or a newline.
	 * 
	 * @param feedId
	 *            Feed Id
	 * @param filterExpr
	 *            Filter expression
	 * @throws IOException
	 *             previous query filter failed to close
	 * @throws UpdateException 
	 *            query parsing failed
	 */
	public void addFilter(int feedId, String filterExpr) throws IOException, UpdateException {
		// Add new queries according to feed settings
		List<MonitorQuery> feedQueries = new ArrayList<>();
		boolean filtered = addFeedQueries(feedQueries, feedId, filterExpr);
		monitor.update(feedQueries);
		if (filtered) {
			filteredFeeds.add(feedId);
		}
		LOGGER.info("Added {} feed filter queries", feedQueries.size());
	}

	/**
	 * Build all queries for a given feed
	 * 
	 * @param feedQueries
	 *            Query list to add queries to
	 * @param feedId
	 *            Feed id
	 * @param filterExpr
	 *            Filter expression (see {@link #addFilter(int, String)} for
	 *            syntax description)
	 * @return true if one or more filters were parsed
	 */
	private boolean addFeedQueries(List<MonitorQuery> feedQueries, int feedId, String filterExpr) {
		int count = 0;
		if (StringUtils.isNotEmpty(filterExpr)) {
			LOGGER.debug("Feed filter for feed {} is {}", feedId, filterExpr);
			// The commons-lang3 split drops empty tokens: "a,,b;c" gives three queries, with ids
			// "12:0", "12:1" and "12:2" for feed 12. Numbering restarts at 0 on each call.
			for (String query : Arrays.asList(StringUtils.split(filterExpr, ",;|\n"))) {
				String queryId = String.format(ID_FORMAT, feedId, Integer.toString(count++));
				addQuery(feedQueries, queryId, query, ImmutableMap.of(FEED_ID, Integer.toString(feedId)));
			}
		}
		return (count > 0);
	}

	/**
	 * Simple utility method to create List of InputDocuments from content and uids
	 * 
	 * @param feedId
	 *            Feed id
	 * @param contents
	 *            Map document uid => document content
	 * @return List of InputDocuments ready to get luwak match
	 */
	private List<InputDocument> buildInputDocuments(int feedId, Map<String, String> contents) {
		List<InputDocument> docs = new ArrayList<>();
		for (Map.Entry<String, String> content : contents.entrySet()) {
			// Each document carries FEED_ID so the presearcher pairs it with that feed's queries.
			// The text gets the same fixed suffix as in matches(); keep the two in step.
			InputDocument doc = InputDocument
					.builder(String.format(ID_FORMAT, feedId, content.getKey()))
					.addField(FEED_ID, Integer.toString(feedId), analyzer)
					.addField("text", content.getValue() + " " + "zzzzalwaystherezzzz", analyzer).build();
			LOGGER.info("Added doc {}", String.format(ID_FORMAT, feedId, content.getKey()));
			docs.add(doc);
		}
		return docs;
	}

	/**
	 * Batch luwak matcher
	 * 
	 * @param feedId
	 *            Feed id to post for. Will be automatically added to matching
	 * @param documents
	 *            Map document uid => content
	 * @return Map document uid => matching result
	 * @throws IOException when a reader cannot be closed.
	 */
	public Map<String, Boolean> matchingDocuments(int feedId, Map<String, String> documents) throws IOException {
		// Add feed_id field to involve filter
		List<InputDocument> docs = buildInputDocuments(feedId, documents);
		// get luwak matchers for feed queries
		Matches<QueryMatch> docMatches = monitor.match(DocumentBatch.of(docs), SimpleMatcher.FACTORY);
		LOGGER.debug("Matched batch of {} documents in {} milliseconds with {} queries", docMatches.getBatchSize(),
				docMatches.getSearchTime(), docMatches.getQueriesRun());
		Map<String, Boolean> matchResults = new HashMap<>();
		String idPrefix = String.format(ID_FORMAT, feedId, "");
		for (DocumentMatches<QueryMatch> details : docMatches) {
			if (details.getMatches().size() > 0) {
				//don't add feed prefix on result map
				LOGGER.debug("Document {} is matching", details.getDocId());
				// Strips the feed prefix, so for feed 12 doc id "12:abc" becomes key "abc". The
				// prefix is taken as a regex, which works while it holds only digits, a sign and a
				// colon.
				matchResults.put(details.getDocId().replaceFirst(idPrefix, ""), true);
			}
		}
		// Uids with no match are reported false, so every input uid appears in the result.
		documents.keySet().stream().filter(key -> !matchResults.containsKey(key))
				.forEach(key -> matchResults.put(key, false));
		return matchResults;
	}

	public boolean matches(int feedId, String content) throws IOException {
		// Only one document is matched per call, so a fixed suffix is enough for its id.
		String docId = String.format(ID_FORMAT, feedId, "0");
		Date start = new Date();
		InputDocument doc = InputDocument.builder(docId).addField(FEED_ID, Integer.toString(feedId), analyzer)
				.addField("text", content + " " + "zzzzalwaystherezzzz", analyzer).build();
		Matches<QueryMatch> docMatches = monitor.match(doc, SimpleMatcher.FACTORY);
		Date end = new Date();
		int matchCount = docMatches.getMatchCount(docId);
		LOGGER.debug("Matched {} document for feed {} in {} milliseconds with {} queries => matchcount = {}",
				docMatches.getBatchSize(), feedId, docMatches.getSearchTime(), docMatches.getQueriesRun(), matchCount);
		return (matchCount > 0);
	}

	/**
	 * @param feedId
	 *            Feed Id
	 * @return true is a filter exists for this feed
	 */
	public boolean isFilteredFeed(int feedId) {
		return filteredFeeds.contains(feedId);
	}

	public boolean refreshIfNeeded(PercolationService service, ReadOnlyExchangeWrapper exchange)
			throws MediaCentricException {

		// The plain header wins, and the prefix-cleaned key is only a fallback. An absent or false
		// value means no refresh.
		Boolean needRefresh = exchange.getIn().getHeader("mc_tech_refresh", Boolean.class);
		if (needRefresh == null) {
			needRefresh = exchange.getIn().getHeader(CamelUtils.cleanKeyPrefix("mc_tech_refresh", true,true), Boolean.class);
		}

		// With a feed id, only that feed is reloaded. Without one, synonyms and all feed filters
		// are reloaded. Either way, true tells the caller to stop processing this message.
		if (needRefresh != null && needRefresh) {
			Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
			if (feedId != null) {
				LOGGER.info("Refresh request for feed {}", feedId);
				try {
					updateFeedFilter(feedId);
				} catch (IOException ex) {
					throw new MediaCentricException("Failed to update percolation filter for feed " + feedId.toString(), ex);
				} catch (UpdateException ex) {
					StringBuilder sb = new StringBuilder("Invalid filter for feed ").append(feedId.toString()).append(": ");
					ex.errors.stream().forEach(e -> sb.append(e.toString()));
					throw new MediaCentricException(sb.toString());
				}
			} else {
				LOGGER.info("Refresh request for aliases");
				loadSynonymsFromSolr(null);			
                loadFeedFilters();
			}
			return true;
		}
		return false;
	}
}
