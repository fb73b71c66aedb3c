package com.fenrerex.mediacentric.webcrawler.pastebin;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Crawl pastebin to get link of intersting pastes
 *
 */
@Deprecated
public class PastebinCrawler extends NotificationProcessor {

	private final static Logger LOGGER = LoggerFactory
			.getLogger(PastebinCrawler.class);

	private final static String PASTEBIN_HOST = ApplicationProperties.getInstance().getProperty("pastebin.url", "http://pastebin.com/");
	private final static String PASTEBIN_ARCHIVE_URL = PASTEBIN_HOST+"archive";

	/**
	 * How to get pastebin "recent paste" page :
	 * http://pastebin.com/archive
	 * Get path, title, age and syntax of each paste listed in the archive table.
	 */
	public final static Pattern SEEK_PASTE = Pattern.compile("<td><img src=\"/i/t\\.gif\"  class=\"i_p0\" alt=\"\" border=\"0\" /><a href=\"/([^\"]*)\">([^<]*)</a></td>\\s*<td>(\\d+) (sec|secs|min|mins|hour|hours|day|days) ago</td>\\s*<td align=\"right\"><a href=\"/archive/([^\"]*)");

	/**
	 * Get the HTTP response code
	 * 
	 "HTTP/1.1 200 OK",
    "HTTP/1.0 200 OK"
	 */
	public final static Pattern HTTP_STATUS_PATTERN = Pattern.compile(".*HTTP/[0-9.]* ([0-9]*) (.*)");

	private boolean isBlacklisted = false;
	
	/**
	 * Construct the PastebinCrawler
	 */
	public PastebinCrawler() {
		// A copy failure is logged, not thrown, so the crawler is still constructed without the
		// resources.
		try {
			FileUtils.copyDirectory(new File(ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY+ApplicationProperties.getInstance().REPOSITORY+"templates/pastebin"), new File(ApplicationProperties.getInstance().WEBSITES_REPOSITORY+"pastebin"), 
					new FileFilter() {
						@Override
						public boolean accept(File file) {
							// Every file of the template directory is copied except the template
							// page itself.
							return !("PastebinTemplate.html".equals(file.getName()));
						}
					});
		} catch (IOException ex) {
			LOGGER.error("Unable to copy PastebinTemplate ressources from " + ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY+ApplicationProperties.getInstance().REPOSITORY+"templates/pastebin" + " to " + ApplicationProperties.getInstance().WEBSITES_REPOSITORY+"pastebin", ex);
		}
	}

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange,
			AnswerMessageWrapper answer) throws Exception {
		
		Date start = new Date();
		// isBlacklisted is set only by a 403 in checkHTTPStatusCode and is never reset here. Once
		// it is set, every later call returns at this point without downloading anything until a
		// new PastebinCrawler is built.
		if (isBlacklisted) {
			LOGGER.error("Pastebin archive not crawled due to previous blacklisted error");
			return;
		}
		DateTime dlTime;
		try {
			HttpProxy httpProxy = ProxyProvider.getInstance().getProxyForUrl(PASTEBIN_ARCHIVE_URL);
			String pastebinArchive = DownloadUtils.simpleDownload(PASTEBIN_ARCHIVE_URL, httpProxy, new NameValuePair[0]).content;
		
			/*
			{archive}<br />

			<table border="0" cellpadding="1" cellspacing="0">
				<tr>
					<td class="h_text_m" width="500">[paste title]</td>
					<td class="h_text_m">Age</td>
					<td class="h_text_m" align="right">Syntax</td>
				</tr>
				<tr>
					<td><img src="/i/t.gif"  class="i_p0" alt="" border="0" /><a href="/mczMtkM5">Â 1011</a></td>
					<td>2 mins ago</td>
					<td align="right"><a href="/archive/text">Text</a></td>
				</tr>
			 */

			Date now = new Date();
			LOGGER.debug("pastebin archive page downloaded in " + (now.getTime() - start.getTime()) + " secs");
			
			// A single UTC timestamp is taken for the whole page. Every paste date in this batch
			// is computed back from it, and it is also the collected date of each paste.
			dlTime = new DateTime(DateTimeZone.UTC);
			// Find all pastes of the archive page
			Matcher pasteMatcher = SEEK_PASTE.matcher(pastebinArchive);
			int nbmatch = 0;
			int nbtot = 0;
			// Create headers for each paste
			// and send the ones not yet known to the pastebin processing endpoint
			while (pasteMatcher.find()) {
				nbtot++;
				Map<String, Object> headers = makeHeaders(pasteMatcher, dlTime);
				// Only pastes whose unique publication id is not already stored are forwarded, so
				// crawling the same archive page again sends no duplicates. Every matched row
				// still counts in nbtot; only forwarded ones count in nbmatch.
				if (!MediacentricDaoFactory.getDocumentDao().publicationIdExists(headers.get("mc_doc_publication_unique_id").toString())) {
					nbmatch++;
					mProducer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "web_pastebin_processing"), "", headers);
				}
			}
			LOGGER.debug("pasteMatcher -> found "+ nbmatch + " new archives for " + nbtot + " entries");
		} catch (IOException e) {
			LOGGER.error("Failed to get url " + PASTEBIN_ARCHIVE_URL + " :  " + e.getMessage());
			// The IOException message is parsed as an HTTP status line. A 403 found in it sets
			// isBlacklisted, which stops all later crawls by this instance.
			checkHTTPStatusCode(PASTEBIN_ARCHIVE_URL, e.getMessage());
		}
	}
	
	/**
	 * Build the headers of a paste found in the archive page
	 */
	public Map<String, Object> makeHeaders (Matcher pasteMatcher, DateTime dlTime) {
		Map<String, Object> headers = new HashMap<>();
		String url = PASTEBIN_HOST + pasteMatcher.group(1);		

		String pub_id_unique = MCUtils.getWebSitePublicationID(url);
		headers.put("mc_doc_link", url);
		headers.put("mc_doc_publication_id", URLUtils.getIdFromUrl(url));
		headers.put("mc_doc_publication_unique_id", pub_id_unique);			
		headers.put("mc_doc_title", pasteMatcher.group(2));
		
		// The relative age is subtracted from the download time. For example, "2 min ago" with
		// dlTime 12:00:00Z gives 11:58:00Z. SEEK_PASTE only accepts these eight units, so one case
		// always applies. The result is only as precise as the unit: "3 hours" is taken as exactly
		// 3 hours.
		DateTime pasteTime = dlTime;
		switch (pasteMatcher.group(4)) {
			case "sec":
			case "secs": pasteTime = pasteTime.minusSeconds(Integer.parseInt(pasteMatcher.group(3))); break;
			case "min":
			case "mins": pasteTime = pasteTime.minusMinutes(Integer.parseInt(pasteMatcher.group(3))); break;
			case "hour":
			case "hours": pasteTime = pasteTime.minusHours(Integer.parseInt(pasteMatcher.group(3))); break;
			case "day":
			case "days": pasteTime = pasteTime.minusDays(Integer.parseInt(pasteMatcher.group(3))); break;
		}
		
		// The literal 'Z' is correct only because dlTime, and so pasteTime, is in UTC.
		headers.put("mc_doc_publication_date", pasteTime.toString("yyyy-MM-dd'T'HH:mm:ss'Z'"));
		headers.put("mc_doc_collected_date", dlTime.toString("yyyy-MM-dd'T'HH:mm:ss'Z'"));
		headers.put("mc_doc_content_type", "text");
		headers.put("mc_doc_meta_syntax", pasteMatcher.group(5));

		return headers;
	}
	
	void checkHTTPStatusCode(String url, String statusLine) {
		Matcher statusMatcher = HTTP_STATUS_PATTERN.matcher(statusLine);
		// For example, "HTTP/1.1 403 Forbidden" gives 403 in group 1. A message with no status
		// line goes to the generic error branch below.
		if (statusMatcher.find()) {
			int httpCode = Integer.parseInt(statusMatcher.group(1));
			switch (httpCode) {
			case 403: // Forbidden, client blacklisted
				pushNotifierCritical("Pastebin server is refusing connection", "Got response "+statusLine+" for url "+url+", we may be blacklisted.\nPastebin crawl is stopped.");
				isBlacklisted = true;
				break;
			case 404: // Not found
				pushNotifierError("Page not found ", "Got "+statusLine+" when accessing url "+url);
				break;
			default: // Other error
				pushNotifierError("Access error on http://pastebin.com/", "Got "+statusLine+" when accessing url "+url);
				break;
			}
		} else {
			pushNotifierError("Access error on http://pastebin.com/", "Got "+statusLine+" when accessing url "+url);
		}
	}
}
