/*
 * A document attached to a profile, held as inherited properties and identified by doc_id, which
 * drives ordering, equality and hash code alike.
 */
package com.fenrerex.mediacentric.snalib.profiles;

import com.fenrerex.mediacentric.snalib.relationsextraction.atomic.SocialMediaComponent;

import java.io.IOException;
import java.util.Collections;
import java.util.Map;

public class ProfileDocument extends SocialMediaComponent implements Comparable<ProfileDocument> {

    public ProfileDocument() {
        super(Collections.emptyMap());
    }
    
    public ProfileDocument(Map<String, Object> givenProperties) {
        super(givenProperties);
    }
    
    public ProfileDocument(String rawDocument) throws IOException {
        super(rawDocument);
    }

    @Override
    public int compareTo(ProfileDocument other) {
        
	return this.getDocId().compareTo(other.getDocId());

    }

    /**
     * Requires exactly the same class and an equal doc_id, consistent with hashCode.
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
            
            ProfileDocument other = (ProfileDocument) o;
            return this.compareTo(other) == 0;
            
        }
        
        return false;
        
    }
    
    public String getDocId() {
        
        return getStringProperty("doc_id");
        
    }
    
    /**
     * Falls back to "has_document" when no relation is stored. The stored value is returned
     * through toString, so non-string values are accepted.
     */
    public String getRelation() {
        
        return getOrDefault("relation", "has_document").toString();
        
    }
    
    public String getType() {
        
        return getStringProperty("type");
        
    }
    
    @Override
    public int hashCode() {
        
        return getDocId().hashCode();
        
    }
    
}
