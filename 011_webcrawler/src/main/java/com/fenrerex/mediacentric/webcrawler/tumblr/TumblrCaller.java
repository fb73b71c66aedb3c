package com.fenrerex.mediacentric.webcrawler.tumblr;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.HttpUtils;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Class implemented to handle tumblr request.
 */
public class TumblrCaller {

	/** Key used to call the Tumblr API */
   private static final String TUMBLR_KEY = ApplicationProperties.getInstance().getProperty("tumblr.api.key", "");

	private static final Logger LOGGER = LoggerFactory.getLogger(TumblrCaller.class);

    /**
     * Tag tumblr url as tumblr container
     *
     * @param in
     * @param answer
     */
    public static void checkIsTumblr(ReadOnlyExchangeWrapper in, AnswerMessageWrapper answer) {
        // step 1 : get url
        String url = in.getIn().getHeader("mc_doc_link", "", String.class);
        // An absent link header reads as an empty string, so nothing is tagged. The source name
        // header is only ever set here, never cleared.
        if (url.isEmpty()) {
            return;
        }

        // Step 2 test if tumblr blog
        if (StringUtils.endsWith(URLUtils.basicGetHost(url), "tumblr.com")) {
            // Any host ending in "tumblr.com" gets the tag, including blog subdomains.
            answer.setHeader("mc_doc_source_name", "tumblr.com");
        }
    }

	/**
	 * Retrieve the content of the a tumblr post, given its url.
	 * @param url : A tumblr.com url. Must contain "/post/"
	 * @return The json of the corresponding post
     * @throws com.fenrerex.mediacentric.commons.exception.MediaCentricException If request fails
	 */
	public static String getPostInfos(String url) throws MediaCentricException{
		String blogName = URLUtils.basicGetHost(url);
		// The last "/post/" is used. For example, ".../post/12345/some-slug" gives
		// "12345/some-slug", and then the id "12345".
		String postUrl = StringUtils.substringAfterLast(url, "/post/");
		String postId = StringUtils.substringBefore(postUrl, "/");

		// substringAfterLast returns an empty string when "/post/" is absent, so a url that is not
		// a post also ends here.
		if(StringUtils.isEmpty(postId)){
			throw new MediaCentricException("no tumblr post id found in " + url);
		}

		// The trailing "&" is required because callTumblrAPI appends "api_key=" with no separator.
		return callTumblrAPI(blogName, "posts?id=" + postId +"&");
	}

    /**
     * Make Tumblr API call
     *
     * @param blogName
     * @param callAMethodHere
     * @return Tumblr api reudeced JSON string
     * @throws com.fenrerex.mediacentric.commons.exception.MediaCentricException If request fails
     */
    public static String callTumblrAPI(String blogName, String callAMethodHere) throws MediaCentricException {
		String response = "";

		// callAMethodHere must end with "?" or "&", since the key is appended directly after it.
		String url = ApplicationProperties.getInstance().getProperty("tumblr.api.url", "http://api.tumblr.com/v2/blog/") + blogName + "/" + callAMethodHere + "api_key=" + TUMBLR_KEY;
		// Same url with the api key hidden, used in error messages
		String loggedUrl = ApplicationProperties.getInstance().getProperty("tumblr.api.url", "http://api.tumblr.com/v2/blog/") + blogName + "/" + callAMethodHere + "api_key=***";
		try {
            HttpProxy httpProxy = ProxyProvider.getInstance().getProxyForTypeModule(MediacentricModule.TUMBLR);
            response = HttpUtils.getHttpResponseAsString(url, httpProxy);
		} catch (IOException ex) {
			throw new MediaCentricException("Failed to request Tumblr API at '" + loggedUrl + "'.", ex);
		}

		// A blank body is treated as a failure, so callers never receive an empty string.
		if (StringUtils.isBlank(response)) {
			throw new MediaCentricException("Nothing returned after tumblr api call : '" + loggedUrl + "'");
		}
		return response;
	}

}
