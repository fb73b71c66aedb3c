/*
 * One event in a profile's history, held as inherited properties. Ordering uses eventId, while
 * constructProfileHistoryId fills a separate id property, and reads of eventDate go through
 * transformTimestamp.
 */
package com.fenrerex.mediacentric.snalib.profiles;

import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.relationsextraction.atomic.SocialMediaComponent;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class ProfileHistory extends SocialMediaComponent implements Comparable<ProfileHistory> {
    
    public ProfileHistory() {
        super(Collections.emptyMap());
    }
    
    public ProfileHistory(Map<String, Object> givenProperties) {
        super(givenProperties);
    }
    
    public ProfileHistory(String rawProfileHistory) throws IOException {
        super(rawProfileHistory);
    }

    @Override
    public int compareTo(ProfileHistory other) {
        
	return this.getEventId().compareTo(other.getEventId());

    }

    /**
     * Hashes the profile id followed by the current epoch milliseconds into id; putIfAbsent keeps
     * an id already stored.
     */
    public void constructProfileHistoryId() {

        String rawEventId = getProfileId() + new Date().getTime();
        this.putIfAbsent("id", GlobalTools.constructHashMD5(rawEventId));

    }
    
    public String getDetails() {
        
        return getStringProperty("eventDetail");
        
    }
    
    public String getEventId() {
        
        return getStringProperty("eventId");
        
    }
    
    public String getId() {
        
        return getStringProperty("id");
        
    }
    
    public String getProfileId() {
        
        return getStringProperty("MC_tech_profile_id");
        
    }
    
    /**
     * A missing or unreadable eventDate comes back as the current time.
     */
    public Date getTimestamp() {
        
        return GlobalTools.transformTimestamp(get("eventDate"));
        
    }
    
    public Integer getUserId() {
        
        return getIntProperty("userId");
        
    }
    
}
