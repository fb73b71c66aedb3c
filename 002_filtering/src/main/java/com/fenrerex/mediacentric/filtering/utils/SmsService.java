package com.fenrerex.mediacentric.filtering.utils;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestEngine;
import com.fenrerex.mediacentric.commons.rest.utils.RestRequest;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends an SMS as an HTTP GET to the URI set in sms.service.uri, through the default proxy.
 */
public class SmsService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SmsService.class);
	/**
	 * SMS web service URI. 
	 * Parameters : 1. Phone number, 2. Message
	 */
	private final String uri =
		ApplicationProperties.getInstance().getProperty("sms.service.uri");

    /**
     * Inner non-static class, so an instance needs an enclosing SmsService.
     */
    public class CreditExhaustedException extends Exception {
        public CreditExhaustedException(String message){
            super(message);
        }
    }

	/**
	 * Sends an SMS through the configured web service
	 * @param num
	 * @param message
     * @throws SmsService.CreditExhaustedException
	 * @return an empty string
	 */
	public String send(final String num, final String message) throws CreditExhaustedException{
		String serviceUri;
		
		LOGGER.info("Sending alert notification by SMS to {}", num);
		// {0} takes num and {1} message. MessageFormat treats single quotes in the pattern as
		// quoting, so literal quotes must be doubled.
		// num is URL-encoded ("+33..." is no space), message comes encoded.
		serviceUri = MessageFormat.format(uri, URLEncoder.encode(num, StandardCharsets.UTF_8), message);

		// Initialize HttpProxy            
		HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
		// Setup request and send it
		RestRequest request = new RestRequest(URLUtils.basicUrlProtect(serviceUri));
		request.setProxy(httpProxy); 
		RestEngine engine = RestEngine.getInstance();
		RestResponse response = engine.get(request);
		// A null response is only logged; the method returns "" either way, and only code 83
		// raises an exception.
		if (response != null) {
			LOGGER.debug("SMS service response code : {}", response.getEntity());
            String value = response.getEntity();
            // response code 83: no credit left on the account
            if ("83".equals(value)){
                throw new CreditExhaustedException("SMS service account credit is exhausted");
            }
		} else {
			LOGGER.error("RestEngine.get failed ( " + URLUtils.basicUrlProtect(serviceUri) + ")");			
		}
		
		return "";
	}
	
}
