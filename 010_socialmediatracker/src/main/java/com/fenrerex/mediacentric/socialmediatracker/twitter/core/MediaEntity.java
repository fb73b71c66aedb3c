/*
 * Describes one media item read from JSON with underscore names: its URL, its type, an optional
 * path to a locally cached copy and a nested thumbnail. The cached path owns a file on disk, and
 * setInCache deletes the old file whenever the path changes.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class MediaEntity {
	private static final Logger LOGGER = LoggerFactory.getLogger(MediaEntity.class);

	private String mediaType;
	private String url;
	private String inCache;
	private MediaEntity thumbnail;

	private String detailsURL = null;
	private Date publicationDate = null;
	/**
	 * Defaults to true, so an entity counts as a profile photo unless told otherwise.
	 */
	private boolean isUserPhoto = true;

	/**
	 * @return true if it's a profile photo
	 */
	public boolean isIsUserPhoto() {
		return isUserPhoto;
	}

	/**
	 * @param isUserPhoto set to true if it is a profile photo
	 */
	public void setIsUserPhoto(boolean isUserPhoto) {
		this.isUserPhoto = isUserPhoto;
	}
	
	public String getMediaType() {
		return this.mediaType;
	}

	public void setMediaType(String mediaType) {
		this.mediaType = mediaType;
	}

	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getInCache() {
		return this.inCache;
	}

	public void setInCache(String inCache) {
		// If different deletes previous file if any
		if (!StringUtils.equals(this.inCache, inCache)) {
			this.deleteCached();
			this.inCache = inCache;
		}
	}

	/**
	 * Deletes a cached file if any
	 */
	public void deleteCached() {
		// Errors while deleting are logged, not thrown, and the field keeps its path afterwards;
		// only setInCache replaces it.
		if (StringUtils.isNotEmpty(this.inCache)) {
			try {
				Files.deleteIfExists(Paths.get(this.inCache));
			} catch (IOException ex) {
				LOGGER.error("Failed to delete cached image {} : {}", this.inCache, ex.getMessage());
			}
		}
	}

	public MediaEntity getThumbnail() {
		return this.thumbnail;
	}

	public void setThumbnail(MediaEntity thumbnail) {
		this.thumbnail = thumbnail;
	}

	public String getDetailsURL() {
		return detailsURL;
	}

	public void setDetailsURL(String detailsURL) {
		this.detailsURL = detailsURL;
	}

	public Date getPublicationDate() {
		return publicationDate;
	}

	public void setPublicationDate(Date publicationDate) {
		this.publicationDate = publicationDate;
	}
}
