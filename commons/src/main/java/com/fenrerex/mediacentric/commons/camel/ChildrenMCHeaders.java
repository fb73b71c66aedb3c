package com.fenrerex.mediacentric.commons.camel;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

/**
 * Headers of a child document (a page linked from, or a media found in, a parent document): the
 * parent's feed and broadcaster headers, {@code mc_doc_link} = the child link,
 * {@code mc_doc_uid} = its uid and {@code mc_doc_father_uid} = the parent uid.
 */
public class ChildrenMCHeaders extends HashMap<String, Object> {

    private static final long serialVersionUID = 1L;

    /** Parent headers every child keeps. */
    protected static final String[] FEED_HEADERS = { "mc_doc_feed_id", "mc_doc_feed_name", "mc_doc_feed_category",
        "mc_tech_user_id", "mc_tech_module", "mc_doc_lang_hint", "mc_doc_country" };

    /**
     * @param localDir      give the child its own working directory (the parent's directory
     *                      plus the child uid) in {@code mc_doc_directory_local_path}
     * @param allDocHeaders keep every mc_doc_* header of the parent, not only the feed ones
     */
    public ChildrenMCHeaders(ReadOnlyExchangeWrapper parent, String link, String uid, boolean localDir,
            boolean allDocHeaders) {
        Map<String, Object> parentHeaders = parent.getIn().getHeaders();
        if (allDocHeaders) {
            parentHeaders.forEach((k, v) -> {
                if (k.startsWith(CamelUtils.DOC_PREFIX)) {
                    put(k, v);
                }
            });
        }
        keep(parentHeaders, FEED_HEADERS);
        put("mc_doc_link", link);
        put("mc_doc_uid", uid);
        put("mc_doc_father_uid", parentHeaders.get("mc_doc_uid"));
        if (localDir) {
            Object dir = parentHeaders.get("mc_doc_directory_local_path");
            if (dir == null && parentHeaders.get("mc_doc_media_local_path") != null) {
                dir = new File(parentHeaders.get("mc_doc_media_local_path").toString()).getParent();
            }
            File childDir = dir == null ? new File(uid) : new File(dir.toString(), uid);
            childDir.mkdirs();
            put("mc_doc_directory_local_path", childDir.getAbsolutePath());
        }
    }

    protected final void keep(Map<String, Object> parentHeaders, String... names) {
        for (String name : names) {
            if (parentHeaders.get(name) != null) {
                put(name, parentHeaders.get(name));
            }
        }
    }
}
