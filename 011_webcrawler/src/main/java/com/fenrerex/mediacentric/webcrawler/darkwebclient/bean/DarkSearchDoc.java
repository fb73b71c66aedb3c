package com.fenrerex.mediacentric.webcrawler.darkwebclient.bean;

import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.List;
import java.util.Objects;

/**
 * Object Java reprÃ©sentant un document au format JSON d'une recherche DarkWeb
 * 
 */
public class DarkSearchDoc {

    /**
     * Comma-separated names of the document fields declared below, in the same order and spelling,
     * with _version_ left out. Adding or renaming a field needs a matching change here.
     */
    public static final String DARK_DOC_FIELDS = "uid,link,domain_name,father,file_path,screenshot_path,broadcaster,hash_md5,"
            + "title,publication_date,content,content_type,media_type,lang,document_status,broadcaster_category,timestamp,full_content,tags,invalid_domain";
    private String uid;
    private String link;
    private String domain_name;
    private String father;
    private String file_path;
    private String screenshot_path;
    private String broadcaster;
    private String hash_md5;
    private List<String> title;
    private String publication_date;
    private List<String> content;
    private String content_type;
    private String media_type;
    private String lang;
    private String document_status;
    private String broadcaster_category;
    private String timestamp;
    private List<String> full_content;
    private List<String> tags;
    private boolean invalid_domain;

    @JsonIgnore
    private long _version_;

    public long getVersion_() {
	return _version_;
    }

    public void setVersion_(long _version_) {
	this._version_ = _version_;
    }

    /**
     * Two documents are equal when uid, domain_name, hash_md5 and timestamp match; the other
     * fields are ignored. domain_name is read directly rather than through its getter, so the
     * value compared is the stored one, not the one getDomain_name fills from link. This must use
     * the same fields as hashCode.
     */
    @Override
    public boolean equals(Object obj) {
	if (this == obj) {
	    return true;
	}
	if (obj == null) {
	    return false;
	}
	if (getClass() != obj.getClass()) {
	    return false;
	}
	final DarkSearchDoc other = (DarkSearchDoc) obj;
	if (!Objects.equals(this.uid, other.uid)) {
	    return false;
	}
	if (!Objects.equals(this.domain_name, other.domain_name)) {
	    return false;
	}
	if (!Objects.equals(this.hash_md5, other.hash_md5)) {
	    return false;
	}
	if (!Objects.equals(this.timestamp, other.timestamp)) {
	    return false;
	}
	return true;
    }

    public String getBroadcaster() {
	return broadcaster;
    }

    public String getBroadcaster_category() {
	return broadcaster_category;
    }

    public List<String> getContent() {
	return content;
    }

    public String getContent_type() {
	return content_type;
    }

    public String getDocument_status() {
	return document_status;
    }

    public String getDomain_name() {
	// Filled from link when missing or set to "none" in any letter case. The result is not
	// stored back in the field, so calling this getter does not change what equals and hashCode
	// see.
	if (domain_name == null || "none".equalsIgnoreCase(domain_name)) {
	    return URLUtils.basicGetDomainName(link);
	}
	return domain_name;
    }

    public String getFather() {
	return father;
    }

    public String getFile_path() {
	return file_path;
    }

    public List<String> getFull_content() {
	return full_content;
    }

    public String getHash_md5() {
	return hash_md5;
    }

    public String getLang() {
	return lang;
    }

    public String getLink() {
	return link;
    }

    public String getMedia_type() {
	return media_type;
    }

    public String getPublication_date() {
	return publication_date;
    }

    public String getScreenshot_path() {
	return screenshot_path;
    }

    public List<String> getTags() {
	return tags;
    }

    public String getTimestamp() {
	return timestamp;
    }

    public List<String> getTitle() {
	return title;
    }

    public String getUid() {
	return uid;
    }

    /**
     * Uses the same four fields as equals and in the same order. For example, with all four null
     * each step gives 97 * hash + 0, so the result is 7 * 97^4.
     */
    @Override
    public int hashCode() {
	int hash = 7;
	hash = 97 * hash + Objects.hashCode(this.uid);
	hash = 97 * hash + Objects.hashCode(this.domain_name);
	hash = 97 * hash + Objects.hashCode(this.hash_md5);
	hash = 97 * hash + Objects.hashCode(this.timestamp);
	return hash;
    }

    public boolean isInvalid_domain() {
	return invalid_domain;
    }

    public void setBroadcaster(String broadcaster) {
	this.broadcaster = broadcaster;
    }

    public void setBroadcaster_category(String broadcaster_category) {
	this.broadcaster_category = broadcaster_category;
    }

    public void setContent(List<String> content) {
	this.content = content;
    }

    public void setContent_type(String content_type) {
	this.content_type = content_type;
    }

    public void setDocument_status(String document_status) {
	this.document_status = document_status;
    }

    @SuppressWarnings("unused")
    public void setFather(String father) {
	this.father = father;
    }

    @SuppressWarnings("unused")
    public void setFile_path(String file_path) {
	this.file_path = file_path;
    }

    public void setFull_content(List<String> full_content) {
	this.full_content = full_content;
    }

    public void setHash_md5(String hash_md5) {
	this.hash_md5 = hash_md5;
    }

    public void setInvalid_domain(boolean invalid_domain) {
	this.invalid_domain = invalid_domain;
    }

    public void setLang(String lang) {
	this.lang = lang;
    }

    public void setLink(String link) {
	this.link = link;
    }

    public void setMedia_type(String media_type) {
	this.media_type = media_type;
    }

    public void setPublication_date(String publication_date) {
	this.publication_date = publication_date;
    }

    public void setScreenshot_path(String screenshot_path) {
	this.screenshot_path = screenshot_path;
    }

    public void setTags(List<String> tags) {
	this.tags = tags;
    }

    public void setTimestamp(String timestamp) {
	this.timestamp = timestamp;
    }

    public void setTitle(List<String> title) {
	this.title = title;
    }

    public void setUid(String uid) {
	this.uid = uid;
    }

    @Override
    public String toString() {
	return "DarkSearchDoc{"
	        + "uid=" + uid + ", link=" + link + ", domain_name=" + domain_name + ", father=" + father
	        + ", file_path=" + file_path + ", screenshot_path=" + screenshot_path + ", broadcaster=" + broadcaster
	        + ", hash_md5=" + hash_md5 + ", title=" + title + ", publication_date=" + publication_date
	        + ", content=" + content + ", content_type=" + content_type + ", media_type=" + media_type
	        + ", lang=" + lang + ", document_status=" + document_status + ", broadcaster_category="
	        + broadcaster_category + ", timestamp=" + timestamp + ", full_content=" + full_content
	        + ", tags=" + tags + ", invalid_domain=" + invalid_domain + '}';
    }

    /**
     * A metadata field may hold multiple values while only one is needed. Returns the first value in the list, or an
     * empty string if the list is null or empty.
     * 
     * @param field the multi-valued field
     * @return the first value, or an empty string
     */
    public static String getStrValueOf(List<String> field) {
	if (Objects.nonNull(field) && !field.isEmpty()) {
	    return field.get(0);
	}
	return "";
    }

}
