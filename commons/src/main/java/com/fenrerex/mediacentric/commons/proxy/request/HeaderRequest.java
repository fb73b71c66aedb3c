/*
 * Builds an immutable ProxyRequest from a message's header map: create reads and converts the
 * module and URL headers once and stores them with the caller's defaultAllowed flag, which
 * ProxyProvider.getProxyByQuery then reads.
 */
package com.fenrerex.mediacentric.commons.proxy.request;

import java.util.Map;

import com.fenrerex.mediacentric.commons.MediacentricModule;

/**
 * Proxy request read from the headers of a message: module from {@code mc_tech_module}, URL
 * from {@code mc_doc_link} (else {@code mc_doc_url}).
 */
public final class HeaderRequest implements ProxyRequest {

    private final MediacentricModule module;
    private final String url;
    private final boolean defaultAllowed;

    private HeaderRequest(MediacentricModule module, String url, boolean defaultAllowed) {
        this.module = module;
        this.url = url;
        this.defaultAllowed = defaultAllowed;
    }

    /**
     * The headers map must not be null; missing headers only leave module or URL null.
     */
    public static HeaderRequest create(Map<String, Object> headers, boolean defaultAllowed) {
        Object module = headers.get("mc_tech_module");
        // mc_doc_link wins whenever it is non-null; mc_doc_url is read only when the link is
        // absent, and either value is turned into text with toString.
        Object url = headers.get("mc_doc_link") != null ? headers.get("mc_doc_link") : headers.get("mc_doc_url");
        // A module header already typed as MediacentricModule is kept as is; any other non-null
        // value is looked up by its string form through MediacentricModule.find.
        return new HeaderRequest(module instanceof MediacentricModule ? (MediacentricModule) module
                : module == null ? null : MediacentricModule.find(module.toString()),
                url == null ? null : url.toString(), defaultAllowed);
    }

    @Override
    public MediacentricModule getModule() {
        return module;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public boolean isDefaultAllowed() {
        return defaultAllowed;
    }
}
