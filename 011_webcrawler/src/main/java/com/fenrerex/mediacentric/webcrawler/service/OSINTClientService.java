/*
 * Builds the paths, query parameters and JSON bodies for calls to the OSINT sensor API, for the
 * youtube and dailymotion platforms, and sends them through the inherited execute or
 * executeAndGetJsonResponse. Each public call lowercases the broadcaster name and asks
 * checkProfile whether that platform's profile can be started, returning null if not. Paths have
 * the form /api/{version}/sensors/{platform}/. The info lookups are GET calls that return parsed
 * JSON. The searches, comment fetches and existence check return only the status line. Searches
 * share max_results and created_after: created_after comes from a global day limit that a feed's
 * MAX_AGE setting can override. profileService must be injected before any call.
 */
package com.fenrerex.mediacentric.webcrawler.service;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.StatusLine;

public class OSINTClientService extends OSINTAbstractService implements IOSINTClientService {

    private static final String SLASH = "/";

    /**
     * resources
     */
    public static final String VIDEOS = "videos";

    public static final String CONTENT_TYPE = "Content-Type";

    public static final String APPLICATION_JSON = "application/json";

    public static final String SEARCH = "search";

    public static final String USERS = "users";

    public static final String PLAYLISTS = "playlists";

    public static final String CHANNEL = "channel";

    public static final String COMMENTS = "comments";

    public static final String INFO = "info";

    public static final String QUERY = "query";

    /**
     * Read once when the service is built, defaulting to "100". The searches pass it as the
     * default to the feed's MAX_RESULTS setting, so a feed setting takes its place.
     */
    protected String maxResults = ApplicationProperties.getInstance().getProperty("osint.maxResults", "100");

    /**
     * Read once when the service is built, defaulting to "1000". It is sent as max_results for
     * comment fetches with no per-feed override.
     */
    protected String maxComments = ApplicationProperties.getInstance().getProperty("osint.maxComments", "1000");

    protected IOSINTProfileService profileService;

    /**
     * Holds the day limit for created_after, where -1 means no date filter. Both the constructor
     * and setAgeLimit can overwrite it.
     */
    private int ageLimit = -1;

    // Regex
    private static final Pattern[] USER_PATTERNS = {
        Pattern.compile("https?://www.youtube.com/channel/([^/]+).*$"),
        Pattern.compile("https?://www.youtube.com/user/([^/]+).*$"),
        Pattern.compile("https?://www.dailymotion.com/([^/?]+).*$") };

    private static final Pattern[] PLAYLIST_PATTERNS = {
        Pattern.compile("https?://www.youtube.com/playlist\\?.*list=([^&]+).*$"),
        Pattern.compile("https?://www.youtube.com/watch\\?.*list=([^&]+).*$"),
        Pattern.compile("https?://www.dailymotion.com/playlist/([^/&?]+).*$") };

    public OSINTClientService() {

        // The osint.ageLimit property goes through setAgeLimit, so a missing or non-numeric value
        // ends up as 90 days.
        setAgeLimit(ApplicationProperties.getInstance().getProperty("osint.ageLimit"));
    }

    public void setProfileService(IOSINTProfileService profileService) {

        this.profileService = profileService;
    }

    public void setAgeLimit(String ageLimitStr) {

        try {
            // Integer.parseInt throws NumberFormatException on null as well as on non-numeric
            // text, and both lead to the 90-day fallback below.
            ageLimit = Integer.parseInt(ageLimitStr);
            // Zero and negative values turn off the date filter. For example, "30" stays 30, "0"
            // or "-5" become -1, and "abc" becomes 90.
            if (ageLimit <= 0) {
                ageLimit = -1;
            }

        } catch (NumberFormatException ex) {
            LOGGER.error("error while parsing OSINT age limit, fallback to 90 days");
            // by default, let 90 days
            ageLimit = 90;
        }
    }

    /**
     * Renvoi l'identifiant utilisé pour une requete (identifiant utilisateur ou playlist ou simplement la request)
     */
    @Override
    public String checkRequest(String queryType, String request) {

        // The channel and user types share one set of patterns. Any other query type skips every
        // pattern and returns the request unchanged.
        switch (queryType) {
        case "mc_tech_channel":
        case "mc_tech_user":
            for (Pattern pattern : USER_PATTERNS) {
                Matcher m = pattern.matcher(request);
                if (m.find()) {
                    return m.group(1);
                }
            }
            break;
        case "mc_tech_playlist":
            for (Pattern pattern : PLAYLIST_PATTERNS) {
                Matcher m = pattern.matcher(request);
                if (m.find()) {
                    return m.group(1);
                }
            }
            break;
        }

        // pas d'identifiant trouvé, alors une requête utilisateur simple comme une recherche d'hashtag
        return request;
    }

    /**
     * Renvoi la date de publication maximum pour une requête.<br>
     * C'est à dire les X derniers jours définis par ageLimit.<br>
     * Retourne Null si le paramètre ageLimit est négatif.
     * 
     * @return la date de publication maximum
     */
    @Override
    public Date getCreatedAfter(Feed feed) {

        // The global ageLimit is the default. A non-empty MAX_AGE setting on the feed replaces it,
        // even with a larger or negative value.
        int ageLimitInDays = ageLimit;

        // On essaie de recuperer un age limit spécifique a une source
        String ageLimitSetting = feed == null ? null : feed.get(FeedSettingsEnum.MAX_AGE);
        if (ageLimitSetting != null && !ageLimitSetting.isEmpty()) {
            ageLimitInDays = Integer.parseInt(ageLimitSetting);
        }
        LOGGER.info("ageLimit (default) / ageLimit (setting) : {} / {}", ageLimit, ageLimitInDays);

        // Only a negative value means no lower bound. A feed setting of 0 is not turned into -1
        // here, so it yields the current instant.
        if (ageLimitInDays < 0) {
            return null;
        }

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        // Adding negative days to DAY_OF_MONTH rolls back across month and year boundaries. For
        // example, 10 March minus 30 days gives 8 February in a non-leap year.
        calendar.add(Calendar.DAY_OF_MONTH, -ageLimitInDays);
        return calendar.getTime();
    }

    /**
     * api/{version}/sensors/{platform}/videos/{id}/info
     */
    @Override
    public JsonNode getVideoInfo(String broadcaster, String id) {

        String platform = broadcaster.toLowerCase();
        // The profile check runs before any URL is built, so an unknown platform such as "vimeo"
        // returns null without an HTTP call.
        if (!checkProfile(platform)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // The source parameter is appended with "?" as its separator and the proxy parameter with
        // "&", so the query string starts with source, followed by proxy.
        String url = builder.append(root(platform))
                            .append(VIDEOS)
                            .append(SLASH)
                            .append(id)
                            .append(SLASH)
                            .append(INFO)
                            .append(profileService.getURIParameter(SOURCE, "osint.profile.%s.source", platform, "?"))
                            .append(profileService.getURIParameter(PROXY, "osint.profile.proxy.%s", platform, "&"))
                            .toString();
        // Logged at debug level with the final URL, including the source and proxy parameters.
        LOGGER.debug("get video info for " + broadcaster + " id = " + id + "  url = " + url);
        OSINTRequest osintRequest = new OSINTRequest(oAuthToken, url, OSINTRequest.HttpAction.GET);
        return executeAndGetJsonResponse(osintRequest);
    }

    /**
     * api/{version}/sensors/{platform}/users/{id}/info
     */
    @Override
    public JsonNode getUserInfo(String broadcaster, String id) {

        String platform = broadcaster.toLowerCase();
        if (!checkProfile(platform)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        String url = builder.append(root(platform))
                            .append(USERS)
                            .append(SLASH)
                            .append(id)
                            .append(SLASH)
                            .append(INFO)
                            .append(profileService.getURIParameter(SOURCE, "osint.profile.%s.source", platform, "?"))
                            .append(profileService.getURIParameter(PROXY, "osint.profile.proxy.%s", platform, "&"))
                            .toString();
        OSINTRequest osintRequest = new OSINTRequest(oAuthToken, url, OSINTRequest.HttpAction.GET);
        return executeAndGetJsonResponse(osintRequest);
    }

    /**
     * api/{version}/sensors/{platform}/playlist/{id}/info
     */
    @Override
    public JsonNode getPlaylistInfo(String broadcaster, String id) {

        String platform = broadcaster.toLowerCase();
        if (!checkProfile(platform)) {
            return null;
        }
        StringBuilder builder = new StringBuilder();
        // This path uses the singular "playlist", while searchPlaylist uses PLAYLISTS
        // ("playlists").
        String url = builder.append(root(platform))
                            .append("playlist")
                            .append(SLASH)
                            .append(id)
                            .append(SLASH)
                            .append(INFO)
                            .append(profileService.getURIParameter(SOURCE, "osint.profile.%s.source", platform, "?"))
                            .append(profileService.getURIParameter(PROXY, "osint.profile.proxy.%s", platform, "&"))
                            .toString();
        OSINTRequest osintRequest = new OSINTRequest(oAuthToken, url, OSINTRequest.HttpAction.GET);
        return executeAndGetJsonResponse(osintRequest);
    }

    /**
     * api/{version}/sensors/{platform}/videos/search
     * 
     * @return le statusLine de la réponse
     */
    @Override
    public StatusLine searchQuery(Feed feed) {

        String platform = feed.getBroadcaster().getName().toLowerCase();
        if (!checkProfile(platform)) {
            return null;
        }

        // The search path carries no query; the search text goes in the query parameter, and the
        // feed and profile names go in the JSON body.
        String url = new StringBuilder().append(root(platform)).append(VIDEOS).append(SLASH).append(SEARCH).toString();
        OSINTRequest osintRequest = new OSINTRequest(oAuthToken, url, OSINTRequest.HttpAction.POST);
        osintRequest.setBody(buildBody(feed.getFeedId(), feed.getBroadcaster().getName(), false));
        // The query is URL-encoded with UTF-8 before it is added as a parameter; the user,
        // playlist and channel searches instead put the encoded query into the path.
        osintRequest.addParameter(QUERY, encodeSearchString(feed.getQuery()));
        osintRequest.addParameter("max_results", feed.getSettingSValue(FeedSettingsEnum.MAX_RESULTS, maxResults));

        // A null date, from a negative limit, leaves created_after out, so the API applies no age
        // bound.
        Date afterDate = getCreatedAfter(feed);
        if (afterDate != null) {
            LOGGER.info("COMPUTED AFTER DATE : {}", afterDate.toString());
            // The date is formatted with DateHelper.getSolrDateFormat before being sent as
            // created_after.
            osintRequest.addParameter("created_after", DateHelper.getSolrDateFormat(afterDate));
        }
        osintRequest.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        return execute(osintRequest);
    }

    /**
     * api/{version}/sensors/{platform}/users/{query}/videos
     * 
     * @return le statusLine de la réponse
     */
    @Override
    public StatusLine searchUser(Feed feed) {

        String platform = feed.getBroadcaster().getName().toLowerCase();
        if (!checkProfile(platform)) {
            return null;
        }
        // The feed query is form-encoded into a path segment, so "my user" becomes my+user and a
        // "/" becomes %2F. It therefore cannot split the path.
        String url = new StringBuilder().append(root(platform)).append(USERS).append(SLASH).append(encodeSearchString(feed.getQuery()))
                                        .append(SLASH)
                                        .append(VIDEOS)
                                        .toString();
        OSINTRequest osintRequest = new OSINTRequest(oAuthToken, url, OSINTRequest.HttpAction.POST);
        osintRequest.addParameter("max_results", feed.getSettingSValue(FeedSettingsEnum.MAX_RESULTS, maxResults));
        Date afterDate = getCreatedAfter(feed);
        if (afterDate != null) {
            osintRequest.addParameter("created_after", DateHelper.getSolrDateFormat(afterDate));
        }

        osintRequest.setBody(buildBody(feed.getFeedId(), feed.getBroadcaster().getName(), false));
        osintRequest.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        return execute(osintRequest);
    }

    @Override
    public StatusLine searchPlaylist(Feed feed) {

        String platform = feed.getBroadcaster().getName().toLowerCase();
        if (!checkProfile(platform)) {
            return null;
        }
        // Same shape as searchUser, under the plural PLAYLISTS segment.
        String url = new StringBuilder().append(root(platform))
                                        .append(PLAYLISTS)
                                        .append(SLASH)
                                        .append(encodeSearchString(feed.getQuery()))
                                        .append(SLASH)
                                        .append(VIDEOS)
                                        .toString();
        OSINTRequest osintRequest = new OSINTRequest(oAuthToken, url, OSINTRequest.HttpAction.POST);
        osintRequest.addParameter("max_results", feed.getSettingSValue(FeedSettingsEnum.MAX_RESULTS, maxResults));
        Date afterDate = getCreatedAfter(feed);
        if (afterDate != null) {
            osintRequest.addParameter("created_after", DateHelper.getSolrDateFormat(afterDate));
        }

        osintRequest.setBody(buildBody(feed.getFeedId(), feed.getBroadcaster().getName(), false));
        osintRequest.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        return execute(osintRequest);
    }

    @Override
    public StatusLine searchChannel(Feed feed) {

        String platform = feed.getBroadcaster().getName().toLowerCase();
        if (!checkProfile(platform)) {
            return null;
        }
        // Same shape as searchUser, under the CHANNEL segment.
        String url = new StringBuilder().append(root(platform))
                                        .append(CHANNEL)
                                        .append(SLASH)
                                        .append(encodeSearchString(feed.getQuery()))
                                        .append(SLASH)
                                        .append(VIDEOS)
                                        .toString();
        OSINTRequest osintRequest = new OSINTRequest(oAuthToken, url, OSINTRequest.HttpAction.POST);
        osintRequest.addParameter("max_results", feed.getSettingSValue(FeedSettingsEnum.MAX_RESULTS, maxResults));
        Date afterDate = getCreatedAfter(feed);
        if (afterDate != null) {
            osintRequest.addParameter("created_after", DateHelper.getSolrDateFormat(afterDate));
        }

        osintRequest.setBody(buildBody(feed.getFeedId(), feed.getBroadcaster().getName(), false));
        osintRequest.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        return execute(osintRequest);
    }

    /**
     * Appel à l'Api pour récupérer les commentaires relatifs à une vidéo
     * 
     * @return le statusLine de la réponse
     */
    @Override
    public StatusLine getVideoComments(String broadcaster, Feed feed, String videoId, Date afterDate) {

        // Unlike the searches, the platform comes from the broadcaster argument, not from the
        // feed.
        String platform = broadcaster.toLowerCase();
        if (!checkProfile(platform)) {
            return null;
        }

        String url = new StringBuilder().append(root(platform)).append(VIDEOS).append(SLASH).append(videoId).append(SLASH).append(COMMENTS).toString();
        OSINTRequest osintRequest = new OSINTRequest(oAuthToken, url, OSINTRequest.HttpAction.POST);

        // Comments are asked in time order, capped by maxComments rather than by the feed's
        // MAX_RESULTS setting.
        osintRequest.addParameter("order_by_time", "true");
        osintRequest.addParameter("max_results", maxComments);

        // on peut forcer une date de publication minimum
        // ou bien recuperer celle definie par défaut pour la requete en cours
        if (afterDate == null) {
            afterDate = getCreatedAfter(feed);
        }
        if (afterDate != null) {
            osintRequest.addParameter("created_after", DateHelper.getSolrDateFormat(afterDate));
        }

        // forComments true makes buildBody pick the comments response profile instead of the
        // normal one.
        osintRequest.setBody(buildBody(feed.getFeedId(), broadcaster, true));
        osintRequest.addHeader(CONTENT_TYPE, APPLICATION_JSON);
        return execute(osintRequest);
    }

    /**
     * api /{platform}/videos/{id}/exists
     */
    @Override
    public StatusLine checkVideoExistence(Feed feed, String id) {

        String platform = feed.getBroadcaster().getName().toLowerCase();
        if (!checkProfile(platform)) {
            return null;
        }
        // A GET whose path ends in /exists; it still carries the JSON body with the feed id and
        // profile names.
        String url = new StringBuilder().append(root(platform)).append(VIDEOS).append(SLASH).append(id).append(SLASH).append("exists").toString();
        OSINTRequest osintRequest = new OSINTRequest(oAuthToken, url, OSINTRequest.HttpAction.GET);
        osintRequest.setBody(buildBody(feed.getFeedId(), feed.getBroadcaster().getName(), false));
        return execute(osintRequest);
    }

    private String root() {

        // With version "v1" this gives /api/v1/sensors; root(platform) then appends /youtube/, for
        // example.
        return new StringBuilder().append("/api/").append(version).append(SLASH).append("sensors").toString();
    }

    private String root(String platform) {

        return root() + SLASH + platform + SLASH;
    }

    /**
     * Computes the body of the OSINT request
     * 
     * @return JsonString
     */
    private String buildBody(Integer feedId, String broadcaster, boolean forComments) {

        // The body pairs the feed id, as response_uuid, with a map of profile names that the
        // service resolves from property keys. Each "%s" in those keys is filled with the
        // lowercased broadcaster.
        OSINTRequestBody requestBody = new OSINTRequestBody();
        requestBody.setResponse_uuid(feedId);
        String response;
        String source;
        // Namings associations
        Map<String, String> configProfileNames = new HashMap<>();
        ApplicationProperties.getInstance();
        // Only the response profile differs between comment and other requests; the source profile
        // key is the same in both branches.
        if (forComments) {
            response = profileService.getProfileName("osint.profile.%s.comments.response", broadcaster.toLowerCase());
            source = profileService.getProfileName("osint.profile.%s.source", broadcaster.toLowerCase());
        } else {
            response = profileService.getProfileName("osint.profile.%s.response", broadcaster.toLowerCase());
            source = profileService.getProfileName("osint.profile.%s.source", broadcaster.toLowerCase());
        }
        configProfileNames.put(RESPONSE, response);
        configProfileNames.put(SOURCE, source);
        // A proxy entry is added to the map only when the profile service reports the broadcaster
        // as proxified, so the JSON body omits the key otherwise.
        if (profileService.isProxifiedProfile(broadcaster.toLowerCase())) {
            String proxy = profileService.getProfileName("osint.profile.proxy.%s", broadcaster.toLowerCase());
            configProfileNames.put(PROXY, proxy);
        }
        requestBody.setConfig_profile_names(configProfileNames);
        return toJson(requestBody);
    }

    private String encodeSearchString(String searchQuery) {

        try {
            // UTF-8 is a charset every Java platform must support, so the empty-string fallback
            // below is not reached in practice.
            return URLEncoder.encode(searchQuery, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            LOGGER.error(" Problème dans l'url d'appel au service pour la recherche : " + e.getMessage());
            return "";
        }
    }

    /**
     * Check if a feed's broadcaster is a ModuleDependent one and if it has been
     * started
     * 
     * @return true if the feed's broadcaster can work
     */
    public boolean checkProfile(String platform) {

        // Only these two exact lowercase names are accepted; any other platform returns false,
        // which makes every public call above return null.
        if ("dailymotion".equals(platform)) {
            return profileService.initProfileFor(platform, MediacentricModule.DAILYMOTION);
        } else if ("youtube".equals(platform)) {
            return profileService.initProfileFor(platform, MediacentricModule.YOUTUBE);
        }
        return false;
    }

}
