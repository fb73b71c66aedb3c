/*
 * Represents an account's affiliation to a broadcaster as a property set inherited from
 * SocialMediaComponent, identified by its affiliation_id. Every constructor except the no-arg one
 * ends with constructAffiliationKey, which fills affiliation_id from broadcaster and user_account
 * only when none is stored yet. Ordering, equality and hashing all use that key, so two
 * affiliations with the same key are equal whatever else they hold.
 */
package com.fenrerex.mediacentric.snalib.profiles;

import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.relationsextraction.atomic.SocialMediaComponent;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class Affiliation extends SocialMediaComponent implements Comparable<Affiliation> {

    public Affiliation() {
        super(Collections.emptyMap());
    }
    
    /**
     * The broadcaster is stored as given, and the key built from it keeps that casing, unlike
     * GlobalTools.constructAffiliationKey, which normalises it: ("twitter", "Bob") gives
     * "twitter_bob".
     */
    public Affiliation(String broadcaster, String account) {
        
        this();
        
        Map<String, Object> properties = new HashMap<>();
        properties.put("broadcaster", broadcaster);
        properties.put("user_account", account);
        
        this.putAll(properties);
        constructAffiliationKey();
        
    }
    
    public Affiliation(Map<String, Object> givenProperties) {
        
        super(givenProperties);
        
        constructAffiliationKey();
        
    }
    
    /**
     * Parses a JSON object with Jackson. Nested objects in extended-JSON form holding $date or
     * $numberLong become Dates through transformTimestamp; when both are present, the $numberLong
     * value is put last and wins. Nested objects with neither are not stored at all; other values
     * are stored as parsed.
     */
    public Affiliation(String rawAffiliation) throws IOException {
        
        this();
        
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> affiliation = (Map<String, Object>) mapper.readValue(rawAffiliation, Map.class);
        
        for (Map.Entry<String, Object> affiliationPair : affiliation.entrySet()) {
            
            String key = affiliationPair.getKey();
            Object value = affiliationPair.getValue();
            
            if (value instanceof Map) {
                
                Map<String, Object> complexField = (Map<String, Object>) value;
                
                Object strDate = complexField.get("$date");
                if (strDate != null) {
                    this.put(key, GlobalTools.transformTimestamp(strDate));
                }
                
                Object longDate = complexField.get("$numberLong");
                if (longDate != null) {
                    this.put(key, GlobalTools.transformTimestamp(longDate));
                }
                
            } else {
                this.put(key, value);
            }
            
        }
        
        constructAffiliationKey();
        
    }
    
    /**
     * Being final, the constructors' call here cannot dispatch to a subclass override. putIfAbsent
     * keeps an affiliation_id already present, so a key supplied in the properties is never
     * replaced.
     */
    protected final void constructAffiliationKey() {
        
        String account = getStringProperty("user_account");
        this.putIfAbsent("affiliation_id", getBroadcaster() + "_" + account.toLowerCase(Locale.ROOT));
        
    }

    @Override
    public int compareTo(Affiliation other) {
	
        return this.getAffiliationKey().compareTo(other.getAffiliationKey());

    }
	
    /**
     * Requires exactly the same class and an equal affiliation key, matching hashCode.
     */
    @Override
    public boolean equals(Object o) {
        
        if (o == this) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (this.getClass() == o.getClass()) {
            
            Affiliation other = (Affiliation) o;
            return this.compareTo(other) == 0;
            
        }
        
        return false;
        
    }

    public String getAffiliationKey() {
        
        return getStringProperty("affiliation_id");
        
    }

    public String getAffiliationType() {
        
        return getStringProperty("account_type");
        
    }

    /**
     * An empty stored broadcaster is reported as "MC", which then also prefixes the keys generated
     * by constructAffiliationKey.
     */
    public String getBroadcaster() {
        
        String broadcaster = getStringProperty("broadcaster");
        
        if (broadcaster.isEmpty()) {
            broadcaster = "MC";
        }
        
        return broadcaster;
        
    }
    
    /**
     * Any value transformTimestamp cannot read, including a missing one, is reported as the
     * current time.
     */
    public Date getMembershipDate() {
        
        return GlobalTools.transformTimestamp(get("membership_date"));
        
    }
    
    public String getMembershipInfo() {
        
        return getStringProperty("membership_info");
        
    }
    
    @Override
    public int hashCode() {
        
        return getAffiliationKey().hashCode();
        
    }
    
    /**
     * Defaults to false when absent; a stored non-Boolean value makes the cast throw.
     */
    public boolean isAdmin() {
        
        return (Boolean) getOrDefault("is_admin", false);
        
    }
    
}
