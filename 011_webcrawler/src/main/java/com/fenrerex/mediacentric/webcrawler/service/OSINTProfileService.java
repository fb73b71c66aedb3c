/*
 * Registers named configuration profiles on the OSINT admin API: source profiles carrying the
 * YouTube or Dailymotion credentials, response profiles pointing at a message queue URI, and a
 * proxy profile. Each profile goes out as a POST built by createProfile; a 422 reply makes it
 * delete every profile with that name and send the same request once more. initProfileFor runs
 * these creations once per platform and records the outcome in two maps. getURIParameter and
 * isProxifiedProfile later read those maps to build the query fragments that select the profiles.
 */
package com.fenrerex.mediacentric.webcrawler.service;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.webcrawler.utils.AuthenticationKeysHolder;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.StatusLine;

/**
 * Implementation of the Service {@link IOSINTProfileService}
 */
public class OSINTProfileService extends OSINTAbstractService implements IOSINTProfileService {

    /**
     * Holds the API keys and credentials of the Youtube and Dailymotion platforms.
     */
    private AuthenticationKeysHolder authenticationKeysHolder;

    /**
     * Per platform, whether the last initProfileFor run created all its profiles; a stored false
     * makes the next call try again.
     */
    private final Map<String, Boolean> initDone = new HashMap<>();

    /**
     * Per platform, whether the proxy profile was created with a status below 300; read by
     * isProxifiedProfile and getURIParameter.
     */
    private final Map<String, Boolean> isProxified = new HashMap<>();

    /**
     * Params pattern of the uri
     */
    public static final String CONFIG_PROFILE_PATTERN = "%sconfig_profile_names[%s]=%s";

    @Override
    public StatusLine createYoutubeSourceProfile(final String name) {
        return createProfile(name, "source",
                prepareYoutubeGenericParamsSourceProfile(this.authenticationKeysHolder.getYoutubeProperties().getKey()));
    }

    @Override
    public StatusLine createYoutubeResponseProfile(final String name) {
        return createProfile(name, "response",
                prepareYoutubeGenericParamsResponseProfile(MCUtils.getQueueURI(ApplicationProperties.getInstance().getProperty("osint.youtube.video.queue"))));
    }

    @Override
    public StatusLine createDailymotionSourceProfile(final String name) {
        return createProfile(name, "source", prepareDailymotionParamsSourceProfile());
    }

    @Override
    public StatusLine createDailymotionResponseProfile(final String name) {
        return createProfile(name, "response",
                prepareDailymotionParamsResponseProfile(MCUtils.getQueueURI(ApplicationProperties.getInstance().getProperty("osint.dailymotion.video.queue"))));
    }

    @Override
    public StatusLine createProxyProfile(final String name, MediacentricModule module) {
        // The prefixed proxy chain for the module decides whether a proxy profile is sent at all;
        // a blank chain skips the request.
        String proxyChain = ProxyProvider.getInstance().getProxyForTypeModule(module).getProxyChainPrefixed();
        if (StringUtils.isNotBlank(proxyChain)) {
            try {
                final Map<String, Object> params = new HashMap<>();
                // The chain goes into the profile parameters URL-encoded, so characters such as
                // ':' and '/' reach the body escaped.
                params.put("url", URLEncoder.encode(proxyChain, "UTF-8"));
                return createProfile(name, "proxy", params);
            } catch (UnsupportedEncodingException ex) {
                LOGGER.error("Failed to encode proxy url {} : {}", proxyChain, ex.getMessage());
                // Null here and at the end means no proxy profile exists; initProfileFor then
                // records the platform as not proxified.
                return null;
            }
        }
        return null;
    }

    @Override
    public StatusLine creatYoutubeCommentsSourceProfile(final String name) {
        return createProfile(name, "source",
                prepareYoutubeGenericParamsSourceProfile(this.authenticationKeysHolder.getYoutubeProperties().getKey()));
    }

    @Override
    public StatusLine creatYoutubeCommentsReponseProfile(final String name) {
        return createProfile(name, "response",
                prepareYoutubeGenericParamsResponseProfile(MCUtils.getQueueURI(ApplicationProperties.getInstance().getProperty("osint.youtube.comments.queue"))));
    }

    @Override
    public StatusLine createaDailymotionCommentsSourceProfile(final String name) {
        return createProfile(name, "source", prepareDailymotionParamsSourceProfile());
    }

    @Override
    public StatusLine createDailymotionCommentsResponseProfile(final String name) {
        return createProfile(name, "response",
                prepareDailymotionParamsResponseProfile(MCUtils.getQueueURI(ApplicationProperties.getInstance().getProperty("osint.dailymotion.comments.queue"))));
    }

    private StatusLine createProfile(final String name, final String type, final Map<String, Object> params) {
        LOGGER.debug("IN CREATE Profile type {} name {}\u00a0", type, name);
        final String url = "/admin/config_profiles.json";
        // The body template comes from configuration and receives {0} the profile name, {1} the
        // type ("source", "response" or "proxy") and {2} the parameters as JSON.
        String body = MessageFormat.format(ApplicationProperties.getInstance().getProperty("osint.profile.create.body.message"), name, type, toJson(params));

        final OSINTRequest osintRequest = new OSINTRequest(this.oAuthToken, url, OSINTRequest.HttpAction.POST);
        osintRequest.addHeader("Content-Type", "multipart/form-data");
        osintRequest.setBody(body);
        StatusLine sl = this.execute(osintRequest);
        // 422 is read as "a profile with this name already exists". Every profile of that name is
        // deleted and the same request object is sent once more. The second status is returned
        // whatever it is, so a second 422 is not retried.
        if (sl.getStatusCode() == 422) {
            LOGGER.debug("Profile type {} name {}\u00a0already exists, will be reset", type, name);
            deleteProfile(name);
            sl = this.execute(osintRequest);
        }
        return sl;
    }

    private void deleteProfile(final String name) {
        final String url = "/admin/config_profiles.json";
        final OSINTRequest osintRequest = new OSINTRequest(this.oAuthToken, url, OSINTRequest.HttpAction.GET);
        // Lists all profiles; anything other than a JSON array (including a null response) leaves
        // everything untouched.
        JsonNode jsonNode = executeAndGetJsonResponse(osintRequest);
        if (jsonNode != null && jsonNode.isArray()) {
            final Iterator<JsonNode> it = jsonNode.elements();
            // Delete every profile carrying this name
            JsonNode node, nameNode;
            while (it.hasNext()) {
                node = it.next();
                // findValue searches the whole element including nested objects, so the first
                // "name" field found anywhere in it is compared.
                nameNode = node.findValue("name");
                if (nameNode != null && name.equals(nameNode.textValue())) {
                    // toString gives the JSON text of the id, e.g. id 42 yields
                    // "/admin/config_profiles/42.json".
                    String deleteUrl = "/admin/config_profiles/" + node.findValue("id").toString() + ".json";
                    OSINTRequest deleteRequest = new OSINTRequest(this.oAuthToken, deleteUrl, OSINTRequest.HttpAction.DELETE);
                    StatusLine sl = this.execute(deleteRequest);
                    // A failed delete is only logged; createProfile still resends its POST
                    // afterwards.
                    if (sl.getStatusCode() >= 300) {
                        LOGGER.error("Failed to reset config profile {}", name);
                    } else {
                        LOGGER.debug("Config profile {} has been reset", name);
                    }
                }
            }
        }
    }

    private Map<String, Object> prepareYoutubeGenericParamsSourceProfile(final String key) {
        Map<String, Object> params = new HashMap<>();
        params.put("api_key", key);
        return params;
    }

    private Map<String, Object> prepareYoutubeGenericParamsResponseProfile(final String url) {
        Map<String, Object> params = new HashMap<>();
        params.put("uri", url);
        return params;
    }

    private Map<String, Object> prepareDailymotionParamsSourceProfile() {
        final String API_CLIENT_ID = "client-id";
        final String API_CLIENT_SECRET = "client-secret";
        final String API_USERNAME = "username";
        final String API_PASSWORD = "password";

        Map<String, Object> params = new HashMap<>();
        // The hyphenated names become the parameter keys client_id and client_secret; username and
        // password are used unchanged.
        params.put(API_CLIENT_ID.replace("-", "_"), this.authenticationKeysHolder.getDailymotionProperties().getClientId());
        params.put(API_CLIENT_SECRET.replace("-", "_"), this.authenticationKeysHolder.getDailymotionProperties().getClientSecret());
        params.put(API_USERNAME, this.authenticationKeysHolder.getDailymotionProperties().getUsername());
        params.put(API_PASSWORD, this.authenticationKeysHolder.getDailymotionProperties().getPassword());
        return params;
    }

    private Map<String, Object> prepareDailymotionParamsResponseProfile(final String url) {
        Map<String, Object> params = new HashMap<>();
        params.put("uri", url);
        return params;
    }

    public void setAuthenticationKeysHolder(AuthenticationKeysHolder authenticationKeysHolder) {
        this.authenticationKeysHolder = authenticationKeysHolder;
    }

    @Override
    public synchronized boolean initProfileFor(String platform, MediacentricModule module) {
        // Runs when the platform was never initialised or its last attempt failed; once true is
        // stored, later calls return immediately.
        if (!initDone.containsKey(platform) || !initDone.get(platform)) {
            ApplicationProperties.getInstance();
            // A blank or missing osint.profile.proxy.<platform> property marks the platform as not
            // proxified without contacting the API.
            String proxy = getProfileName("osint.profile.proxy.%s", platform);
            if (StringUtils.isNotBlank(proxy)) {
                StatusLine proxyStatus = createProxyProfile(proxy, module);
                isProxified.put(platform, proxyStatus != null && proxyStatus.getStatusCode() < 300);
            } else {
                isProxified.put(platform, false);
            }
            boolean ok = true;
            // Any platform other than "youtube" (case-insensitive) takes the Dailymotion branch.
            // Each later profile is created only if the earlier ones succeeded, because &&
            // short-circuits. The comments source profile is not created here.
            if ("youtube".equalsIgnoreCase(platform)) {
                ok = createYoutubeSourceProfile(getProfileName("osint.profile.%s.source", platform)).getStatusCode() < 300;
                ok = ok && createYoutubeResponseProfile(getProfileName("osint.profile.%s.response", platform)).getStatusCode() < 300;
                ok = ok && creatYoutubeCommentsReponseProfile(getProfileName("osint.profile.%s.comments.response", platform)).getStatusCode() < 300;
            } else {
                ok = createDailymotionSourceProfile(getProfileName("osint.profile.%s.source", platform)).getStatusCode() < 300;
                ok = ok && createDailymotionResponseProfile(getProfileName("osint.profile.%s.response", platform)).getStatusCode() < 300;
                ok = ok && createDailymotionCommentsResponseProfile(getProfileName("osint.profile.%s.comments.response", platform)).getStatusCode() < 300;
            }
            initDone.put(platform, ok);
        }
        return initDone.get(platform);
    }

    @Override
    public String getProfileName(String item, String platform) {
        // The pattern's %s is replaced by the platform, e.g. "osint.profile.%s.source" with
        // "youtube" reads the property osint.profile.youtube.source.
        return ApplicationProperties.getInstance().getProperty(String.format(item, platform));
    }

    @Override
    public String getURIParameter(String key, String item, String platform, String delim) {
        // The proxy selector is left out entirely (empty string) unless initProfileFor recorded a
        // working proxy profile for the platform.
        if ("osint.profile.proxy.%s".equals(item) && !isProxifiedProfile(platform)) {
            return "";
        }
        // For example, delim "&", key "source" and a configured name "yt_src" give
        // "&config_profile_names[source]=yt_src".
        return String.format(CONFIG_PROFILE_PATTERN, delim, key, getProfileName(item, platform));
    }

    @Override
    public boolean isProxifiedProfile(String platform) {
        // Platforms never initialised count as not proxified.
        return isProxified.getOrDefault(platform, false);
    }
}
