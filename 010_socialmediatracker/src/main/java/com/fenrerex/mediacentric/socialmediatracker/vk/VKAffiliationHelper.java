/*
 * Converts VK user and group records into Neo4jAffiliation objects and resolves VK country codes
 * and sex codes to text. Both affiliation builders fill the affiliation from the record and
 * serialize it once to test for a "deactivated" field name, returning null on a match. Only
 * otherwise do they set the account name, and for groups the profile link. getCountry reads from a
 * map shared by all threads and loaded lazily from a classpath JSON file on first use; getGender
 * is a fixed switch. The class holds only static members and cannot be instantiated.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.group.VKGroup;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKCity;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKContact;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKCountry;
import com.fenrerex.mediacentric.socialmediatracker.vk.mapping.user.VKUser;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VKAffiliationHelper {

    /**
     * Base for every profile link built here; an id or screen name is appended to it directly.
     */
    public static final String VK_URL = "https://vk.com/";
    public static final String VK_USER_ID_PREFIX = "id";
    /**
     * Prefix for group ids, so group 7 becomes "public7".
     */
    public static final String VK_GROUP_ID_PREFIX = "public";

    /**
     * Null until initCountriesMap finishes. It is volatile so that a thread which sees it non-null
     * also sees the filled map.
     */
    private static volatile Map<Integer, String> countriesMap;
    /**
     * Matches the quoted key deactivated followed by optional whitespace and a colon, as in
     * "deactivated": or "deactivated" :, anywhere in the JSON text.
     */
    private static final Pattern DEACTIVATED_FIELD = Pattern.compile("\"deactivated\"\\s*:");
    private static final Logger LOGGER = LoggerFactory.getLogger(VKAffiliationHelper.class);

    private VKAffiliationHelper() {
    }

    /**
     * The display name joins first and last name with a single space, e.g. "Ann" and "Lee" give
     * "Ann Lee". It serves as the user name and, when there is no screen name, as the content
     * provider.
     */
    public static Neo4jAffiliation getUserAffiliation(VKUser user, String broadcaster) {
        final String userName = user.getFirst_name() + " " + user.getLast_name();
        final String userId = VK_USER_ID_PREFIX + user.getId().toString();
        Neo4jAffiliation userAffiliation = new Neo4jAffiliation();
        userAffiliation.setBroadcaster(broadcaster);
        userAffiliation.setUserId(userId);

        userAffiliation.put("mc_doc_description", user.getAbout());

        VKCity city = user.getCity();
        if (city != null) {
            userAffiliation.put("mc_doc_user_location", city.getTitle());
        }
        VKCountry country = user.getCountry();
        if (country != null) {
            userAffiliation.put("mc_doc_country", country.getTitle());
        }

        userAffiliation.setUserName(user.getFirst_name() + " " + user.getLast_name());
        userAffiliation.setVerified(user.getVerified());
        // The unique id joins the broadcaster and the raw numeric id with "_", e.g. broadcaster
        // "vk" and id 42 give "vk_42", without the "id" prefix used elsewhere.
        userAffiliation.put("mc_doc_publication_unique_id", broadcaster + "_" + user.getId());
        userAffiliation.put("mc_doc_profile_link", VK_URL + userId);
        userAffiliation.put("mc_doc_profile_image_url", user.getPhoto_max());
        // getGender maps the sex code to "female", "male" or "undefined".
        userAffiliation.put("mc_doc_gender", getGender(user.getSex()));
        userAffiliation.put("mc_doc_website", user.getSite());
        userAffiliation.put("mc_doc_nickname", user.getNickname());
        userAffiliation.put("mc_doc_followers_count", user.getFollowers_count());

        userAffiliation.setProfileLink(VK_URL + userId);
        userAffiliation.setProfileImgUrl(user.getPhoto_max());
        userAffiliation.put("mc_doc_followers_count", user.getFollowers_count());

        //put all vk specific data in mc_doc_user_details
        final StringBuilder sb = new StringBuilder();
        // Each non-empty value becomes "Name=value; " in the order listed. With only Bdate "1.1"
        // and Books "x" set, the result is "Bdate=1.1; Books=x; ", with a trailing separator.
        appendDetails(sb, "Activities", user.getActivities() /*nothing to map*/);
        appendDetails(sb, "Bdate", user.getBdate() /*nothing to map*/);
        appendDetails(sb, "Blacklisted", user.getBlacklisted() /*nothing to map*/);
        appendDetails(sb, "Books", user.getBooks());
        appendDetails(sb, "Can_post", user.getCan_post() /*nothing to map*/);
        appendDetails(sb, "Can_see_all_posts", user.getCan_see_all_posts() /*nothing to map*/);
        appendDetails(sb, "Can_see_audio", user.getCan_see_audio() /*nothing to map*/);
        appendDetails(sb, "Can_write_private_message", user.getCan_write_private_message() /*nothing to map*/);
        appendDetails(sb, "Common_count", user.getCommon_count() /*nothing to map*/);
        appendDetails(sb, "Domain", user.getDomain() /*nothing to map*/);
        appendDetails(sb, "Games", user.getGames() /*mc_doc_interests??*/);
        appendDetails(sb, "Has_mobile", user.getHas_mobile() /*nothing to map*/);
        appendDetails(sb, "Home_town", user.getHome_town() /*nothing to map*/);
        appendDetails(sb, "Interests", user.getInterests() /*mc_doc_interests??*/);
        appendDetails(sb, "Lists", user.getLists() /*nothing to map*/);
        appendDetails(sb, "Movies", user.getMovies() /*mc_doc_interests??*/);
        appendDetails(sb, "Music", user.getMusic() /*mc_doc_interests??*/);
        appendDetails(sb, "Occupation", user.getOccupation() /*mc_doc_job_title ??*/);
        appendDetails(sb, "Online", user.getOnline() /*nothing to map*/);
        appendDetails(sb, "Photo_100", user.getPhoto_100() /*nothing to map*/);
        appendDetails(sb, "Photo_200", user.getPhoto_200() /*nothing to map*/);
        appendDetails(sb, "Photo_200_orig", user.getPhoto_200_orig() /*nothing to map*/);
        appendDetails(sb, "Photo_400_orig", user.getPhoto_400_orig() /*nothing to map*/);
        appendDetails(sb, "Photo_50", user.getPhoto_50() /*nothing to map*/);
        appendDetails(sb, "Photo_max", user.getPhoto_max() /*mc_doc_profile_image_url*/);
        appendDetails(sb, "Photo_max_orig", user.getPhoto_max_orig() /*nothing to map*/);
        appendDetails(sb, "Quotes", user.getQuotes() /*mc_doc_interests??*/);
        appendDetails(sb, "Relation", user.getRelation() /*nothing to map*/);
        appendDetails(sb, "Status", user.getStatus() /*nothing to map*/);
        appendDetails(sb, "Timezone", user.getTimezone() /*nothing to map*/);
        appendDetails(sb, "Tv", user.getTv() /*mc_doc_interests ??*/);
        appendDetails(sb, "Wall_comments", user.getWall_comments() /*nothing to map*/);
        userAffiliation.put("mc_doc_user_details", sb.toString());

        // Matches a "deactivated" field name in the serialized affiliation. Callers
        // must handle a null return.
        String affiliationJSON = userAffiliation.toJson();
        if (DEACTIVATED_FIELD.matcher(affiliationJSON).find()) {//trivial test - if this profile is deactivated its json contains a deactivated field
            //there is no interest in deactivated profiles
            LOGGER.debug("Incomplete profile: {}", userId);
            return null;
        }

        // Without a screen name, the account falls back to the prefixed id and the content
        // provider to the display name; otherwise both use the screen name.
        if (user.getScreen_name() == null) {
            userAffiliation.setUserAccount(userId);
            userAffiliation.put("mc_doc_content_provider", userName);
        } else {
            userAffiliation.setUserAccount(user.getScreen_name());
            userAffiliation.put("mc_doc_content_provider", user.getScreen_name());
        }

        return userAffiliation;
    }

    /**
     * Builds a group affiliation with account type "group". Like getUserAffiliation, it returns
     * null when the serialized affiliation matches DEACTIVATED_FIELD.
     */
    public static Neo4jAffiliation prepareGroupHeaders(VKGroup group, String broadcaster) {
        String userId = VK_GROUP_ID_PREFIX + group.getId().toString();
        Neo4jAffiliation groupAffiliation = new Neo4jAffiliation();
        groupAffiliation.setBroadcaster(broadcaster);
        groupAffiliation.setAccountType("group");

        groupAffiliation.setProfileImgUrl(group.getPhoto_200());
        groupAffiliation.setUserName(group.getName());
        groupAffiliation.setUserId(userId);

        groupAffiliation.put("meta_activity", group.getActivity());
        groupAffiliation.put("meta_city", group.getCity());
        // Contacts are joined with ", " using each VKContact's toString; a null or empty list
        // leaves the key unset.
        if (group.getContacts() != null && !group.getContacts().isEmpty()) {
            groupAffiliation.put("meta_Contacts", group.getContacts().stream().map(VKContact::toString).collect(Collectors.joining(", ")));
        }
        groupAffiliation.put("mc_doc_country", group.getCountry());
        groupAffiliation.put("mc_doc_description", group.getDescription());
        groupAffiliation.put("meta_is_admin", group.getIs_admin());
        groupAffiliation.put("meta_is_closed", group.getIs_closed());
        groupAffiliation.put("meta_members_count", group.getMembers_count());
        // Location and coordinates come only from the place record, and mc_doc_geo_enabled is set
        // to true only alongside them.
        if (group.getPlace() != null) {
            groupAffiliation.put("mc_doc_user_location", group.getPlace().getCity());
            groupAffiliation.put("mc_doc_geo_enabled", true);
            groupAffiliation.put("mc_doc_latitude", group.getPlace().getLatitude());
            groupAffiliation.put("mc_doc_longitude", group.getPlace().getLongitude());
        }
        if (group.getStart_date() != null) {
            groupAffiliation.setAccountCreatedAt(new Date(group.getStart_date().intValue()));
        }
        groupAffiliation.put("meta_status", group.getStatus());
        groupAffiliation.put("meta_type", group.getType());
        groupAffiliation.put("meta_wiki_page", group.getWiki_page());

        String vkGroupJSON = groupAffiliation.toJson();
        // Same field test as for users. A match returns null before the account and link are
        // set.
        if (DEACTIVATED_FIELD.matcher(vkGroupJSON).find()) {//trivial test - if this profile is deactivated its json contains a deactivated field
            //there is no interest in deactivated profiles
            LOGGER.debug("Incomplete profile: {}", group.getId());
            return null;
        }

        if (group.getScreen_name() == null) {
            groupAffiliation.setUserAccount(userId);
            // put default profile page on vk.com/userId
            groupAffiliation.setProfileLink(VK_URL + userId);
        } else {
            groupAffiliation.setProfileLink(VK_URL + group.getScreen_name());
            groupAffiliation.setUserAccount(group.getScreen_name());
        }
        return groupAffiliation;
    }

    /**
     * Skips null values and values whose string form is empty, so absent fields leave no entry.
     */
    private static void appendDetails(StringBuilder sb, String item, Object value) {
        if (value != null && !value.toString().isEmpty()) {
            sb.append(item).append("=").append(value.toString()).append("; ");
        }
    }

    /**
     * Loads the shared map on the first call. Returns null for any code missing from the map,
     * including every code when loading failed.
     */
    public static String getCountry(int countryCode) {

        // Checks without the lock first, so calls after loading avoid synchronization;
        // initCountriesMap repeats the check under the lock.
        if (countriesMap == null) {
            initCountriesMap();
        }
        final String countryName = countriesMap.get(countryCode);
        if (countryName == null) {
            LOGGER.debug("No value found for country code {}", countryCode);
            return null;
        }
        return countryName;
    }

    /**
     * Code 1 gives "female", 2 gives "male", and any other code, such as 0, gives "undefined".
     */
    public static String getGender(int sexcode) {
        String currentGender;

        switch (sexcode) {
            case 1:
                currentGender = "female";
                break;
            case 2:
                currentGender = "male";
                break;
            default:
                currentGender = "undefined";
        }
        return currentGender;
    }

    private static synchronized void initCountriesMap() {
        // Another thread may have loaded the map while this one waited for the lock.
        if (countriesMap != null) {
            return;
        }
        // Assigned after loading, so an IOException leaves an empty or partly filled map in
        // place.
        final Map<Integer, String> map = new HashMap<Integer, String>();

        // Expects a classpath resource whose top-level "response" array holds objects with an
        // integer "cid" and a string "title".
        URL url = VKAffiliationHelper.class.getClassLoader().getResource("vk/countrycodes.json");
        LOGGER.debug("Initialize country map from file {}", url);

        try (JsonParser parser = new JsonFactory().createParser(url.openStream())) {
            ObjectMapper mapper = new ObjectMapper();
            Map<String, Object> obj = mapper.readValue(parser, Map.class);
            ArrayList<Map<String, Object>> codes = (ArrayList<Map<String, Object>>) obj.get("response");
            codes.stream().forEach(o -> {
                // Jackson reads small JSON integers as Integer, which the cast relies on; a
                // repeated cid keeps the last title read.
                map.put((Integer) o.get("cid"), (String) o.get("title"));
            });
            LOGGER.debug("Countries map initialized.");

        } catch (IOException ex) {
            LOGGER.error("Failed to init VK countries map : {}\u00a0", ex.getMessage());
        }
        // Assigned only after parsing, so readers of the volatile field never see the map while it
        // is being filled.
        countriesMap = map;
    }
}
