/*
 * Holds one archive record, both as read from the crawler's JSON response and as written back out
 * as the message body. Jackson fills it through the setters, matching JSON field names to the
 * underscore property names, and toJson writes it back with the same names. String fields start
 * empty and section starts as archive, so fields absent from the input keep those values. A JSON
 * null, however, stores null through every setter except setMirror_url.
 */
package com.fenrerex.mediacentric.webcrawler.zoneh;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Serializable;

public class ZonehEntry implements Serializable {

	private static final long serialVersionUID = -1L;

	private String id = "";

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	private String notifier_name = "";

	public String getNotifier_name() {
		return notifier_name;
	}

	public void setNotifier_name(String notifier_name) {
		this.notifier_name = notifier_name;
	}

	private String targeted_url = "";

	public String getTargeted_url() {
		return targeted_url;
	}

	public void setTargeted_url(String targeted_url) {
		this.targeted_url = targeted_url;
	}

	public String computeTargeted_url_absolute() {
		if (targeted_url.startsWith("http://") || targeted_url.startsWith("https://")) {
			return targeted_url;
		} else {
			return "http://" + targeted_url;
		}
	}

	private String mirror_url = "";

	public String getMirror_url() {
		if (mirror_url.startsWith("http://")) {
			return mirror_url;
		} else {
			return "http://www.zone-h.org" + mirror_url;
		}
	}

	/**
	 * A JSON null is stored as an empty string here, the same as an absent field.
	 */
	public void setMirror_url(String mirror_url) {
		this.mirror_url = mirror_url == null ? "" : mirror_url;
	}

	private String country_name = "";

	public String getCountry_name() {
		return country_name;
	}

	public void setCountry_name(String country_name) {
		this.country_name = country_name;
	}

	private String os_name = "";

	public String getOs_name() {
		return os_name;
	}

	public void setOs_name(String os_name) {
		this.os_name = os_name;
	}

	private String created_at = "";

	public String getCreated_at() {
		return created_at;
	}

	public void setCreated_at(String created_at) {
		this.created_at = created_at;
	}

	private boolean is_detailed = false;

	/**
	 * The is prefix on the getter makes Jackson map this property to is_detailed.
	 */
	public boolean isIs_detailed() {
		return is_detailed;
	}

	public void setIs_detailed(boolean is_detailed) {
		this.is_detailed = is_detailed;
	}

	private boolean is_snapshoted = false;

	public boolean isIs_snapshoted() {
		return is_snapshoted;
	}

	public void setIs_snapshoted(boolean is_snapshoted) {
		this.is_snapshoted = is_snapshoted;
	}

	private String saved_at = "";

	public String getSaved_at() {
		return saved_at;
	}

	public void setSaved_at(String saved_at) {
		this.saved_at = saved_at;
	}

	private String notified_by = "";

	public String getNotified_by() {
		return notified_by;
	}

	public void setNotified_by(String notified_by) {
		this.notified_by = notified_by;
	}

	private String system = "";

	public String getSystem() {
		return system;
	}

	public void setSystem(String system) {
		this.system = system;
	}

	private String domain = "";

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

	private String web_server = "";

	public String getWeb_server() {
		return web_server;
	}

	public void setWeb_server(String web_server) {
		this.web_server = web_server;
	}

	private String ip_address = "";

	public String getIp_address() {
		return ip_address;
	}

	public void setIp_address(String ip_address) {
		this.ip_address = ip_address;
	}

	private String ip_country = "";

	public String getIp_country() {
		return ip_country;
	}

	public void setIp_country(String ip_country) {
		this.ip_country = ip_country;
	}

	private String snapshoted_at = "";

	public String getSnapshoted_at() {
		return snapshoted_at;
	}

	public void setSnapshoted_at(String snapshoted_at) {
		this.snapshoted_at = snapshoted_at;
	}

	private String snapshot_request_id = "";

	public String getSnapshot_request_id() {
		return snapshot_request_id;
	}

	public void setSnapshot_request_id(String snapshot_request_id) {
		this.snapshot_request_id = snapshot_request_id;
	}

	private String snapshot_archive_url = "";

	public String getSnapshot_archive_url() {
		return snapshot_archive_url;
	}

	public void setSnapshot_archive_url(String snapshot_archive_url) {
		this.snapshot_archive_url = snapshot_archive_url;
	}

	private String snapshot_raster_url = "";

	public String getSnapshot_raster_url() {
		return snapshot_raster_url;
	}

	public void setSnapshot_raster_url(String snapshot_raster_url) {
		this.snapshot_raster_url = snapshot_raster_url;
	}

	/**
	 * Boxed, so a JSON null is stored as null instead of the starting value 0.
	 */
	private Integer snapshot_status = 0;

	public Integer getSnapshot_status() {
		return snapshot_status;
	}

	public void setSnapshot_status(Integer snapshot_status) {
		this.snapshot_status = snapshot_status;
	}

	private String snapshot_status_message = "";

	public String getSnapshot_status_message() {
		return snapshot_status_message;
	}

	public void setSnapshot_status_message(String snapshot_status_message) {
		this.snapshot_status_message = snapshot_status_message;
	}

	/**
	 * This is the only field with a non-empty default, so records that lack a section are written
	 * out as archive.
	 */
	private String section = "archive";

	public String getSection() {
		return section;
	}

	public void setSection(String section) {
		this.section = section;
	}

	/**
	 * Prints the raw stored mirror_url, not the prefixed form that getMirror_url returns.
	 */
	@Override
	public String toString() {
		return "ZonehEntry : id = " + id + " created_at = " + created_at + " targeted_url = " + targeted_url
				+ " mirror_url = " + mirror_url;
	}

	/**
	 * A new ObjectMapper is built on each call. Output goes through the public getters, so
	 * mirror_url appears prefixed. Serialisation failures propagate as JsonProcessingException.
	 */
	public String toJson() throws JsonProcessingException {
		ObjectMapper mapper = new ObjectMapper();
		return mapper.writeValueAsString(this);
	}

}
