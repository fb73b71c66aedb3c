package com.fenrerex.mediacentric.webcrawler.ws.rest;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;

/**
 * The Interface IClientCrawler.
 */
public interface IClientCrawler {
	
	/**
	 * Update the query string for the WS including extra feed parameters.
	 *
	 * @param exchange the exchange
	 * @param qs the qs
	 */
	public void updateQueryString(final ReadOnlyExchangeWrapper exchange, final Map<String, String> qs);
	
	/**
	 * Process the response from the WS Server.
	 *
	 * @param exchange the exchange
	 * @param response the response
	 * @return true, if successful
	 * @throws MediaCentricException the media centric exception
	 */
	public boolean processResponse(final ReadOnlyExchangeWrapper exchange, JsonNode response) throws MediaCentricException;

}
