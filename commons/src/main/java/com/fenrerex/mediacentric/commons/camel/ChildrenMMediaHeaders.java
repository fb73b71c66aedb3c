package com.fenrerex.mediacentric.commons.camel;

import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

/**
 * Headers of a child media document: those of {@link ChildrenMCHeaders}, the media type, and
 * the listed parent headers (e.g. the broadcaster ones).
 */
public class ChildrenMMediaHeaders extends ChildrenMCHeaders {

    private static final long serialVersionUID = 1L;

    private static final String[] BROADCASTER_HEADERS = { "mc_doc_broadcaster", "mc_doc_broadcaster_category",
        "mc_doc_broadcaster_country", "mc_doc_broadcaster_lang", "mc_doc_user_account", "mc_doc_user_name",
        "mc_doc_user_id", "mc_doc_device" };

    public ChildrenMMediaHeaders(ReadOnlyExchangeWrapper parent, String mediaUrl, String uid, String mediaType,
            boolean localDir, boolean allDocHeaders, String[]... keptHeaders) {
        super(parent, mediaUrl, uid, localDir, allDocHeaders);
        for (String[] names : keptHeaders) {
            keep(parent.getIn().getHeaders(), names);
        }
        put("mc_doc_media_type", mediaType);
    }

    /** Names of the parent headers that describe the broadcaster. */
    public static String[] getBroadcasterHeaders() {
        return BROADCASTER_HEADERS.clone();
    }
}
