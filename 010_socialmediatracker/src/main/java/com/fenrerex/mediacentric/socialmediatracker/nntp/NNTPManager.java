/*
 * Keeps the known NNTP servers in a map keyed by host, ties stored group feeds to them and crawls
 * them. Servers are added from header-style parameter maps, either through registerExistingFeeds
 * for stored feeds or directly through addServer, which also posts the server's group list to the
 * UI callback. Registering a feed starts a crawl unless one is marked as running. pushArticle
 * turns an article of a group feed into a Camel message sent without waiting to the
 * social_nntp_processing endpoint. setCamelContext must be called before pushArticle, since the
 * context and producer start out null.
 */
package com.fenrerex.mediacentric.socialmediatracker.nntp;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.rest.utils.RestEngine;
import com.fenrerex.mediacentric.commons.rest.utils.RestRequest;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.socialmediatracker.nntp.core.NNTPArticle;
import com.fenrerex.mediacentric.socialmediatracker.nntp.core.NNTPGroup;
import com.fenrerex.mediacentric.socialmediatracker.nntp.core.NNTPServer;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NNTPManager
{
	private static final Logger LOGGER = LoggerFactory.getLogger(NNTPManager.class);

	/**
	 * Keyed by server host, which is the same name as a feed's broadcaster entity.
	 */
	private final Map<String, NNTPServer> mServers;
	private final String mCamelDestination;
	private final DataManager dataManager;
	
	private boolean mCrawling;
	
	@Produce
	private ProducerTemplate mProducer;
	private CamelContext mCamelContext;
	private final String uiRestCallback;
	/**
	 * Holds messages for servers whose crawl failed. It is cleared at the start of each crawl and
	 * read afterwards by NNTPModuleStart.
	 */
	private final ArrayList<String> serverDefects;

	/**
	 * With find, group 1 takes everything before the first <, and group 2 takes everything up to
	 * the next >. A sender with no <...> pair does not match.
	 */
	private static final Pattern USER_ACCOUNT_PATTERN = Pattern.compile(" *([^<]*)<([^>]*)>");	// "My Full Name" <my.account@mail.example>
	 			
	
	
	public NNTPManager()
	{
		mServers = new HashMap<>();
		mCamelDestination = CamelUtils.prepareEndpoint(false, "social_nntp_processing");
		mCrawling = false;
		mProducer = null;
		mCamelContext = null;
		dataManager = CamelFeedsUtils.getInstance().getDataManager();
		// Resolves to <UI_CALLBACK_URL>/<PRODUCT_NAME>/rest/nntp/handle, which is where
		// synchronizeNNTPGroups posts.
		uiRestCallback = String.format("%s/%s/rest/nntp/handle", ApplicationProperties.getInstance().UI_CALLBACK_URL, ApplicationProperties.getInstance().PRODUCT_NAME);
		serverDefects = new ArrayList<>();
		
		LOGGER.info("UI callback addr = {}", uiRestCallback);
	}
	
	
	/**
	 * Returns null when the host header is missing. Returns an uninitialized server without
	 * storing it. Throws when the listing finds no group. Only a server with at least one group is
	 * stored, and it replaces any entry with the same host. A running crawl is waited for, so that
	 * the group feeds registered again read the positions it saved.
	 */
	public synchronized NNTPServer addServer(final Map<String, Object> parameters) throws MediaCentricException
	{
		// Without mc_tech_session_user_id, the UI sync is sent with an empty session id.
		String sessionUserId = "";
		
		if (parameters.containsKey("mc_tech_session_user_id"))
		{
			sessionUserId = parameters.get("mc_tech_session_user_id").toString();
		}
		
		if (!parameters.containsKey("mc_doc_server_host"))
		{
			LOGGER.error("NNTP server header is missing : {}", "mc_doc_server_host");
			return null;
		}

		final NNTPServer server = new NNTPServer(this, parameters);
		
		if (!server.isInitialized())
		{
			LOGGER.error("NNTP server could not be initialized properly."); 
            return server;
		}
        
		// immediate newsgroups listing for session synchronization
		final Map<String, NNTPGroup> groups = server.listGroups();
		
		LOGGER.info("Newsgroups available on server {} : {}", server.getServerHost(), groups.size());
		
		if (groups.isEmpty())
		{
			throw new MediaCentricException("This server is currently unreachable or does not contain any public groups : " + server.getServerHost());
		}
			
		synchronizeNNTPGroups(sessionUserId, server.getServerHost(), new ArrayList<>(groups.keySet()));
		
		// A server added again replaces the one its stored group feeds were registered on: they are
		// registered again on it, so that they are still crawled.
		if (mServers.put(server.getServerHost(), server) != null)
		{
			registerExistingFeeds();
		}
		
		return server;
	}
	
	
	/**
	 * Posts a JSON object with the host, the group names and the session id to the UI callback.
	 * JSON and REST failures are logged and never thrown, so addServer continues either way.
	 */
	public void synchronizeNNTPGroups(String sessionUserId, String nntpServer, List<String> nntpGroups)
	{
		try
		{
			LOGGER.info("synchronizing NNTP groups for session : {}", sessionUserId);
			
			final JSONObject jsonRequest = new JSONObject();

			jsonRequest.put("mc_doc_server_host", nntpServer);
			jsonRequest.put("mc_tech_nntp_groups", nntpGroups);
			jsonRequest.put("mc_tech_session_user_id", sessionUserId);
			
			try
			{
				final RestRequest request = new RestRequest(uiRestCallback);
				
				request.setBody(jsonRequest.toString());
				
				RestEngine.getInstance().post(request);
			}
			catch (Exception ex)
			{
				LOGGER.error("ResourceException caught : {}", ex);
			}
		}
		catch(JSONException ex)
		{
			LOGGER.error("JSONException caught : {}", ex);
		}
	}
	
	
	public CamelContext getCamelContext()
	{
		return mCamelContext;
	}
	
	
	public ArrayList<String> getServerDefects()
	{
		return serverDefects;
	}


	public void setCamelContext(final CamelContext ctx)
	{
		mCamelContext = ctx;
		mProducer = mCamelContext.createProducerTemplate();
	}
	
	
	/**
	 * Rebuilds server registrations from the NNTP feeds in the database. For each feed, the host
	 * comes from the broadcaster name rather than field 0, the port from field 1, and the
	 * credentials from fields 4 and 5 only when there are six fields. For
	 * news.example|119|comp.lang.java|-1, the map gets the host and port 119 only. A non-numeric
	 * port throws NumberFormatException, and a MediaCentricException from addServer stops the
	 * loop.
	 */
	public void registerExistingFeeds() throws MediaCentricException
	{
		// get existing nntp feeds
		final List<Feed> existingFeeds = CamelFeedsUtils.getInstance().getDataManager().getNNTPFeeds();

		for (final Feed feed : existingFeeds)
		{
			if (feed == null)
			{
				continue;
			}

			final String camelOptions = feed.get(FeedSettingsEnum.CAMEL_OPTIONS);

			if (!StringUtils.isNotEmpty(camelOptions))
			{
				// error in feed configuration, skip this feed
				LOGGER.warn("Missing camel options for feed {} {}", feed.getFeedId(), feed.getName());
				continue;
			}

			final String[] options = camelOptions.split("\\|");

			if (options.length > 1)
			{
				final Map<String, Object> optionsMap = new HashMap<>();

				optionsMap.put("mc_doc_server_host", feed.getBroadcaster().getName());
				optionsMap.put("mc_tech_server_port", Integer.valueOf(options[1]));

				if (options.length == 6)
				{
					optionsMap.put("mc_tech_server_auth_user", options[4]);
					optionsMap.put("mc_tech_server_auth_pass", options[5]);
				}

				// addServer is called only for unknown hosts, so its put never replaces an entry
				// here and it does not call back into this method. If it returns null or an
				// uninitialized server, nothing is stored, and registerGroupFeed below only logs a
				// warning.
				if (!mServers.containsKey(optionsMap.get("mc_doc_server_host").toString()))
				{
					addServer(optionsMap);
				}

				registerGroupFeed(feed, false);
			}
			else
			{
				LOGGER.warn("Invalid camel options for feed {} {}", feed.getFeedId(), feed.getName());
			}
		}
		
		LOGGER.info("registered newsgroup feeds : {}", existingFeeds.size());
	}
	
	
	/**
	 * Hands the feed to the server named by its broadcaster, then starts a crawl when none is
	 * marked as running. Feeds whose server is not in the map are skipped with a warning.
	 */
	@SuppressWarnings("unused")
	public void registerGroupFeed(final Feed feed, boolean connect)
	{
    	if (feed == null)
    	{
    		return;
    	}
    	
    	final String serverName = feed.getBroadcaster().getName();
    	
    	if (!mServers.containsKey(serverName))
    	{
			LOGGER.warn("NNTP server is not registered yet : {}", serverName); 
            return;
    	}
    	
		mServers.get(serverName).registerFeed(feed);
		
		if (!isCrawling())
		{
			// refresh immediately the crawling
			crawl();
		}
	}
	
	
	/**
	 * Finds the server by asking each one whether it holds the feed, then removes the feed's group
	 * from it. Returns false when the feed is null or no server holds it.
	 */
	public boolean unregisterGroupFeed(final Feed feed)
	{
    	if (feed == null)
    	{
    		return false;
    	}
    	
    	final NNTPServer server = getServer(feed);
    	
    	if (server != null)
    	{
    		server.unregisterFeed(NNTPServer.groupOf(feed));
    		return true;
    	}
    	else
    	{
    		return false;
    	}
	}
	
	
	public NNTPServer getServer(final String serverName)
	{
		if (mServers.containsKey(serverName))
		{
			return mServers.get(serverName);
		}
		
		return null;
	}
	
	
	public NNTPServer getServer(final Feed feed)
	{
		for (final NNTPServer server : mServers.values())
		{
			if (server.hasFeed(feed))
			{
				return server;
			}
		}
			
		return null;
	}


	public synchronized boolean isCrawling()
	{
		return mCrawling;
	}
	

	/**
	 * Crawls every server in turn and records a defect for each one whose crawl returns false. The
	 * result is the value from the last server iterated, or false when there are no servers. The
	 * method holds the monitor throughout, so other threads calling crawl or isCrawling wait until
	 * it ends. The flag is seen as true only by calls made on this thread during the loop, and
	 * those calls return false.
	 */
	public synchronized boolean crawl()
    {
		if (mCrawling)
		{
			LOGGER.info("Crawling in process, awaiting next round...");
			return false;
		}

		mCrawling = true;
		
		boolean crawlState = false;
		
		serverDefects.clear();

		for (final NNTPServer server : mServers.values())
		{
			if (!(crawlState = server.crawl()))
			{
				serverDefects.add("Failed to connect to NNTP server " + server.getServerHost());
			}
		}

		mCrawling = false;

		return crawlState;
	}
	
	
	public boolean pushArticle(final Feed groupFeed, final NNTPArticle article)
	{
		if (article == null || groupFeed == null)
		{
			return false;
		}
		
		final String serverName = groupFeed.getBroadcaster().getName();
        final String groupName = NNTPServer.groupOf(groupFeed);
        String title = article.getHeader("Subject");
        
		String sender = article.getSender();
		final Map<String, Object> headers = new HashMap<>();
		
		headers.put("mc_doc_server_host", serverName);
		headers.put("mc_tech_nntp_group", groupName);
		headers.put("mc_doc_title", title);
		
		// For a sender of the form Name <account>, the account and the name become separate
		// headers, with the name trimmed and stripped of double quotes. An empty sender sets
		// neither header.
		if (!sender.isEmpty())
		{
			sender = sender.trim();
			
			Matcher regexMatcher = USER_ACCOUNT_PATTERN.matcher(sender);
			
			if (regexMatcher.find())
			{
				headers.put("mc_doc_user_account", regexMatcher.group(2));
				headers.put("mc_doc_user_name", regexMatcher.group(1).trim().replaceAll("\"", ""));
			}
			else
			{
				headers.put("mc_doc_user_account", sender);
			}
		}

		Date pubDate;
		
		try
		{
			// An unparseable Date header falls back to the current time, so every message carries
			// a publication date.
			pubDate = DateHelper.parseDate(article.getHeader("Date"), DateHelper.NNTP_FORMATTERS);
		}
		catch(ParseException ex)
		{
			pubDate = new Date();
		}
		
		headers.put("mc_doc_publication_date", DateHelper.format(pubDate, "yyyy-MM-dd'T'HH:mm:ss'Z'"));

		CamelFeedsUtils.getInstance().pushFeedInHeaders(headers, groupFeed);
    
		LOGGER.info("new article for server {}, in newsgroup {}", serverName, groupName);

		final Exchange exchange = new DefaultExchange(mCamelContext);

		exchange.getIn().setHeaders(headers);
		exchange.getIn().setBody(article.getBody());

		// asyncSend does not wait for the route, so true means only that the message was handed
		// off.
		mProducer.asyncSend(mCamelDestination, exchange);
			
		return true;
	}
	

	public DataManager getDataManager()
	{
		return dataManager;
	}
}
