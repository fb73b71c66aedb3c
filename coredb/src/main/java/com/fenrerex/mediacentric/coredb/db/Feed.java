package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;

/**
 * A feed: one source the platform collects from, with its queries (newest last) and its key/value
 * settings. Status 1 is active, 0 inactive. The Twitter feed "Lost and found" receives the tweets no
 * other feed claims (named query Feed.lostAndFound).
 */
@Entity
@Table(name = "feed")
@NamedQuery(name = "Feed.lostAndFound",
        query = "SELECT f FROM Feed f WHERE f.name = 'Lost and found' AND f.module.name = 'Twitter' ORDER BY f.feedId")
public class Feed implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "feed_id")
    private Integer feedId;

    @Column(name = "name")
    private String name;

    @Column(name = "description", length = 2048)
    private String description;

    @Column(name = "media_type")
    private String mediaType;

    @Column(name = "status")
    private int status = 1;

    @Column(name = "user_id")
    private Integer userId;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "creation_date")
    private Date creationDate = new Date();

    @ManyToOne
    @JoinColumn(name = "broadcaster_id")
    private MediumEntity broadcaster;

    @ManyToOne
    @JoinColumn(name = "content_provider_id")
    private MediumEntity contentProvider;

    @ManyToOne
    @JoinColumn(name = "broadcaster_category_id")
    private BroadcasterCategory broadcasterCategory;

    @ManyToOne
    @JoinColumn(name = "category_id")
    private FeedCategory category;

    @ManyToOne
    @JoinColumn(name = "country")
    private Country country;

    @ManyToOne
    @JoinColumn(name = "language")
    private Language language;

    @ManyToOne
    @JoinColumn(name = "device_id")
    private Device device;

    @ManyToOne
    @JoinColumn(name = "module_id")
    private Module module;

    @ManyToOne
    @JoinColumn(name = "context_id")
    private InformationContext contextId;

    // read by its own select: joined with the settings, the list would repeat its rows
    @OneToMany(mappedBy = "feed", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    @Fetch(FetchMode.SELECT)
    @OrderBy("feedQueryId ASC")
    private List<FeedQuery> queries = new ArrayList<>();

    @OneToMany(mappedBy = "feed", cascade = CascadeType.ALL, orphanRemoval = true, fetch = FetchType.EAGER)
    private Set<FeedSettings> settings = new LinkedHashSet<>();

    public Integer getFeedId() {
        return feedId;
    }

    /** Adds a query; it becomes the feed's current query. */
    public void addQuery(FeedQuery query) {
        query.setFeed(this);
        queries.add(query);
    }

    /**
     * Gives the queries added since the feed was read the ids they got when the stored copy of the
     * feed was saved, so that saving this feed again does not add them twice.
     */
    public void takeQueryIds(Feed stored) {
        for (int i = 0; i < queries.size() && i < stored.queries.size(); i++) {
            queries.get(i).takeId(stored.queries.get(i));
        }
    }

    /**
     * Takes an edit of this feed that a feed creator built as a new feed: the fields it sets, its
     * settings, and its queries, which replace the feed's queries when they differ.
     */
    public void takeEdit(Feed edit) {
        name = edit.name != null ? edit.name : name;
        description = edit.description != null ? edit.description : description;
        mediaType = edit.mediaType != null ? edit.mediaType : mediaType;
        broadcaster = edit.broadcaster != null ? edit.broadcaster : broadcaster;
        contentProvider = edit.contentProvider != null ? edit.contentProvider : contentProvider;
        broadcasterCategory = edit.broadcasterCategory != null ? edit.broadcasterCategory : broadcasterCategory;
        category = edit.category != null ? edit.category : category;
        country = edit.country != null ? edit.country : country;
        language = edit.language != null ? edit.language : language;
        device = edit.device != null ? edit.device : device;
        module = edit.module != null ? edit.module : module;
        contextId = edit.contextId != null ? edit.contextId : contextId;
        if (!edit.queries.isEmpty() && !Objects.equals(texts(edit.queries), texts(queries))) {
            queries.clear();
            new ArrayList<>(edit.queries).forEach(this::addQuery);
        }
        for (FeedSettings setting : edit.settings) {
            String key = setting.getFeedSettingsPK().getSKey();
            FeedSettings own = getSetting(key);
            if (own == null) {
                own = new FeedSettings(this, key);
                settings.add(own);
            }
            own.setSValue(setting.getSValue());
        }
    }

    private static List<String> texts(List<FeedQuery> queries) {
        return queries.stream().map(FeedQuery::getQuery).collect(Collectors.toList());
    }

    public List<FeedQuery> getQueries() {
        return queries;
    }

    /** The text of the newest query, or null when the feed has none. */
    public String getQuery() {
        return queries.isEmpty() ? null : queries.get(queries.size() - 1).getQuery();
    }

    /** The setting stored under the key, or null. */
    public FeedSettings getSetting(FeedSettingsEnum key) {
        return getSetting(key.name());
    }

    /** The value of the setting, or "" when the feed has no such setting (see {@link #containsKey}). */
    public String get(FeedSettingsEnum key) {
        return getSettingSValue(key, "");
    }

    /** The setting stored under the key (a FeedSettingsEnum name or a free "meta" key), or null. */
    public FeedSettings getSetting(String key) {
        for (FeedSettings setting : settings) {
            if (setting.getFeedSettingsPK().getSKey().equals(key)) {
                return setting;
            }
        }
        return null;
    }

    /** The value of the setting, or the default when the feed has no such setting or no value. */
    public String getSettingSValue(FeedSettingsEnum key, String defaultValue) {
        FeedSettings setting = getSetting(key);
        return setting == null || setting.getSValue() == null ? defaultValue : setting.getSValue();
    }

    public boolean containsKey(FeedSettingsEnum key) {
        return getSetting(key) != null;
    }

    /** Sets (creating it if needed) the value of a setting and returns the setting. */
    public FeedSettings set(FeedSettingsEnum key, String value) {
        FeedSettings setting = getSetting(key);
        if (setting == null) {
            setting = new FeedSettings(this, key.name());
            settings.add(setting);
        }
        setting.setSValue(value);
        return setting;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getMediaType() {
        return mediaType;
    }

    public void setMediaType(String mediaType) {
        this.mediaType = mediaType;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Date getCreationDate() {
        return creationDate;
    }

    public void setCreationDate(Date creationDate) {
        this.creationDate = creationDate;
    }

    public MediumEntity getBroadcaster() {
        return broadcaster;
    }

    public void setBroadcaster(MediumEntity broadcaster) {
        this.broadcaster = broadcaster;
    }

    public MediumEntity getContentProvider() {
        return contentProvider;
    }

    public void setContentProvider(MediumEntity contentProvider) {
        this.contentProvider = contentProvider;
    }

    public BroadcasterCategory getBroadcasterCategory() {
        return broadcasterCategory;
    }

    public void setBroadcasterCategory(BroadcasterCategory broadcasterCategory) {
        this.broadcasterCategory = broadcasterCategory;
    }

    public FeedCategory getCategory() {
        return category;
    }

    public void setCategory(FeedCategory category) {
        this.category = category;
    }

    public Country getCountry() {
        return country;
    }

    public void setCountry(Country country) {
        this.country = country;
    }

    public Language getLanguage() {
        return language;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Module getModule() {
        return module;
    }

    public void setModule(Module module) {
        this.module = module;
    }

    public void setContextId(InformationContext contextId) {
        this.contextId = contextId;
    }
}
