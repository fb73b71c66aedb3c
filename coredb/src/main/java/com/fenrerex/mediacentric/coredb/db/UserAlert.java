/*
 * JPA entity for one user alert, linked to its owner User and to an InformationContext through
 * foreign keys. It holds the filter text, a start date and last-check timestamp, recipients, SMS
 * options, a visibility string and an activation flag. Its key/value settings live in
 * UserAlertSettings rows and are loaded eagerly with the alert. Most fields have getters only, so
 * they change through the store rather than through this class.
 */
package com.fenrerex.mediacentric.coredb.db;

import java.io.Serializable;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * A user alert: a saved search (Solr filter) evaluated periodically, whose new matches are mailed
 * to its recipients. Feed id -1 (or null) means all feeds.
 */
@Entity
@Table(name = "user_alert")
public class UserAlert implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "user_alert_id")
    private Integer userAlertId;

    /**
     * The field holds the User entity, not a number; its foreign key is written to the user_id
     * column.
     */
    @ManyToOne
    @JoinColumn(name = "user_id")
    private User userId;

    @ManyToOne
    @JoinColumn(name = "context_id")
    private InformationContext contextId;

    /**
     * A new alert starts at -1; a loaded alert keeps the stored value, which may be null.
     */
    @Column(name = "feed_id")
    private Integer feedId = -1;

    @Column(name = "filter_name")
    private String filterName;

    @Column(name = "filter_string", columnDefinition = "TEXT")
    private String filterString;

    /**
     * TIMESTAMP keeps both date and time of day, not just the date.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "filter_start_date")
    private Date filterStartDate;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "last_check_date")
    private Date lastCheckDate;

    @Column(name = "alert_criticity")
    private String alertCriticity;

    @Column(name = "mandatory_send_time")
    private String mandatorySendTime;

    @Column(name = "recipients")
    private String recipients;

    @Column(name = "send_to_owner")
    private boolean sendToOwner;

    @Column(name = "sms_oncall")
    private boolean smsOncall;

    @Column(name = "sms_recipients")
    private String smsRecipients;

    @Column(name = "special_filter")
    private String specialFilter;

    @Column(name = "visibility")
    private String visibility;

    /**
     * A new alert is active unless setActivated(false) is called before it is stored.
     */
    @Column(name = "activated")
    private boolean activated = true;

    /**
     * The settings rows own the relation through their alert field, so adding to this set alone
     * writes nothing. Eager fetching loads the settings with the alert, so they can still be read
     * after DataManager closes its EntityManager.
     */
    @OneToMany(mappedBy = "alert", fetch = FetchType.EAGER)
    private Set<UserAlertSettings> userAlertSettingsSet = new LinkedHashSet<>();

    public Integer getUserAlertId() {
        return userAlertId;
    }

    public User getUserId() {
        return userId;
    }

    public void setUserId(User userId) {
        this.userId = userId;
    }

    public InformationContext getContextId() {
        return contextId;
    }

    public Integer getFeedId() {
        return feedId;
    }

    public String getFilterName() {
        return filterName;
    }

    public void setFilterName(String filterName) {
        this.filterName = filterName;
    }

    public String getFilterString() {
        return filterString;
    }

    public void setFilterString(String filterString) {
        this.filterString = filterString;
    }

    public Date getFilterStartDate() {
        return filterStartDate;
    }

    public Date getLastCheckDate() {
        return lastCheckDate;
    }

    public String getAlertCriticity() {
        return alertCriticity;
    }

    public String getMandatorySendTime() {
        return mandatorySendTime;
    }

    public String getRecipients() {
        return recipients;
    }

    public boolean getSendToOwner() {
        return sendToOwner;
    }

    public boolean getSmsOncall() {
        return smsOncall;
    }

    public String getSmsRecipients() {
        return smsRecipients;
    }

    public String getSpecialFilter() {
        return specialFilter;
    }

    public String getVisibility() {
        return visibility;
    }

    public boolean isActivated() {
        return activated;
    }

    public void setActivated(boolean activated) {
        this.activated = activated;
    }

    /**
     * This returns the field itself, not a copy, so a caller's changes alter the alert's own set.
     */
    public Set<UserAlertSettings> getUserAlertSettingsSet() {
        return userAlertSettingsSet;
    }
}
