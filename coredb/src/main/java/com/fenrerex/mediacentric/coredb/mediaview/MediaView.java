/*
 * Mutable holder of the media view, filled through its setters by a builder; only the uid is fixed
 * at construction. Under Jackson's NON_NULL inclusion a section whose setter was never called, or
 * was given null, is left out of the JSON. speechTranslated is a primitive, so it is always
 * written, false by default.
 */
package com.fenrerex.mediacentric.coredb.mediaview;

import com.fasterxml.jackson.annotation.JsonInclude;

/**
 * The media view of an audio or video document, written as mediaview_&lt;uid&gt;.json next to the
 * media for the viewer: the document's description and the exposed paths of the media and of the
 * results of its processings (speech transcript, waveform, video overview and faces).
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MediaView {

    /**
     * The only constructor argument and without a setter, so a view's uid cannot change.
     */
    private final String uid;

    private String mediaType;

    private String title;

    private String description;

    /**
     * Set together with languageName by the builder: this holds the language code, languageName
     * its English display name.
     */
    private String language;

    private String languageName;

    /**
     * The user's login, not the numeric user id read from the message.
     */
    private String owner;

    /**
     * Kept as the text found in the message, with no parsing or format check.
     */
    private String publicationDate;

    /**
     * The exposed path of the media file, not its local path on disk.
     */
    private String mediaUrl;

    private String speech;

    /**
     * False both when the original transcript is used and when there is none; check speech for
     * null to tell these apart.
     */
    private boolean speechTranslated;

    /**
     * Exposed path of the waveform image; stays null, and so absent from the JSON, when the image
     * was not made.
     */
    private String waveform;

    /**
     * Exposed path of the video summary, or of the overlay page when there is no summary.
     */
    private String overview;

    /**
     * Exposed path of the faces page; null when the page does not exist.
     */
    private String faces;

    public MediaView(String uid) {
        this.uid = uid;
    }

    public String getUid() {
        return uid;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguageName() {
        return languageName;
    }

    public void setLanguageName(String languageName) {
        this.languageName = languageName;
    }

    public String getOwner() {
        return owner;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    public String getPublicationDate() {
        return publicationDate;
    }

    public void setPublicationDate(String publicationDate) {
        this.publicationDate = publicationDate;
    }

    public String getMediaUrl() {
        return mediaUrl;
    }

    public void setMediaUrl(String mediaUrl) {
        this.mediaUrl = mediaUrl;
    }

    /** The speech transcript. */
    public String getSpeech() {
        return speech;
    }

    public void setSpeech(String speech) {
        this.speech = speech;
    }

    /** Whether the transcript is the translated one. */
    public boolean isSpeechTranslated() {
        return speechTranslated;
    }

    public void setSpeechTranslated(boolean speechTranslated) {
        this.speechTranslated = speechTranslated;
    }

    public String getWaveform() {
        return waveform;
    }

    public void setWaveform(String waveform) {
        this.waveform = waveform;
    }

    public String getOverview() {
        return overview;
    }

    public void setOverview(String overview) {
        this.overview = overview;
    }

    public String getFaces() {
        return faces;
    }

    public void setFaces(String faces) {
        this.faces = faces;
    }
}
