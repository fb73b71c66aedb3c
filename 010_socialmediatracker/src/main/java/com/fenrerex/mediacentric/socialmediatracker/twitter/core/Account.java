/*
 * Holds a social account profile read from JSON with underscore property names, ignoring unknown
 * fields, and turns it into a Neo4jAffiliation for storage. The counts and details maps may be
 * null; their getters hand back an empty map instead, which toAffiliation relies on when it
 * flattens them into affiliation keys. getAccountType rewrites the value "people" to "account",
 * and each affiliation gets that rewritten value.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter.core;

import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.annotation.JsonNaming;
import com.google.gson.annotations.Expose;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

@JsonNaming(PropertyNamingStrategy.LowerCaseWithUnderscoresStrategy.class)
@JsonIgnoreProperties(ignoreUnknown = true)
public class Account
{

    public enum Type
    {
        GROUP, USER, PAGE, EVENT;

        @Override
        public String toString()
        {
            // Lowercases the constant name, e.g. GROUP gives "group".
            return super.toString().toLowerCase();
        }
    }

    @Expose
    private String broadcaster;
    @Expose
    private String userAccount;
    @Expose
    private String userName;
    @Expose
    private String userId;
    @Expose
    private String accountType;
    @Expose
    private Map<String, Integer> counts;
    @Expose
    private Map<String, Object> details;
    @Expose
    private String lang;
    @Expose
    private String profileLink;
    @Expose
    private MediaEntity profileImg;
    @Expose
    private Date creationDate;

    public Account()
    {
        // The no-argument constructor, which JSON mapping needs, fills a fixed broadcaster name
        // and an empty type and id; deserialized fields then replace them.
        this.broadcaster = "Facebook";
        this.accountType = "";
        this.userId = "";
    }

    public Account(String broadcasterName, String accountType, String userId)
    {
        this.broadcaster = broadcasterName;
        this.accountType = accountType;
        this.userId = userId;
    }

    public final String getBroadcaster()
    {
        return this.broadcaster;
    }

    public final void setBroadcaster(String broadcaster)
    {
        this.broadcaster = broadcaster;
    }

    public final String getLang()
    {
        return this.lang;
    }

    public final void setLang(String lang)
    {
        this.lang = lang;
    }

    public final String getUserAccount()
    {
        return this.userAccount;
    }

    public final void setUserAccount(String userAccount)
    {
        this.userAccount = userAccount;
    }

    public final String getUserName()
    {
        return this.userName;
    }

    public final void setUserName(String userName)
    {
        this.userName = userName;
    }

    public final String getUserId()
    {
        return this.userId;
    }

    public final void setUserId(String userId)
    {
        this.userId = userId;
    }

    public final String getAccountType()
    {
        // Only the exact value "people" is rewritten; any other value, including null, is returned
        // unchanged.
        if ("people".equals(this.accountType))
        {
            return "account";
        }
        else
        {
            return this.accountType;
        }
    }

    public final void setAccountType(String accountType)
    {
        this.accountType = accountType;
    }

    public final String getProfileLink()
    {
        return this.profileLink;
    }

    public final void setProfileLink(String profileLink)
    {
        this.profileLink = profileLink;
    }

    public final MediaEntity getProfileImg()
    {
        return this.profileImg;
    }

    public final void setProfileImg(MediaEntity profileImg)
    {
        this.profileImg = profileImg;
    }

    public final Map<String, Integer> getCounts()
    {
        // A missing map yields a fresh empty map that is not stored, so adding entries to it does
        // not change this account.
        return this.counts == null ? new HashMap<>() : this.counts;
    }

    public final void setCounts(Map<String, Integer> counts)
    {
        this.counts = counts;
    }

    public final int getCount(String item)
    {
        // Returns -1 when there are no counts or the item is absent, so a real zero can be told
        // apart from a missing value.
        if (this.counts != null && this.counts.containsKey(item))
        {
            return this.counts.get(item);
        }
        return -1;
    }

    public final Map<String, Object> getDetails()
    {
        return this.details == null ? new HashMap<>() : this.details;
    }

    public final void setDetails(Map<String, Object> details)
    {
        this.details = details;
    }

    public Date getCreationDate()
    {
        return this.creationDate;
    }

    public void setCreationDate(Date creationDate)
    {
        this.creationDate = creationDate;
    }

    public Neo4jAffiliation toAffiliation()
    {
        final Neo4jAffiliation affiliation = new Neo4jAffiliation();
        affiliation.setBroadcaster(this.getBroadcaster());
        affiliation.setAccountType(this.getAccountType());
        // A null user id is skipped rather than copied.
        if (this.getUserId() != null)
        {
            affiliation.setUserId(this.getUserId());
        }
        affiliation.setUserAccount(this.getUserAccount());
        affiliation.setUserName(this.getUserName());

        affiliation.setProfileLink(this.getProfileLink());

        // The image url is copied only when a profile image is set, and its cached path only when
        // that path is also non-null.
        if (this.getProfileImg() != null)
        {
            affiliation.setProfileImgUrl(this.getProfileImg().getUrl());
            if (this.getProfileImg().getInCache() != null)
            {
                affiliation.setCachedProfileImg(this.getProfileImg().getInCache());
            }
        }

        // Creation date
        if (this.getCreationDate() != null)
        {
            affiliation.setAccountCreatedAt(this.getCreationDate());
        }

        // Counts
        for (final Map.Entry e : this.getCounts().entrySet())
        {
            // Each count becomes a key with "_count" appended, e.g. {"followers": 12} is put as
            // "followers_count" = 12.
            affiliation.put(e.getKey() + "_count", e.getValue());
        }
        // Details
        for (final Map.Entry e : this.getDetails().entrySet())
        {
            // Nested map values are spread into top-level keys. If the affiliation already holds a
            // value for a key, the new one is appended after " - ", e.g. "Paris" then "Lyon" gives
            // "Paris - Lyon".
            if (e.getValue() instanceof Map)
            {
                final Map<String, String> submap = (Map) e.getValue();
                for (final String k : submap.keySet())
                {
                    String curval = (String) affiliation.get(k);
                    if (curval == null)
                    {
                        affiliation.put(k, submap.get(k));
                    }
                    else
                    {
                        curval = curval + " - " + submap.get(k);
                        affiliation.put(k, curval);
                    }
                }
            }
            else if (e.getValue() instanceof List)
            {
                // A list is joined with " - " only when its first element is a String, e.g. ["a",
                // "b"] gives "a - b"; empty lists and lists starting with another type are left
                // out.
                final Object item = ((List) e.getValue()).isEmpty() ? null : ((List) e.getValue()).get(0);
                if (item instanceof String)
                {
                    affiliation.put(e.getKey().toString(), StringUtils.join((List) e.getValue(), " - "));
                }
            }
            else
            {
                // Any other value, including null, is put unchanged under the detail key.
                affiliation.put(e.getKey().toString(), e.getValue());
            }
        }

        // Stamped with the time of conversion, so converting the same account twice gives
        // different collection dates.
        affiliation.setCollectedAt(new Date());

        return affiliation;
    }
}
