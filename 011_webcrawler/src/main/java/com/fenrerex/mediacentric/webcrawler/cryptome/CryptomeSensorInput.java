package com.fenrerex.mediacentric.webcrawler.cryptome;

import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.db.Country;
import com.fenrerex.mediacentric.coredb.db.mapper.CountryMapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns one Cryptome listing entry (mc_doc_link and text headers) into a document sent to
 * web_url_processing, unless its publication id is already stored.
 */
public class CryptomeSensorInput extends AbstractMediacentricProcessor {

    private static final CountryMapper COUNTRY_MAPPER = new CountryMapper();

    private final CountryISOCodeFactory countryISOCodeFactory;
    /**
     * The template used to submit event to Camel.
     */
    @Produce
    private ProducerTemplate producer;
    private static final Logger LOGGER = LoggerFactory.getLogger(CryptomeSensorInput.class);

    public CryptomeSensorInput(final CountryISOCodeFactory countryISOCodeFactory) {
        this.countryISOCodeFactory = countryISOCodeFactory;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        Map<String, Object> headers = new HashMap<String, Object>();
        String url = exchange.getIn().getHeader("mc_doc_link", "", String.class);
        String desc = exchange.getIn().getHeader("text", String.class);
        String pubIdUnique = MCUtils.getWebSitePublicationID(url);

        headers.put("mc_doc_publication_unique_id", pubIdUnique);
        // The duplicate check runs before any other header or answer field is set, so an already
        // known link sends nothing.
        if (MediacentricDaoFactory.getDocumentDao().publicationIdExists(pubIdUnique)) {
            LOGGER.info("Found already stored doc : " + url + "(" + pubIdUnique + ")");
            return;
        }
        headers.put("mc_doc_link", url);

        // The text is read as fixed-width: characters 22 to 70 hold the description and everything
        // from 71 on holds the date. A text of 71 characters or fewer gets neither header.
        if (desc != null && desc.length() > 71) {
            // A date that does not parse throws out of process, so no message is sent for that
            // entry.
            Date pub_date = DateHelper.parseDate(desc.substring(71).trim(),
                    DateHelper.CRYPTOME_FORMATTER);

            // For an 80-character text, the description is characters 22 to 70 (49 characters) and
            // the date is characters 71 to 79, trimmed.
            desc = desc.substring(22, 71);
            headers.put("mc_doc_publication_date", DateHelper.getSolrDateFormat(pub_date));
            headers.put("mc_doc_description", StringUtils.trim(desc));
        }
        headers.put("mc_doc_collected_date", DateHelper.getSolrDateFormat(new Date()));
        headers.put("mc_doc_feed_name", "Cryptome Sensor");

        // Device, provider, broadcaster and language go on the answer, not into the headers sent
        // to web_url_processing.
        answer.setHeader("mc_doc_device", "Web");
        answer.setHeader("mc_doc_content_provider", "cryptome.org");

        // The broadcaster country is always the one found for the "USA" trigram.
        Country countryIsoCodeByTrigramm = COUNTRY_MAPPER.pojoToModel(countryISOCodeFactory.
                getCountryIsoCodeByTrigramm("USA"));

        answer.setHeader("mc_tech_broadcaster_country_code", countryIsoCodeByTrigramm.getIso3Code());
        answer.setHeader("mc_doc_broadcaster_category", "Cryptome");
        answer.setHeader("mc_doc_broadcaster", "cryptome.org");
        answer.setHeader("mc_doc_lang_hint", "eng");
        headers.put("mc_doc_content_type", "text");
        // Each new document gets a freshly generated Mongo id (an empty document would match any
        // stored one).
        headers.put("mc_doc_uid", MongoTools.getMongoID(new MongoDBObject(), true));
        producer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "web_url_processing"), url, headers);
    }
}
