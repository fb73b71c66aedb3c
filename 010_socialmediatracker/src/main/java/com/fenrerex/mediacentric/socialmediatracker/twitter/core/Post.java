/*
 * Represents a crawled post read from JSON with underscore names: author, content, dates, counts,
 * comments, the post it shares and where it was posted. The URL, media and hashtag lists are
 * created once and never replaced; their setters append, so repeated calls or JSON input add to
 * what is there. getPostId derives an id for shares that have none, built from the author and the
 * shared post.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Post {

	protected static final Logger LOGGER = LoggerFactory.getLogger(Post.class);

	public enum Privacy {
		PUBLIC, FRIENDS, MEMBERS;

		public String toString() {
			return super.toString().toLowerCase(Locale.ROOT);
		}
	}

	@Expose
	private Account author;

	@Expose
	private String type;
	@Expose
	private String postId;
	@Expose
	private String postLink;
	/**
	 * The Z in the pattern is quoted text, not a zone field; the zone used when formatting comes
	 * from Jackson's settings.
	 */
	@Expose
	@JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss'Z'")
	private Date publicationDate;
	@Expose
	private String title;
	@Expose
	private String textContent;
	@Expose
	private final List<String> urlEntities;
	@Expose
	private final List<MediaEntity> mediaEntities;
	@Expose
	private Map<String, Integer> counts;
	@Expose
	private List<Post> comments;
	@Expose
	private Post sharedFrom;
	@Expose
	private Account postedTo;
	@Expose
	private final List<String> hashtagEntities;
	@Expose
	private boolean isShare;
	@Expose
	private String privacy;

	public Post() {
		// A new post has a default Account as author, empty lists, is not a share, and has privacy
		// "public".
		this.author = new Account();
		this.comments = new ArrayList<>();
		this.urlEntities = new ArrayList<>();
		this.mediaEntities = new ArrayList<>();
		this.hashtagEntities = new ArrayList<>();
		this.isShare = false;
		this.privacy = Privacy.PUBLIC.toString(); // Set public by default
	}

	public Account getAuthor() {
		return this.author;
	}

	public void setAuthor(Account author) {
		this.author = author;
	}

	public String getPostId() {
		// for Share post, concatenates author account name and shared post id
		if (this.postId == null && this.getAuthor() != null && this.sharedFrom != null) {
			return String.format("%s_%s", this.author.getUserAccount(), this.sharedFrom.getPostId());
		}
		return this.postId;
	}

	public void setPostId(String postId) {
		this.postId = postId;
	}

	public String getType() {
		return this.type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public Account getPostedTo() {
		return this.postedTo;
	}

	public void setPostedTo(Account postedTo) {
		this.postedTo = postedTo;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getPostLink() {
		return this.postLink;
	}

	public void setPostLink(String postLink) {
		this.postLink = postLink;
	}

	public String getTextContent() {
		return this.textContent;
	}

	public void setTextContent(String textContent) {
		this.textContent = textContent;
	}

	public Date getPublicationDate() {
		return this.publicationDate;
	}

	public void setPublicationDate(Date date) {
		this.publicationDate = date;
	}

	public List<Post> getComments() {
		return this.comments;
	}

	public void setComments(List<Post> comments) {
		// Replaces the comment list outright, unlike the entity setters, and accepts null.
		this.comments = comments;
	}

	public Post getSharedFrom() {
		return this.sharedFrom;
	}

	public void setSharedFrom(Post sharedFrom) {
		this.sharedFrom = sharedFrom;
	}

	public Map<String, Integer> getCounts() {
		return this.counts;
	}

	/**
	 * Shortcut to the "reactions" count
	 *
	 * @return
	 */
	public Integer getLikesCount() {
		if (this.counts != null) {
			// Null either when there are no counts or when "reactions" is absent.
			return this.counts.get("reactions");
		}
		return null;
	}

	/**
	 * Shortcut to the "comments" count
	 *
	 * @return
	 */
	public Integer getCommentsCount() {
		if (this.counts != null) {
			// Same as getLikesCount, keyed on "comments".
			return this.counts.get("comments");
		}
		return null;
	}

	public void setCounts(Map<String, Integer> counts) {
		this.counts = counts;
	}

	public void setUrlEntities(List<String> urlEntities) {
		if (urlEntities != null) {
			// Appends to the existing list instead of replacing it; null is ignored, so the field
			// is never null.
			this.urlEntities.addAll(urlEntities);
		}
	}

	public List<String> getUrlEntities() {
		return this.urlEntities;
	}

	public void setMediaEntities(List<MediaEntity> mediaEntities) {
		if (mediaEntities != null) {
			this.mediaEntities.addAll(mediaEntities);
		}
	}

	public List<MediaEntity> getMediaEntities() {
		// Returns the live list, so changes made by callers show up in this post.
		return this.mediaEntities;
	}

	public void setHashtagEntities(List<String> hashtagEntities) {
		if (hashtagEntities != null) {
			this.hashtagEntities.addAll(hashtagEntities);
		}
	}

	public List<String> getHashtagEntities() {
		return this.hashtagEntities;
	}

	/**
	 * With the "is" getter prefix, JSON mapping names this property "is_share".
	 */
	public boolean isIsShare() {
		return this.isShare;
	}

	public void setIsShare(boolean share) {
		isShare = share;
	}

	public void setPrivacy(String privacy) {
		this.privacy = privacy;
	}

	public String getPrivacy() {
		return privacy;
	}
}
