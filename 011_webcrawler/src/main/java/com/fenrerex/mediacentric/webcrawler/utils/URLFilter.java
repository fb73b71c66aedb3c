package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.HttpUtils;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.proxy.request.HeaderRequest;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.mongodb.DBObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class URLFilter extends NotificationProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(URLFilter.class);

	private final DomainBlacklist blacklist;


	private long contentCheckMinInterval = 12000;


	private final DateFormat SDF = new SimpleDateFormat("yyyyMMdd");

	private final String defaultCheckDuplicateMode;

	private Float similarityThreshold;

	// Permet de spécifier à l'Exchange comment la vérification de duplication se fera
	// - URL : On check si l'url existe en base
	// - TEXT : On check le contenu textuel de la page
	// Par défaut est à URL
	// Sera mis à jour à chaque appel d'Exchange
	private String checkDuplicateMode = "url";


	private final String childrenCheckDuplicateMode;

	private int url_counter = 0;

	private static int global_counter = 0;

	private FeedDAO feedDAO;

	// system setting first, then application property
	private String getProperty(DataManager manager, String key, String defval) {
		String val = "";

		if (manager != null) {
			val = manager.getSystemSetting(key);
		}

		if(StringUtils.isEmpty(val))
			val = ApplicationProperties.getInstance().getProperty(key, defval);

		return val;
	}


	private static synchronized int next_counter() {
		if (global_counter == 5000) global_counter = 0;
		global_counter++;
		return global_counter;
	}

	private String getCounter() {
		return String.format(" ##%d   ", url_counter);
	}

	public URLFilter(DataManager manager, DomainBlacklist blacklist) {
		this.blacklist = blacklist;

		try {
			this.similarityThreshold = Float.parseFloat(getProperty(
					manager,"deduplicate.fuzzy.threshold", "0.7"));
		} catch (NumberFormatException ex) {

			LOGGER.warn("Property deduplicate.fuzzy.threshold NOT FOUND or UNPARSABLE in app.properties : "
					+ ex.getMessage());
		} finally {
			if (this.similarityThreshold == null) {
				this.similarityThreshold = 0.7f;
			}
		}

		try {
			this.contentCheckMinInterval = Long.parseLong(getProperty(
					manager,"deduplicate.content.minInterval", "120000"));
		} catch (NumberFormatException ex) {
			LOGGER.warn("Property deduplicate.content.minInterval NOT FOUND or UNPARSABLE in app.properties : "
					+ ex.getMessage());
		}

		defaultCheckDuplicateMode = getProperty(manager,"webpage.deduplicate", "text");

		childrenCheckDuplicateMode = getProperty(manager,"children.deduplicate", "fuzzy");
	}

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		// Prepare message (deduplication is performed later)
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) {
		String url = exchange.getIn().getHeader("mc_doc_link", String.class);
		String uid = exchange.getIn().getHeader("mc_doc_uid", String.class);

		String fatherUid = exchange.getIn().getHeader("mc_doc_father_uid", String.class);
		Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);
		String pubUniqueId = exchange.getIn().getHeader("mc_doc_publication_unique_id", String.class);


		boolean deduplicated = false;

		if (StringUtils.isBlank(url)) {
			// Mark as invalid
			abortProcessing(answer);
			return;
		}

		setUserId(exchange.getIn().getHeader("mc_tech_user_id", String.class));
		boolean needFatherUpdate = fatherUid != null;

		url_counter = next_counter();
		answer.setHeader("mc_tech_counter", url_counter);
		LOGGER.info(getCounter() + "Processing url = {} ", url);

		// Check if local file
		if (url.startsWith("file://")) {

			final File cachedLocalFile = new File(url.replaceFirst("file://", ""));

			// Prevent error when the file doesn't exists
			LOGGER.debug(getCounter() + "Check that file {} exists", cachedLocalFile);
			if (!cachedLocalFile.canRead()) {
				LOGGER.debug(getCounter() + "File not found or not readable {}", cachedLocalFile);
				pushNotifierError("File not found", "File not found or not readable : " + cachedLocalFile, uid);
				// Mark as invalid
				abortProcessing(answer);
				return;
			}

			try {
				String contentType = FileUtils.getContentType(cachedLocalFile.getPath());
				answer.setHeader("mc_doc_content_type", contentType);
				answer.setHeader("mc_doc_media_type", MCUtils.getMediaTypeFromContentType(cachedLocalFile.getName(), contentType));
			} catch (IOException ex) {
				LOGGER.error("Failed to determine content-type for {} : {}", cachedLocalFile, ex.getMessage());
				// Mark as invalid
				abortProcessing(answer);
				return;
			}

			// Add file cached local path to the message
			answer.setHeader("mc_tech_media_cached_local_path", cachedLocalFile.toString());
			// Mark as valid
			answer.setHeader("mc_doc_valid", true);

		} else {

			// normalize url
			url = URLUtils.normalizeUrl(url);
			answer.setHeader("mc_doc_link", url);

			HttpProxy httpProxy = getProxy(exchange.getIn().getHeaders(), answer, url);

			// if the redirection for this url has not been computed,
			// do it here

			boolean isFinalUrl = exchange.getIn().getHeader("mc_tech_final_url", false, Boolean.class);
			if (!isFinalUrl && URLUtils.canSolve(url)) {
				String realUrl = URLUtils.normalizeUrl(HttpUtils.getRedirection(url, httpProxy));
				if (realUrl == null) {
					LOGGER.debug("Skipping invalid redirected url : {}", url);
					abortProcessing(answer);
					return;
				} else if (!realUrl.equals(url)) {
					LOGGER.debug(getCounter() + "found redirection for " + url + " -> " + realUrl);
					url = realUrl;
					answer.setHeader("mc_tech_final_url", true);
					answer.setHeader("mc_doc_link", url);
					// Proxy can change if url changed
					getProxy(exchange.getIn().getHeaders(), answer, url);
				}
			}

			// mc_tech_abort_processing may have been set by getProxy
			if (answer.getHeader("mc_tech_abort_processing", false, Boolean.class)) {
				abortProcessing(answer);
				return;
			}

			LOGGER.debug(getCounter() + " Check if url {} is blacklisted", url);

			// Check against the blacklist
			if (blacklist.matches(url)) {
				if (StringUtils.isNotEmpty(getUserId())) {
					pushNotifierError("Url is blacklisted", "url " + url + " matches blacklisted domains and will not be processed", uid);
				}
				abortProcessing(answer);
				return;
			}
		}

		checkDuplicateMode = exchange.getIn().getHeader("mc_tech_check_duplicates",
				fatherUid == null ? defaultCheckDuplicateMode : childrenCheckDuplicateMode, String.class);

		String mediaType = answer.getHeader("mc_doc_media_type", "", String.class);
		LOGGER.debug(getCounter() + "Before analyzeUrl  url = " + url + " mediaType = " + mediaType);
		boolean needContentCheck;
		if (exchange.getIn().getHeaders().containsKey("mc_tech_need_content_check")
				) {
			needContentCheck = exchange.getIn().getHeader("mc_tech_need_content_check", Boolean.class);
		} else {
			if (url.startsWith("file://")) {
				needContentCheck = false;
			} else {
				needContentCheck = MCUtils.analyzeUrl(url, answer) && !"url".equals(checkDuplicateMode);
			}
		}


		// analyzeUrl may have updated the headers
		mediaType = answer.getHeader("mc_doc_media_type", "text", String.class);
		String broadcasterCategory = answer.getHeader("mc_doc_broadcaster_category", "Website", String.class);
		LOGGER.debug(getCounter() + "After analyzeUrl  url = " + url + "category = " + broadcasterCategory + " checkDuplicateMode = " + checkDuplicateMode +
				" mediaType = " + mediaType + " needContentCheck = " + needContentCheck);

		// Generate publication unique ID (which is stored in header "mc_doc_publication_unique_id")
		String pubId = exchange.getIn().getHeader("mc_doc_publication_unique_id", MCUtils.getWebSitePublicationID(url, null), String.class);

		MongoDBObject existingDoc;

		// Check if not checking for duplicate
		if (!needContentCheck) {

			existingDoc = checkMediaUniqueness(url, pubId);
			deduplicated = true;


		} else {
			// look for a recently processed document  with the same codes
			existingDoc = findDocument(url, pubId, broadcasterCategory);

			if (existingDoc != null) {
				Date docDate = existingDoc.getObjectId("_id").getDate();
				Date now = new Date();
				long timediff = now.getTime() - docDate.getTime();

				if (timediff < contentCheckMinInterval && StringUtils.equals(url, existingDoc.getString("mc_doc_link"))) {
					// this should happen only on news sites (no link deduplication)
					// unless extremely luckily an url as same as the one we are looking for
					// in the db with an equivalent pubUId

					LOGGER.debug(getCounter() + " Found recent mongo doc with uid {} for url {} , skipping it",
							existingDoc.getId(),url);

					if (fatherUid != null && !StringUtils.equals(fatherUid, (String) existingDoc.get("mc_doc_father_uid"))) {
						updateFather(fatherUid, existingDoc.getId(), exchange.getContext());
					}

					abortProcessing(answer);
					return;
				}
				LOGGER.debug(getCounter() + " Found existing mongo doc with uid {} for url {}  needContentCheck {}",
						 existingDoc.getId(), url, needContentCheck);
				answer.setHeader("mc_tech_existing_id", existingDoc.getId());
				uid = existingDoc.getId();
			} else {
				LOGGER.debug(getCounter() + "Brand new doc for url {} ",
						 url);
			}
			answer.setHeader("mc_tech_need_content_check", needContentCheck);
		}


		// Check we have found an existing doc
		// and this doc is maybe not Media deduplicated.
		if (existingDoc != null && !needContentCheck) {

			// First check if it's a perfect media resource dupe
			if (existingDoc.getBoolean(CamelUtils.cleanKeyPrefix("mc_doc_valid", true, false), false)) {
				final String msg = String.format("Document uid %s already exists for url %s", existingDoc.getId(), url);
				LOGGER.info(getCounter() + msg);

				// Notify only if userId is set
				String userId = exchange.getIn().getHeader("mc_tech_user_id", "", String.class);
				if (!userId.isEmpty()) {
					setUserId(userId);
					pushNotifierError("Document already exists", msg, uid);
					setUserId("");
				}

				// Keep going only if a proc request is passed
				String procRequest = exchange.getIn().getHeader("mc_tech_proc_request", "", String.class);
				LOGGER.debug(getCounter() + " proc request = {}\u00a0for url {}","" + procRequest, url);
				if (procRequest.isEmpty()) {
					abortProcessing(answer);
					return;
				}
			} else {
				// bogus doc without right relation with feed id, delete it
				// and let the system recreate it
				Integer existingFeedId = (Integer)existingDoc.get("mc_doc_feed_id");
				if (existingFeedId == null || !existingFeedId.equals(feedId)) {
					LOGGER.warn("missing feed id info for existing doc {} link {} => delete mongo doc and let the system recreate it",
							existingDoc.getId(), url);
					MongoTools.deleteDocById(existingDoc.getId());
					existingDoc = null;
				} else {
					// this is the parent doc but we need to know its uid to schedule the treatment of its children
					// thus we set the uid, we set its feed and we push the feed in the headers as it was created.

					Feed feed = feedDAO.find(feedId);
					if (feed == null) {
						LOGGER.error("No feed with id {}, giving up for url {}", feedId, url);
						abortProcessing(answer);
						return;
					}
					uid = existingDoc.getId();
					LOGGER.debug(getCounter() + "Pushing feed headers of feed {} for uid {} link {}",
							 feedId, uid, url );
					CamelFeedsUtils.getInstance().pushFeedInHeaders(answer, feed);
					// Override feed uid with the document found
					answer.setHeader("mc_doc_uid", uid);
					if (existingDoc.containsField("mc_doc_publication_id")) {
						answer.setHeader("mc_doc_publication_id", existingDoc.get("mc_doc_publication_id"));
					}
					if (existingDoc.containsField("mc_doc_publication_unique_id")) {
						answer.setHeader("mc_doc_publication_unique_id", existingDoc.get("mc_doc_publication_unique_id"));
					}
				}
			}
		}
		// here existingDoc is null if it has been deleted by the code above
		// or if no document satisfies the required conditions.
		if (existingDoc == null) {
			if (pubId == null)
				pubId = "";
			if (pubUniqueId == null)
				if (!pubId.contains("_") && needContentCheck) {
					pubUniqueId = MCUtils.getWebSitePublicationID(url, new Date());
				} else {
					pubUniqueId = pubId;
				}
			if (pubId.contains("_")) {
				pubId = exchange.getIn().getHeader("mc_doc_publication_id", pubId.substring(pubId.indexOf("_") + 1), String.class);
			}

			uid = exchange.getIn().getHeader("mc_doc_uid", String.class);  // normally will be null
			if (uid == null) {
				// Create object id only if not exist!
				// uid is generated by backend when body is send to mongo
				MongoDBObject mongoDoc = new MongoDBObject("mc_doc_link", url);
				mongoDoc.put("mc_doc_feed_id", exchange.getIn().getHeader("mc_doc_feed_id", Integer.class));
				mongoDoc.put("mc_doc_publication_id", pubId);
				mongoDoc.put("mc_doc_broadcaster_category", broadcasterCategory);
				mongoDoc.put("mc_doc_publication_unique_id", pubUniqueId);
				if (fatherUid != null) mongoDoc.put("mc_doc_father_uid", fatherUid);

				// Save to mongo
				uid = MongoTools.insert(mongoDoc);
				LOGGER.info(getCounter() + "Document uid {} inserted for url {} with pubUId {}", uid, url, pubUniqueId);
				// Add document headers
				answer.getHeaders().putAll(mongoDoc.getMap("mc_doc_"));
				answer.setHeader("mc_doc_uid", uid);
			}


			// Update relevant parameters in answer
			answer.setHeader("mc_doc_directory_local_path", getDefaultDirectoryPath(exchange, answer, uid));
			answer.setHeader("mc_doc_media_type", mediaType);

			//Add Content Provider
			String contentProvider = URLUtils.getHost(URLUtils.basicPushPrtcl(url));
			CamelUtils.safeSetHeader(answer, "mc_doc_content_provider", contentProvider);


			CamelUtils.safeSetHeader(answer, "mc_doc_broadcaster_category", broadcasterCategory);

			// Add collected date
			answer.setHeader("mc_doc_collected_date", DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
		}


		if (needFatherUpdate && !needContentCheck) {
			// We can update the children_uids without waiting for the rest of the treatment
			// If the relation is new we are sure to keep track of this relation if the document knew its father since the beginning
			String childUid = uid;
			if (existingDoc != null) {
				String currentFather = (String) existingDoc.get("mc_doc_father_uid");
				needFatherUpdate = currentFather == null || !currentFather.equals(fatherUid);
				childUid = existingDoc.getId();
			}
			LOGGER.debug(getCounter() + "NeedFatherUpdate {} fatherUid {} for uid {} ",
					 needFatherUpdate, fatherUid, childUid);
			if (needFatherUpdate && childUid != null) {
				updateFather(fatherUid, childUid, exchange.getContext());
			} else {
				LOGGER.debug(getCounter() + "No need to update fatheruid " + fatherUid);
			}
		}

		// set headers for the next steps
		answer.setHeader("mc_tech_deduplicated", deduplicated);


		// Set back process user id to empty, preventing unwanted notifications
		setUserId("");
	}

	private void abortProcessing(AnswerMessageWrapper answer) {
		answer.setHeader("mc_tech_abort_processing", true);
		// remove the document from mongo
		String uid = answer.getHeader("mc_doc_uid", String.class);
		if (StringUtils.isNotEmpty(uid)) {
			MongoTools.deleteDocById(uid);
			LOGGER.debug(getCounter() + "AbortProcessing : document uid {} deleted ",  uid );
		}
	}


	private HttpProxy getProxy(Map<String, Object> inHeaders, AnswerMessageWrapper answer, String url) {
		// check if it's a darknet url
		boolean isDarknet = isDarknetUrl(url);
		LOGGER.debug(getCounter() + "Is darknet URL {} ->  {} ", url, isDarknet);
		// gets the proxy for url/headers
		final HttpProxy httpProxy;
		if (isDarknet) {
			// Not permitted to get user defined proxy for darknet queries !
			httpProxy = ProxyProvider.getInstance().getProxyForUrl(url);
		} else {
			httpProxy = ProxyProvider.getInstance().getProxyByQuery(HeaderRequest.create(inHeaders, true));
		}

		if (isDarknet && (httpProxy == null || StringUtils.isEmpty(httpProxy.getProxyChainPrefixed()))) {
			LOGGER.info(getCounter() + "Darknet url {} will be skipped", url);
			pushNotifierError("Cannot process darknet URL", "No proxy defined for darknet and darktracker service not enabled, URL " + url + " will not be processed");
			answer.setHeader("mc_tech_abort_processing", true);
		} else if (httpProxy != null) {
			LOGGER.debug(getCounter() + "Will use proxy {} for url {}", httpProxy.getProxyChainPrefixed(), url);
			CamelUtils.storeHttpProxy(answer, httpProxy);
		}

		return httpProxy;
	}

	boolean isDarknetUrl(String url) {
		String domain = URLUtils.getHost(url);
		String marks[] = {".onion", ".i2p"};

		return StringUtils.endsWithAny(domain, marks);
	}

	private MongoDBObject checkMediaUniqueness(String url, String pubId) {

		LOGGER.debug(getCounter() + "checkMediaUniqueness url = " + url + " pubId = " + pubId);

		MongoDBObject mongoDoc =
				MongoDBObject.getFrom(
						MediacentricDaoFactory.getDocumentDao()
								.findDocumentObjectByPublicationUID(pubId));
		if (mongoDoc != null)
			LOGGER.trace(getCounter() + "Found mongo doc = " + mongoDoc.toString());
		return mongoDoc;
	}


	public static MongoDBObject findDocument(String url, String pubId, String broadcasterCategory) {

		DBObject searchByPubId = new MongoDBObject("mc_doc_publication_id", pubId);
		searchByPubId.put("mc_doc_broadcaster_category", broadcasterCategory);

		LOGGER.debug("checkRecentUrl  for url {}  pubid = {}  categ = {}",url,pubId, broadcasterCategory);
		Map<String,Object> objMap = MediacentricDaoFactory.getDocumentDao().findMostRecentDocument(searchByPubId);
		if (objMap != null)
			return new MongoDBObject(objMap);
		else
			return null;

	}

	String getDefaultDirectoryPath(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, String uid) {
		String parentDir = exchange.getIn().getHeader("mc_doc_directory_local_path", "", String.class);
		if (parentDir.isEmpty()) {
			parentDir = answer.getHeader("mc_tech_feed_root_dir", "", String.class);
			if (parentDir.isEmpty()) {
				// root dir has not yet been generated
				DateTime now = new DateTime();
				parentDir = Paths.get(ApplicationProperties.getInstance().LOCAL_STORAGE, "lostAndFound",
						Integer.toString(now.getYear()), SDF.format(now.toDate())).toString();
			}
		}

		return PathUtils.getNormalizedPath(Paths.get(parentDir, uid).toString());
	}

	public void setFeedDAO(FeedDAO feedDAO) {
		this.feedDAO = feedDAO;
	}


	private void updateFather(String fatherUid, String childUid, CamelContext context) {
		// OK just update the parent uid
		Exchange newExchange = new DefaultExchange(context);

		newExchange.setPattern(ExchangePattern.InOnly);

		newExchange.getIn().setHeader("mc_doc_father_uid", fatherUid);
		newExchange.getIn().setHeader("mc_doc_uid", childUid);
		LOGGER.debug(getCounter() + "Send to core_children_uids_update father {} child {}", fatherUid, childUid);
		mProducer.asyncSend(CamelUtils.prepareEndpoint(false, "core_children_uids_update"), newExchange);
	}
}
