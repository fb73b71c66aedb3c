/*
 * A named folder of profiles, held as inherited properties and identified by its technical folder
 * id; parent_folder names another folder. Both non-empty constructors call initFolder, which fills
 * in a creation date and a generated id when they are absent. The no-arg constructor does not, so
 * such a folder has no id until setFolderId is used.
 */
package com.fenrerex.mediacentric.snalib.profiles;

import com.fenrerex.mediacentric.snalib.GlobalTools;
import com.fenrerex.mediacentric.snalib.relationsextraction.atomic.SocialMediaComponent;

import java.io.IOException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.Objects;

public class ProfileFolder extends SocialMediaComponent implements Comparable<ProfileFolder>, Serializable {
    
    public ProfileFolder() {
        super(Collections.emptyMap());
    }
    
    public ProfileFolder(Map<String, Object> givenProperties) {

        super(givenProperties);
        
        initFolder();
        
    }
    
    public ProfileFolder(String rawFolder) throws IOException {
    
        super(rawFolder);
        
        initFolder();
        
    }
    
    /**
     * Both values come from the same now. The id is the MD5 of the name followed by Date.toString
     * of now, which has second precision, so two folders with the same name created within one
     * second get the same id. Stored values for either field are kept.
     */
    private void initFolder() {
        
        Date now = new Date();
        putIfAbsent("creation_date", now);
        
        String rawFolderId = getName() + now;
        putIfAbsent("MC_tech_folder_id", GlobalTools.constructHashMD5(rawFolderId));        
        
    }

    @Override
    public int compareTo(ProfileFolder other) {
        
	return this.getFolderId().compareTo(other.getFolderId());

    }
    
    /**
     * Compares folder ids with Objects.equals, so two folders without ids count as equal; hashCode
     * uses the same id.
     */
    @Override
    public boolean equals(Object obj) {
    
        if (this == obj) {
            return true;
        }
        
        if (obj == null) {
            return false;
        }
        
        if (getClass() != obj.getClass()) {
            return false;
        }
        
        final ProfileFolder other = (ProfileFolder) obj;
        
        return Objects.equals(this.getFolderId(), other.getFolderId());
    
    }
    
    public Date getCreationDate() {
        
        return getDate("creation_date");
        
    }
    
    public String getFolderId() {
        
        return getStringProperty("MC_tech_folder_id");
        
    }
    
    public String getName() {
        
        return getStringProperty("name");
        
    }
    
    public String getParent() {
        
        return getStringProperty("parent_folder");
        
    }
    
    /**
     * Only the folder id feeds the hash, e.g. a null id gives 29 * 7 + 0 = 203.
     */
    @Override
    public int hashCode() {
    
        int hash = 7;
        hash = 29 * hash + Objects.hashCode(this.getFolderId());
        
        return hash;
    
    }
    
    public void setFolderId(String folderId) {
    
            this.put("MC_tech_folder_id", folderId);
    
    }
    
    public void setName(String name) {
    
        this.put("name", name);
    
    }
    
    public void setParent(String parentName) {
    
        this.put("parent_folder", parentName);
    
    }
    
    @Override
    public String toString() {
    
        return "ProfileFolder{id=" + getFolderId() + ", name=" + getName() + '}';
    
    }
    
}
