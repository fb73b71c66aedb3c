/*
 * Tags a document with the country of the host behind its link. process picks the link from the
 * message headers, resolves it to an IP, localizes that IP through GeoIPWrapper and maps the
 * result through the injected CountryISOCodeFactory. It then writes the country's ISO3 code and
 * trimmed name as answer headers. A missing link ends processing with a warning and no headers. A
 * failed lookup still writes headers, for the factory's UNKNOWN entry.
 */
package com.fenrerex.mediacentric.socialmediatracker.utils;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCode;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.geoloc.GeoIPWrapper;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

import java.io.IOException;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeoIPProcessor extends AbstractMediacentricProcessor {

    private static final transient Logger LOG = LoggerFactory
            .getLogger(GeoIPProcessor.class);

    /**
     * Supplies both the UNKNOWN fallback and the lookup from the localized value to a country
     * entry.
     */
    private final CountryISOCodeFactory countryISOCodeFactory;

    public GeoIPProcessor(CountryISOCodeFactory countryISOCodeFactory) {
        this.countryISOCodeFactory = countryISOCodeFactory;
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange inputExchange) {
        return CamelUtils.prepareAnswer(inputExchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper inputExchange,
            AnswerMessageWrapper answer) {
        String url = inputExchange.getIn().getHeader(
                "mc_doc_link", "", String.class);
        // IRC documents use their start link instead of mc_doc_link. When that header is absent
        // the server name is used, so an IRC message that has only a server name still gets a
        // lookup.
        if ("IRC".equalsIgnoreCase(inputExchange.getIn().getHeader(
                "mc_doc_broadcaster_category", "",
                String.class))) {
            url = inputExchange.getIn().getHeader(
                    "mc_doc_start_link",
                    inputExchange.getIn().getHeader(
                            "mc_doc_server_name", "",
                            String.class), String.class);
        }
        if (url.isEmpty()) {
            LOG.warn("No link in input of geoLookup for doc "
                    + inputExchange.getIn().getHeader(
                            "mc_doc_uid")
                    + "("
                    + inputExchange.getIn().getHeader(
                            "mc_doc_title")
                    + " - "
                    + inputExchange.getIn().getHeader(
                            "mc_doc_publication_unique_id")
                    + ")");
            return;
        }

        // Starts as UNKNOWN so that an IOException from IP resolution or localization still leaves
        // an entry to write below.
        CountryISOCode countryIsoCodeByBigramm = countryISOCodeFactory.UNKNOWN;

        try {
	        String ip = URLUtils.ipFromUrl(url);
	        countryIsoCodeByBigramm = countryISOCodeFactory
	                .getCountryIsoCodeByBigramm(GeoIPWrapper.localize(ip));
        } catch(IOException ex) {
        	LOG.warn("Failed to lookup "+url, ex);
        }

        // Reached for every non-empty link, whether or not the lookup succeeded.
        answer.setHeader("mc_tech_broadcaster_country_code",
                countryIsoCodeByBigramm.getIso3Code());
        answer.setHeader("mc_tech_broadcaster_country",
                countryIsoCodeByBigramm.getName().trim());
    }
}
