/*
 * Turns one paste link into a document: it sets feed headers, downloads and parses the paste page,
 * and fills the answer with metadata and content headers. Feed headers come from the "Pastebin
 * Archives" feed looked up once at construction when pastebin.crawl is true; otherwise from the
 * feed named by the mc_doc_feed_id header, or else from fixed defaults. process calls
 * dlPastebinPage, and a blank uid from it marks the message with mc_tech_abort_processing. The
 * fields defaultFeed, ageLimitMillis and maxElapsed are fixed at construction and shared by every
 * message.
 */
package com.fenrerex.mediacentric.webcrawler.pastebin;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Country;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.mapper.CountryMapper;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.Date;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.camel.Exchange;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.NameValuePair;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process a web crawl crawling pastebin. 
 */
public class PastebinExtractor extends AbstractMediacentricProcessor {

	private final static Logger LOGGER = LoggerFactory.getLogger(PastebinExtractor.class);

	private final CountryISOCodeFactory countryISOCodeFactory;
	private boolean isPastebinClientEnabled = false;
	private final long ageLimitMillis;
	/**
	 * Read as milliseconds, so the default 600000 is ten minutes; a non-numeric property throws
	 * NumberFormatException when the object is built.
	 */
	private final long crawlPeriod = Long.parseLong(ApplicationProperties.getInstance().getProperty("pastebin.period", "600000")); // 10 min = 600000 ms default
	private final static String SYNTAX_NONE = "None";
	private Feed defaultFeed = null;
	
	/**
	 * Upper bound of the random pause in process: with the default period, 600000 / 150 gives 4000
	 * ms.
	 */
	private final long maxElapsed = crawlPeriod / 150;
	
	private final static CountryMapper COUNTRY_MAPPER = new CountryMapper();
	
	public PastebinExtractor(CountryISOCodeFactory countryISOCodeFactory) {
		// An age limit of "0" makes ageLimitMillis zero, which turns off the too-old check in
		// dlPastebinPage.
		this(countryISOCodeFactory, "0");
	}

	public PastebinExtractor(CountryISOCodeFactory countryISOCodeFactory, String ageLimitDays) {
		// Days are converted to milliseconds in long arithmetic: "7" gives 7 * 24 * 3600 * 1000 =
		// 604800000.
		ageLimitMillis = Long.parseLong(ageLimitDays) * 24 * 3600 * 1000;
		this.countryISOCodeFactory = countryISOCodeFactory;
		
		// the default feed is only looked up when the pastebin crawl is enabled
		defaultFeed = null;
		// The assignment inside the condition stores the flag and tests it at once; when false,
		// defaultFeed stays null and process resolves the feed per message.
		if (isPastebinClientEnabled = Boolean.parseBoolean(ApplicationProperties.getInstance().getProperty("pastebin.crawl", "false"))) {
			EntityManager em = CamelFeedsUtils.getInstance().getDataManager().getPersistenceManager().getNewEntityManager();
			try {
				TypedQuery<Feed> query = em.createQuery("SELECT f FROM Feed f WHERE f.name='Pastebin Archives'", Feed.class);
				LOGGER.debug("Get default feed : " + query.toString());
				// When several feeds share the name, the first row of the result is used.
				if (!query.getResultList().isEmpty()) {
					defaultFeed = query.getResultList().get(0);
				} else {
					LOGGER.warn("NO DEFAULT FEED FOUND !!");
				}
			} catch (Exception e) {
				LOGGER.error("Failed to retrieve default feed for Pastebin", e);
			} finally {
				// The entity manager is closed even when the query throws, since the lookup runs
				// only once here.
				if (em != null)
					em.close();
			}
		}
	}

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true,true,true,true);
	}

	/**
	 * Set the feed headers of a paste, download its page and extract its
	 * metadata and content, then pause for a random time.
	 */
	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		// A missing link header becomes the empty string rather than null.
		String link = exchange.getIn().getHeader("mc_doc_link", "", String.class);
		String pasteId = URLUtils.getIdFromUrl(link);

		// feed headers
		if (defaultFeed != null) {
			CamelFeedsUtils.getInstance().pushFeedInHeaders(answer, defaultFeed);
		} else { // if no default feed found we get it from the feed id header
			// Falls back to -1 when the header is absent; if getFeed finds no feed for that id,
			// pushDefaultHeaders is used instead.
			Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.valueOf(-1), Integer.class);
			Feed feed = CamelFeedsUtils.getInstance().getDataManager().getFeed(feedId);
			if (feed != null) { 
				CamelFeedsUtils.getInstance().pushFeedInHeaders(answer, feed);
			} else {
				LOGGER.warn("No feed with id {} found for url {}", feedId, link);
				pushDefaultHeaders(answer);
			}
		}
		MCUtils.analyzeUrl(link, answer);
		answer.setHeader("mc_doc_content_type", "text/html");

		Date now = new Date();
		
		String parentDir = answer.getHeader("mc_tech_feed_root_dir", String.class);
		answer.setHeader("mc_doc_directory_local_path", Paths.get(parentDir, pasteId).toString());
		answer.setHeader("mc_doc_publication_id", pasteId); // the paste id from pastebin
		// An incoming unique id is kept here, but dlPastebinPage sets this header again from the
		// link after a successful download.
		if (StringUtils.isEmpty(exchange.getIn().getHeader("mc_doc_publication_unique_id", String.class) )) {
			answer.setHeader("mc_doc_publication_unique_id", MCUtils.getWebSitePublicationID(link));
		}
		if (answer.getHeader("mc_doc_directory_local_path", String.class) == null) {
			answer.setHeader("mc_doc_directory_local_path", Paths.get(parentDir, pasteId).toString());
		}
		
		// A null or blank uid means the download failed or the paste was skipped as too old, so
		// the rest of the route is told to abort.
		String uid = dlPastebinPage(exchange, answer, link, now);
		if (StringUtils.isNotBlank(uid)) 
			answer.setHeader("mc_doc_media_view_path", String.format(PastebinProcessor.MEDIAVIEW_PATH_FMT, uid));
		else 
			answer.setHeader("mc_tech_abort_processing", true);
		
		Date t2 = new Date();
		long elapsed = t2.getTime() - now.getTime();
		// The pause target is uniform in [0, maxElapsed).
		long random = (long)(Math.random() * maxElapsed);
		
		// Only the part not already spent is slept: with random 3000 ms and elapsed 1200 ms the
		// thread sleeps 1800 ms; if elapsed is 3000 ms or more there is no pause.
		if (elapsed < random) { // limit max elapsed time to 1/150 of period between crawls
			LOGGER.debug("Pause consumer for " + (random - elapsed) + " millis");
			Thread.sleep(random - elapsed);
		}
	}


    private void pushDefaultHeaders(AnswerMessageWrapper answer) {
        answer.setHeader("mc_doc_device", "Web");
        // The fallback country is always the one returned for the trigram "USA", converted through
        // CountryMapper to read its ISO3 code.
        final Country countryIsoCodeByTrigramm = COUNTRY_MAPPER.pojoToModel(countryISOCodeFactory.getCountryIsoCodeByTrigramm("USA"));
        answer.setHeader("mc_tech_broadcaster_country_code", countryIsoCodeByTrigramm.getIso3Code());
        answer.setHeader("mc_doc_feed_name", "Pastebin Archives");
        answer.setHeader("mc_tech_feed_root_dir", CamelFeedsUtils.getInstance().getPastebinDefaultDir(null));
    }

	/*
	 * pastebin page data grabber
	 */
	public String dlPastebinPage(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, String link, Date now) {
		// The age check below applies only to messages flagged as metasearch; it defaults to
		// false.
		boolean isSearch = exchange.getIn().getHeader("mc_tech_metasearch", false, Boolean.class);
		String uid = exchange.getIn().getHeader("mc_doc_uid", String.class);
		String pubUId = MCUtils.getWebSitePublicationID(link);
		String pubId = URLUtils.getIdFromUrl(link); // the paste id (the unique id, an MD5, has no "_" part)

		HttpProxy httpProxy = ProxyProvider.getInstance().getProxyForUrl(link);
		LOGGER.debug("USE PROXY " + httpProxy.getProxyChain());

		DownloadUtils.ContentWithCharset htmlContent;
		try {
			htmlContent = DownloadUtils.simpleDownload(link, httpProxy, new NameValuePair[0]);
		} catch (IOException|MediaCentricException ex)  {
			LOGGER.error("Failed to get url " + link + " :  " + ex.getMessage(), ex);
			htmlContent = null;
		}
		// Returning before any header is set leaves the answer without page metadata; process then
		// sets the abort header.
		if (htmlContent == null) // download failed
			return null;
		answer.setHeader("mc_doc_publication_id", pubId);
		answer.setHeader("mc_doc_publication_unique_id", pubUId);
		answer.setHeader("mc_doc_content_type", "text/html");
		answer.setHeader("mc_doc_media_type", "text");

		Document document = Jsoup.parse(htmlContent.content);
		// title
		String title = document.body().select("div.paste_box_line1").text();
		if (StringUtils.isNotEmpty(title)) {
			answer.setHeader("mc_doc_title", title.trim());
		}
		
		// keep account, publication date, views
		Elements elems = document.body().select("div.paste_box_line2");
		if (!elems.isEmpty()) {
			Element element = elems.get(0);			
			// The first link whose href contains /u/ is read as the author; "a guest", in any
			// case, sets no account or profile link.
			elems = element.select("a[href*=/u/]");
			// user account
			if (!elems.isEmpty()) {
				String account = elems.get(0).text().trim();
				if (!StringUtils.equalsIgnoreCase(account, "a guest")) {
					answer.setHeader("mc_doc_user_account", account);
					answer.setHeader("mc_doc_profile_link", "http://pastebin.com/u/"+account);
				}
			}
			// publication date
			elems = element.select("span[title]");
			if (!elems.isEmpty()) {
				String publicationDate = elems.get(0).attr("title");
				try {
					Date pubdate = DateHelper.pastebinToDate(publicationDate);
					// With a 7-day limit, a paste published 10 days before now is skipped and,
					// when a uid came in, its stored document is deleted; null makes process
					// abort.
					if (ageLimitMillis != 0 && isSearch && now.getTime() - pubdate.getTime() > ageLimitMillis) { // cancel. too old
						if (uid != null) { // delete existing paste
							MongoTools.deleteDocById(uid);
							LOGGER.debug("DELETED UID ="+uid);
						}
						LOGGER.debug("Skipping doc for url="+link+" pubdate="+DateHelper.getSolrDateFormat(pubdate));	 
						return null;
					} else {
						answer.setHeader("mc_doc_publication_date", DateHelper.getSolrDateFormat(pubdate));
					}
				} catch (ParseException ex) {
					LOGGER.warn("Failed to parse the publication date of pastebin post '"+link+"'. Date is '" + publicationDate+ "'", ex);
				}
				
			}
			// view count & expire
			List<TextNode> textNodes = element.textNodes();
			int i = 0;
			boolean okCount = false;
			for (TextNode t : textNodes) {
				String val = t.text().trim();
				i++;
				// After the fourth node, the first non-empty all-digit text is the view count and
				// each later non-empty text overwrites the expiry, so the last one wins: texts "",
				// "123", "Never" give count 123 and expiry "Never".
				if (i > 4 && !val.isEmpty()) {
					if (!okCount && val.matches("[0-9]+")) {
						LOGGER.debug(".. found view count = {}", val);
						answer.setHeader("mc_doc_meta_view_count", val.replace(".",""));
						okCount = true;
					} else if (okCount) {
						LOGGER.debug(".. found expire = {}", val);
						answer.setHeader("mc_doc_meta_expires", val.replace(".",""));
					}
				}
			}
			
		}

		// syntax
		String syntax = SYNTAX_NONE;
		// The syntax name is read from the second span of the code buttons; fewer than two spans,
		// or an empty link text, leaves "None".
		elems = document.body().select("div#code_buttons").select("span");
		if (elems.size() >= 2) { // use typed language
			syntax = elems.get(1).select("a.buttonsm").text();
			if (StringUtils.isEmpty(syntax))
				syntax = SYNTAX_NONE;
		}		
		answer.setHeader("mc_doc_meta_syntax", syntax);

		// content
		String rawText = document.body().select("textarea#paste_code").text();
		// The content is trimmed and passed on as a stream encoded as UTF-8, not as a string.
		InputStream is = IOUtils.toInputStream(rawText.trim(), "UTF-8");
		// The body is sent as a stream, so it can be read only once downstream.
		answer.setHeader("mc_doc_content", is);

		// A uid is derived only when the message arrived without one; an existing uid is reused as
		// is.
		if (StringUtils.isEmpty(uid)) {
			MongoDBObject mongoDoc = new MongoDBObject("mc_doc_link", link);
			if (exchange.getIn().getHeader("mc_doc_feed_id") == null) {
				if (defaultFeed != null) {
					CamelFeedsUtils.getInstance().pushFeedInHeaders(answer, defaultFeed);
					mongoDoc.put("mc_doc_feed_id", defaultFeed.getFeedId());	
				} else {
					answer.setHeader("mc_doc_feed_name", "Pastebin Archives");
				}
			}
			
			// These ids are read from the incoming message headers, not from the answer headers
			// set above.
			mongoDoc.put("mc_doc_publication_id", exchange.getIn().getHeader("mc_doc_publication_id"));
			mongoDoc.put("mc_doc_publication_unique_id", exchange.getIn().getHeader("mc_doc_publication_unique_id"));

			// The id is computed by MongoTools from the link, optional feed id and publication ids
			// gathered in mongoDoc.
			uid = MongoTools.getMongoID(mongoDoc);
			answer.setHeader("mc_doc_uid", uid);
		}

		// add thumbnail uri (shared for all pastebin)
		answer.setHeader("mc_doc_image_path", PastebinProcessor.DEFAULT_THUMBNAIL); 

		// Built with the same format process uses, so both headers point to the same view path for
		// this uid.
		answer.setHeader("mc_doc_media_view_path", String.format(PastebinProcessor.MEDIAVIEW_PATH_FMT, uid));
		
		// Set only on this success path; every early return leaves the header unset.
		answer.setHeader("mc_doc_valid", true);

		return uid;
	}
}
