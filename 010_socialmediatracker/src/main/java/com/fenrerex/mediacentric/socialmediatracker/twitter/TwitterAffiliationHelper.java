/*
 * Turns a twitter4j User into two flat records: a header map of profile fields for a message, and
 * a Neo4jAffiliation that carries the same fields plus counts, flags, description links and image
 * URLs. Both builders pass each optional value through an insert helper that skips null or empty
 * values, so a missing profile field leaves no key at all rather than an empty one. The interface
 * holds only static methods and keeps no state.
 */
package com.fenrerex.mediacentric.socialmediatracker.twitter;

import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

import twitter4j.URLEntity;
import twitter4j.User;

public interface TwitterAffiliationHelper {


    static Map<String, Object> getUserHeaders(User user) {
        Map<String, Object> headers = new HashMap<>();

        insertFieldInHeader(user.getLocation(), headers, "mc_doc_user_location");
        insertFieldInHeader(user.getName(), headers, "mc_doc_user_name");
        insertFieldInHeader(user.getScreenName(), headers, "mc_doc_user_account");
        insertFieldInHeader(Long.toString(user.getId()),headers, "mc_doc_user_id");
        insertFieldInHeader(user.getTimeZone(), headers, "mc_doc_time_zone");

        // Twitter gives the offset in seconds; hh truncates toward zero and mm keeps only the
        // absolute leftover minutes, so 19800 gives hh 5, mm 30 and "GMT+5:30", and -12600 gives
        // "GMT-3:30".
        int utcOffset = user.getUtcOffset();
        int hh = utcOffset / 3600;
        int mm = Math.abs((utcOffset % 3600) / 60);
        String utcOffsetStr = String.format("GMT%+02d:%02d", hh, mm);
        insertFieldInHeader(utcOffsetStr, headers, "utc_offset");

        insertFieldInHeader("https://twitter.com/" + user.getScreenName(), headers, "mc_doc_profile_link");

        return headers;
    }

    static Neo4jAffiliation getUserAffiliation(User user, CountryISOCodeFactory countryISOCodeFactory) {
        Neo4jAffiliation affiliation = new Neo4jAffiliation();

        affiliation.setBroadcaster("Twitter");
        affiliation.setAccountType("account");
        affiliation.setUserId(Long.toString(user.getId()));

        String lang = user.getLang();
        // Only a non-empty language is converted: the two-letter code is looked up through the
        // country factory and its code2b form is stored.
        if (!StringUtils.isEmpty(lang)) {
            insertFieldInAffiliation(countryISOCodeFactory.getLanguageISOCodeFactory().getLanguageIsoCodeByBigramm(lang).getCode2b(), affiliation, "mc_doc_lang");
        }
        insertFieldInAffiliation(user.getLocation(), affiliation, "mc_doc_user_location");
        insertFieldInAffiliation(user.getName(), affiliation, "mc_doc_user_name");
        insertFieldInAffiliation(user.getScreenName(), affiliation, "mc_doc_user_account");
        // the graph keys the affiliation (Twitter_<account>) by its user_account
        affiliation.setUserAccount(user.getScreenName());
        insertFieldInAffiliation(user.getTimeZone(), affiliation, "mc_doc_time_zone");

        int utcOffset = user.getUtcOffset();
        int hh = utcOffset / 3600;
        int mm = Math.abs((utcOffset % 3600) / 60);
        String utcOffsetStr = String.format("GMT%+02d:%02d", hh, mm);
        insertFieldInAffiliation(utcOffsetStr, affiliation, "utc_offset");


        affiliation.setProfileLink("https://twitter.com/" + user.getScreenName());
        insertFieldInAffiliation(user.getCreatedAt(), affiliation, "mc_doc_account_created_at");
        insertFieldInAffiliation(user.getDescription(), affiliation, "mc_doc_description");
        // Primitive booleans and counts are boxed here, so they are never null or empty and are
        // always stored, false and 0 included.
        insertFieldInAffiliation(user.isVerified(), affiliation, "mc_doc_is_verified");
        insertFieldInAffiliation(user.isGeoEnabled(), affiliation, "mc_doc_geo_enabled");

        URLEntity[] entities = user.getDescriptionURLEntities();
        if (entities != null && entities.length > 0) {
            // The URLEntity array itself is stored, not a text form, and only when the description
            // holds at least one link.
            affiliation.put("mc_doc_url", entities);
        }

        String imgUrl = user.getProfileImageURL();
        if (StringUtils.isNotEmpty(imgUrl)) {
            // Drops the _normal and _bigger size markers from the avatar URL before storing it.
            affiliation.setProfileImgUrl(imgUrl.replaceAll("_normal", "").replaceAll("_bigger", ""));
        }

        insertFieldInAffiliation(user.getProfileBackgroundImageURL(), affiliation, "mc_doc_profile_background_image_url");
        insertFieldInAffiliation(user.getFollowersCount(), affiliation, "mc_doc_followers_count");
        insertFieldInAffiliation(user.getFriendsCount(), affiliation, "mc_doc_friends_count");
        insertFieldInAffiliation(user.getListedCount(), affiliation, "mc_doc_listed_count");
        insertFieldInAffiliation(user.getStatusesCount(), affiliation, "mc_doc_statuses_count");
        insertFieldInAffiliation(user.isContributorsEnabled(), affiliation, "mc_doc_is_contributor_enabled");
        insertFieldInAffiliation(user.isTranslator(), affiliation, "mc_doc_is_translator");
        insertFieldInAffiliation(user.isProtected(), affiliation, "mc_doc_is_protected");

        String[] withheldInCountries = user.getWithheldInCountries();
        if (withheldInCountries != null && withheldInCountries.length != 0) {
            // join with no separator concatenates the codes, so {"DE","FR"} is stored as "DEFR".
            affiliation.put("withheld_in_countries", StringUtils.join(withheldInCountries));
        }

        return affiliation;
    }

    /**
     * A value counts as empty when its toString() is empty; the value itself, not its string, is
     * what goes into the map.
     */
    static void insertFieldInHeader(Object value, Map<String, Object> headers, String key) {
        if (value != null && !value.toString().isEmpty()) {
            headers.put(key, value);
        }
    }

    static void insertFieldInAffiliation(Object value, Neo4jAffiliation affiliation, String key){
        if (value != null && !value.toString().isEmpty()) {
            affiliation.put(key, value);
        }
    }
}
