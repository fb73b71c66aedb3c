/*
 * Calls RestUtils.updateKeystore for the crawler's host each time the Camel route this policy is
 * attached to starts. Only URLs whose scheme ends in "s" are handled. The port defaults to 443,
 * and the default proxy's chain is used when that proxy covers the URL. Any failure is logged
 * without stopping the route start.
 */
package com.fenrerex.mediacentric.webcrawler.ws.rest;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestUtils;

import java.io.IOException;
import java.net.URL;

import org.apache.camel.Route;
import org.apache.camel.support.RoutePolicySupport;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientCrawlerStartPolicy extends RoutePolicySupport {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientCrawlerStartPolicy.class);

    private String baseUrlCrawler = "";

    public ClientCrawlerStartPolicy(String baseUrlCrawler) {
        this.baseUrlCrawler = baseUrlCrawler;
    }

    @Override
    public void onStart(Route route) {
        super.onStart(route);
        LOGGER.debug("ClientCrawlerStartPolicy | ON START for route " + route.getEndpoint().getEndpointUri()
                + " !!!!!!!!!!!!!!!! ");
        try {
            String proxySpec = "";
            URL baseUrl = new URL(baseUrlCrawler);
            if (baseUrl.getProtocol().endsWith("s")) {
                // sans port explicite dans l'url, on utilise le port https par défaut
                Integer port = baseUrl.getPort();
                if (port == -1) {
                    port = 443;
                }

                HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
                if (httpProxy.shouldBeProxied(baseUrlCrawler)) {
                    proxySpec = httpProxy.getProxyChain();
                }

                RestUtils.updateKeystore(baseUrl.getHost(), port, proxySpec);
                LOGGER.debug("ClientCrawlerStartPolicy |  baseUrlCrawler = {}", baseUrlCrawler);
            }
        } catch (IOException | MediaCentricException ex) {
            LOGGER.error("ClientCrawlerStartPolicy | " + ex.getMessage(), ex);
        }
    }
}
