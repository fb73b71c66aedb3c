/*
 * Holds the description of one media item as a plain serializable bean: an id, a page URL and a
 * download URL, a type string, a duration and an optional thumbnail that is itself a MediaEntity.
 * Every field starts as null, or 0 for the duration, until its setter is called.
 */
package com.fenrerex.mediacentric.commons.serialization;

import java.io.Serializable;

/**
 * A media (photo, video...) attached to a collected message, handed on with it for download.
 */
public class MediaEntity implements Serializable {

    /**
     * Changing this value makes forms serialized under the old value fail to deserialize.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String url;
    private String downloadUrl;
    private String mediaType;
    private int duration;
    /**
     * The thumbnail is serialized together with its parent, and toString prints it nested inside
     * the parent's text.
     */
    private MediaEntity thumbnail;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    /** Duration in seconds (videos). */
    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public MediaEntity getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(MediaEntity thumbnail) {
        this.thumbnail = thumbnail;
    }

    @Override
    public String toString() {
        // The thumbnail is printed through its own toString, so each level of a thumbnail chain
        // appears nested one level deeper.
        return "MediaEntity[id=" + id + ", type=" + mediaType + ", url=" + url + ", downloadUrl=" + downloadUrl
                + ", duration=" + duration + ", thumbnail=" + thumbnail + "]";
    }
}
