package com.fenrerex.mediacentric.coredb.neo4j;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.io.FilenameUtils;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.snalib.profiles.Affiliation;

/**
 * A social-network account as the graph (009's affiliation extension) stores it: a property bag
 * (snake_case keys: broadcaster, user_account, user_id, user_name, profile_link...) sent as JSON.
 * Its key is the broadcaster and the lower-cased account ("Twitter_alice").
 */
public class Neo4jAffiliation extends Affiliation {

    private static final long serialVersionUID = 1L;

    /** The key, made when the broadcaster and the account are known. */
    @Override
    public String getAffiliationKey() {
        if (!containsKey("affiliation_id") && !getUserAccount().isEmpty()) {
            put("affiliation_id", processBroadcaster(getBroadcaster()) + "_" + getUserAccount().toLowerCase(Locale.ROOT));
        }
        return super.getAffiliationKey();
    }

    /** The JSON of the affiliation, its key included. */
    @Override
    public String toJson() {
        getAffiliationKey();
        return super.toJson();
    }

    /** The broadcaster as the graph spells it in keys ("vk", "YouTube", else capitalised). */
    private static String processBroadcaster(String broadcaster) {
        if (broadcaster.equalsIgnoreCase("vk")) {
            return "vk";
        }
        if (broadcaster.equalsIgnoreCase("YouTube")) {
            return "YouTube";
        }
        return broadcaster.substring(0, 1).toUpperCase(Locale.ROOT) + broadcaster.substring(1).toLowerCase(Locale.ROOT);
    }

    public void setBroadcaster(String broadcaster) {
        put("broadcaster", broadcaster);
    }

    public void setAccountType(String accountType) {
        put("account_type", accountType);
    }

    public String getUserId() {
        return getStringProperty("user_id");
    }

    public void setUserId(String userId) {
        put("user_id", userId);
    }

    public String getUserAccount() {
        return getStringProperty("user_account");
    }

    public void setUserAccount(String userAccount) {
        put("user_account", userAccount);
    }

    public String getUserName() {
        return getStringProperty("user_name");
    }

    public void setUserName(String userName) {
        put("user_name", userName);
    }

    public String getProfileLink() {
        return getStringProperty("profile_link");
    }

    public void setProfileLink(String profileLink) {
        put("profile_link", profileLink);
    }

    public String getProfileImgUrl() {
        return getStringProperty("profile_img_url");
    }

    public void setProfileImgUrl(String profileImgUrl) {
        put("profile_img_url", profileImgUrl);
    }

    /** Local copy of the profile image already downloaded by the collector, or "". */
    public String getCachedProfileImg() {
        return getStringProperty("cached_profile_img");
    }

    public void setCachedProfileImg(String cachedProfileImg) {
        put("cached_profile_img", cachedProfileImg);
    }

    public void setAccountCreatedAt(Date date) {
        put("account_created_at", date);
    }

    public void setCollectedAt(Date date) {
        put("collected_at", date);
    }

    public void setVerified(Object verified) {
        put("verified", verified);
    }

    /**
     * Where the profile image of that URL is kept: IMG_REPOSITORY/profiles/broadcaster/ the MD5 of
     * the URL with the URL's extension (".jpg" when it has none); null for a blank URL or when no
     * image repository is set.
     */
    public String getImagePathForUrl(String url) {
        String repository = ApplicationProperties.getInstance().IMG_REPOSITORY;
        if (url == null || url.isBlank() || repository == null) {
            return null;
        }
        String extension = FilenameUtils.getExtension(url.replaceAll("[?#].*$", ""));
        extension = extension.matches("[A-Za-z0-9]{1,5}") ? extension.toLowerCase(Locale.ROOT) : "jpg";
        return Paths.get(repository, "profiles",
                getBroadcaster().toLowerCase(Locale.ROOT), DigestUtils.md5Hex(url) + "." + extension).toString();
    }

    /** Records the local profile image and its thumbnail. */
    public void setProfileImages(Path image, Path thumbnail) {
        put("profile_img", image.toString());
        put("profile_img_small", thumbnail.toString());
    }
}
