/*
 * A profile held as inherited properties and identified by its name. Ordering, equality and hash
 * code all use the name property, so two profiles with the same name are equal whatever else they
 * hold. constructProfileId assigns a generated technical id on demand.
 */
package com.fenrerex.mediacentric.snalib.profiles;

import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.relationsextraction.atomic.SocialMediaComponent;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

public class Profile extends SocialMediaComponent implements Comparable<Profile> {

    public Profile() {
        super(Collections.emptyMap());        
    }
    
    public Profile(Map<String, Object> givenProperties) {
        super(givenProperties);
    }
    
    public Profile(String rawProfile) throws IOException {
        super(rawProfile);
    }

    @Override
    public int compareTo(Profile other) {
        
	return this.getProfileName().compareTo(other.getProfileName());

    }

    /**
     * Hashes the name followed by the current epoch milliseconds, so calls at different moments
     * would give different ids; putIfAbsent means only the first call on a profile stores one.
     */
    public void constructProfileId() {
        
        String rawProfileId = getProfileName() + new Date().getTime();
        this.putIfAbsent("MC_tech_profile_id", GlobalTools.constructHashMD5(rawProfileId));
        
    }
    
    /**
     * Requires exactly the same class and an equal name, consistent with hashCode.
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
            
            Profile other = (Profile) o;
            return this.compareTo(other) == 0;
            
        }
        
        return false;

    }

    public String getCategory() {
        
        return getStringProperty("category");
        
    }

    public String getProfileId() {
        
        return getStringProperty("MC_tech_profile_id");
        
    }

    public String getProfileName() {
        
        return getStringProperty("name");
        
    }

    @Override
    public int hashCode() {
        
        return getProfileName().hashCode();
        
    }
    
}
