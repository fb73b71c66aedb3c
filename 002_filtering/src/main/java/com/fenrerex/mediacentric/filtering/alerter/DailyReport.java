/*
 * Builds an HTML daily report from a template file on disk. Placeholders are replaced with the
 * report period, the number of Twitter documents indexed over the last day, and the top feed
 * topics and media types among them. The filled page is then sent through a mail endpoint, once to
 * each address in the mailing list. Solr and template errors propagate out of process.
 */
package com.fenrerex.mediacentric.filtering.alerter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.solr.IndexServer;
import com.fenrerex.mediacentric.coredb.solr.SolrUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.solr.client.solrj.SolrQuery;
import org.apache.solr.client.solrj.SolrServerException;
import org.apache.solr.client.solrj.response.FacetField;

public class DailyReport extends AbstractMediacentricProcessor {

	/**
	 * Index server taken once from SolrUtils in the constructor and used by both facet queries.
	 */
	private final IndexServer solr;

	/**
	 * One message is sent per entry; an empty list sends nothing.
	 */
	public List<String> mailing = new ArrayList<String>();
	public static String[] broadcaster = { "Twitter", "Pastebin.com", "Zone-H", "Website" , "IRC", "UGC" };

    /**
     * Injected by Camel; if it is still null at send time, one is created from the exchange's
     * context and kept.
     */
    @Produce
    private ProducerTemplate producer;

	public DailyReport(final List<String> mailing) {
		this.mailing = mailing;
		this.solr = SolrUtils.getServer();
	}

	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

		// The template path is the two repository properties joined to a fixed file name. A
		// missing file throws, and nothing is sent.
		String body = FileUtils.readFileToString(new File(ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY + ApplicationProperties.getInstance().REPOSITORY + "templates/dailyreportTemplate.html"));
		Date now = new Date();
		GregorianCalendar c = new GregorianCalendar();
		c.setTime(now);
		String today = DateHelper.getSolrDateFormat(c.getTime());
		// Moving the calendar back one day makes the window the 24 hours ending now. Example: if
		// now is 10:00 on the 2nd, the range runs from 10:00 on the 1st. The subject below also
		// uses this earlier date.
		c.add(Calendar.DATE, -1);
		String yesterday = DateHelper.getSolrDateFormat(c.getTime());
		body = body.replace("{START_PERIOD}", DateHelper.formatedDate(c.getTime(), "E dd MMM yyyy HH:mm:ss"));
		body = body.replace("{END_PERIOD}", DateHelper.formatedDate(now, "E dd MMM yyyy HH:mm:ss"));

		String[] facetsTwitter = { "feedTopic", "mediaType" };

		// Solr's square-bracket range includes both ends.
		String filterDate = "timestamp:[" + yesterday + " TO " + today + "]";
		
		// Twitter
		String filterBC = "broadcasterName:\"Twitter\"";
		String[] filters = { filterBC, filterDate };
		// The Twitter filter limits this facet to at most the "Twitter" key.
		Map<String, Long> mapCountByBroadcaster = facetList2Map("*:*", filters, "broadcasterName");
		
		if (mapCountByBroadcaster.containsKey("Twitter")) {
			body = body.replace("{TWITTER_COUNT}", Long.toString(mapCountByBroadcaster.get("Twitter")));
		} else {
			// Shown when the facet result has no Twitter entry.
			body = body.replace("{TWITTER_COUNT}", "???");
		}

		body = body.replace("{QUERY}", filterDate);
		// Fills {FEEDTOPIC_TWITTER} and {MEDIATYPE_TWITTER} under the same filters.
		body = buildReport("twitter", "*:*", filters, body, facetsTwitter);
		
		final Map<String, Object> headers = new HashMap<String, Object>();
		headers.put("subject", "MediaCentric - Synthèse de la veille Cyberdéfense du " + DateHelper.formatedDate(c.getTime(), "E dd MMM yyyy"));
		headers.put("from", "reports@mailer.example");
		headers.put("contentType", "text/html; charset=UTF-8");
		// The headers map is reused, and "to" is overwritten for each recipient; every message
		// gets the same body.
		for (String toMail : mailing) {
			headers.put("to", toMail);
			if (producer == null) {
				producer = exchange.getContext().createProducerTemplate();
			}
			producer.sendBodyAndHeaders(
					ApplicationProperties.getInstance().getProperty("dailyreport.smtp.uri", "smtps://mailer@smtp.gmail.com?password=SMTP_PASSWORD_PLACEHOLDER"),
					body, headers);

		}

	}

	/**
	 * Asks for zero rows, so only facet counts come back, at most ten values per field. Each value
	 * is HTML-escaped into a list item with its count. Example: field feedTopic with source
	 * "twitter" replaces {FEEDTOPIC_TWITTER}. If the template lacks that placeholder, the body is
	 * unchanged.
	 */
	private String buildReport(String source, String query, String[] filters, String body, String[] facets) throws SolrServerException, MalformedURLException {
		SolrQuery solrQuery = new SolrQuery().setQuery(query).setFilterQueries(filters).setFacet(true).setRows(0).setFacetLimit(10).addFacetField(facets);
		List<FacetField> topics = solr.query(solrQuery).getFacetFields();
		for (FacetField facetField : topics) {
			List<FacetField.Count> values = facetField.getValues();
			StringBuilder sb = new StringBuilder();
			for (FacetField.Count count : values) {
				sb.append("<li> <a href=\"#\"> ").append(StringEscapeUtils.escapeHtml4(count.getName())).append(" (").append(count.getCount()).append(") </a> </li>");
			}
			// placeholder in the template is {FACETNAME_SOURCE}
			String facet = facetField.getName().toUpperCase() + "_" + source.toUpperCase();
			body = body.replace("{" + facet +"}", sb.toString());
		}

		return body;
	}
	
	/**
	 * Returns facet value to count for at most ten values. If several facet fields came back,
	 * equal names would overwrite one another.
	 */
	private Map<String, Long> facetList2Map(String query, String[] filters, String facet) throws SolrServerException {
		Map<String, Long> hash =  new HashMap<String, Long>();
		SolrQuery solrQuery = new SolrQuery().setQuery(query).setFilterQueries(filters).setFacet(true).setRows(0).setFacetLimit(10).addFacetField(new String[]{facet});
		List<FacetField> broadcasterName = solr.query(solrQuery).getFacetFields();
		for (FacetField facetField : broadcasterName) {
			List<FacetField.Count> values = facetField.getValues();
			for (FacetField.Count count : values) {
				hash.put(count.getName(), count.getCount());
			}
		}
		
		return hash;
	}

}
