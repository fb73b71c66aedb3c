/*
 * Assembles the full request URL for one VK API method call from the configured API root and
 * version, the method name, URL-encoded parameters and an optional access token.
 */
package com.fenrerex.mediacentric.socialmediatracker.vk;

import com.fenrerex.mediacentric.commons.ApplicationProperties;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class VKRequestBuilder {

    private Map<String, String> parameters = new HashMap<>();
    private final String method;
    private final String accessToken;

    /**
     * Both values are read from application properties once, when the class loads; the root is
     * used as a bare prefix, so it must already end where the method name can follow directly.
     */
    private static final String API_REQUEST_ROOT = ApplicationProperties.getInstance().getProperty("vk.api.root");
    private static final String API_VERSION = ApplicationProperties.getInstance().getProperty("vk.api.version");

    /**
     * The given map is stored, not copied, so any changes the caller makes before build show up in
     * the URL.
     */
    public VKRequestBuilder(String method, Map<String, String> parameters, String accessToken){
        this.parameters = parameters;
        this.method = method;
        this.accessToken = accessToken;
    }

    /**
     * Parameters appear in the map's iteration order as key=value pairs joined by "&", followed by
     * the version and the token. For method "users.get" with user_ids "1" and a token, the result
     * is the root, then users.get?user_ids=1&v=, the version, &access_token= and the token.
     */
    public String build(){

        StringBuilder requestURI = new StringBuilder(API_REQUEST_ROOT);
        requestURI.append(method);
        requestURI.append("?");
        Iterator<Map.Entry<String, String>> iterator = parameters.entrySet().iterator();
        while(iterator.hasNext()) {
            Map.Entry<String, String> entry = iterator.next();
            requestURI.append(entry.getKey());
            requestURI.append("=");
            // The value is percent-encoded as UTF-8, with spaces as "%20". For
            // example, "a b" becomes "a%20b".
            requestURI.append(encodeValue(entry.getValue()));
            if (iterator.hasNext()) {
                requestURI.append("&");
            }
        }
        requestURI.append("&v=").append(API_VERSION);

        // A null or blank token is left out entirely; a token that is present is appended without
        // encoding.
        if (StringUtils.isNotBlank(accessToken)){
            requestURI.append("&");
            requestURI.append("access_token=");
            requestURI.append(accessToken);
        }

        return requestURI.toString();
    }

    private static String encodeValue(String value) {
        if (value == null) {
            return null;
        }
        // Null passes through as null. UTF-8 is always available on the Java platform, so the
        // checked exception is only rethrown unchecked.
        try {
            return StringUtils.replace(URLEncoder.encode(value, "UTF-8"), "+", "%20");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
