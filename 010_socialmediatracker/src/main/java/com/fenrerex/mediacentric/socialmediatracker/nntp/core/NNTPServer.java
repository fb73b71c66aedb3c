/*
 * Drives one NNTP server through Commons Net. The constructor reads the host, port and credentials
 * from the parameters and the proxy from application properties. listGroups loads the group names,
 * registerFeed attaches feeds to those groups, and crawl fetches articles for each group whose
 * feed is active. Fetched articles are pushed to the manager in batches, and the position is saved
 * in the fourth CAMEL_OPTIONS field. getArticle and convertCharset turn the raw header and body
 * streams into decoded text. Calls must follow that order, since registerFeed only matches groups
 * already listed.
 */
package com.fenrerex.mediacentric.socialmediatracker.nntp.core;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.socialmediatracker.nntp.NNTPManager;
import com.fenrerex.mediacentric.socialmediatracker.proxy.UnconnectedProxySocketFactory;
import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.net.nntp.NNTPClient;
import org.apache.commons.net.nntp.NewsgroupInfo;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NNTPServer {
	private static final Logger LOGGER = LoggerFactory.getLogger(NNTPServer.class);
	
	private final NNTPClient mNNTP;
	private final NNTPManager nntpManager;
	private String mServerHost="";
	private String mAuthUser="";
	private String mAuthPass="";
	private String mProxyHost="";
	private Integer mProxyPort=-1;
	private Integer mServerPort;
	private CharsetDetector mCharsetDetector;
	/**
	 * Keyed by newsgroup name. listGroups clears it and rebuilds it with fresh groups, which drops
	 * any feeds registered before.
	 */
	private Map<String,NNTPGroup> mGroups;
	/**
	 * Shared across groups during a crawl; each group's leftovers are flushed before the next
	 * group, so one push never mixes feeds.
	 */
	private List<NNTPArticle> mBatch;

	private static final Integer BATCH_SIZE = 100;
	
	private boolean mInitialized = false;
	private boolean mConnected = false;
	private boolean mAuthentication = false;
	private boolean mProxyEnabled = false;

	/**
	 * Without a host the constructor returns early, leaving the server uninitialized and no proxy
	 * set. A non-numeric port or proxy port throws NumberFormatException. Authentication is
	 * enabled only when both user and password are given.
	 */
	public NNTPServer(NNTPManager nntpManager, Map<String,Object> parameters) {
		mServerPort = 119;
		mNNTP = new NNTPClient();
		mCharsetDetector = new CharsetDetector();
		mGroups = new HashMap<String, NNTPGroup>();
		mBatch = new ArrayList<NNTPArticle>();
		this.nntpManager=nntpManager;
		
		// mandatory parameters check
		if ( parameters.containsKey("mc_doc_server_host")) {
			mServerHost = parameters.get("mc_doc_server_host").toString();
		} else {
			LOGGER.warn("Server hostname not found, initialization aborted");
			return;
		}
		
		// optional parameters check
		if ( parameters.containsKey("mc_tech_server_port") ) {
			mServerPort = Integer.valueOf(parameters.get("mc_tech_server_port").toString());
		}
		
		if ( parameters.containsKey("mc_tech_server_auth_user") && 
			 parameters.containsKey("mc_tech_server_auth_pass")) {
			
			mAuthentication = true;
			mAuthUser = parameters.get("mc_tech_server_auth_user").toString();
			mAuthPass = parameters.get("mc_tech_server_auth_pass").toString();
		}
		
		String proxyHost = ApplicationProperties.getInstance().getProperty("nntp.proxyHost", "");
		String proxyPort = ApplicationProperties.getInstance().getProperty("nntp.proxyPort", "");
		
		if ( !proxyHost.isEmpty() && !proxyPort.isEmpty()) {
			mProxyHost = proxyHost;
			mProxyPort = Integer.valueOf(proxyPort);
			mProxyEnabled = true;
			LOGGER.info("enabled proxy through host : {}:{}", mProxyHost,mProxyPort);
		}
		
		if ( mProxyEnabled ) {
			UnconnectedProxySocketFactory psf = new UnconnectedProxySocketFactory( mProxyHost, mProxyPort);
			mNNTP.setSocketFactory(psf);
		}
		
		// Turns off ICU's markup filtering, so charset detection sees every byte.
		mCharsetDetector.enableInputFilter(false);
		mInitialized = true;
	}
	
	/**
	 * Any existing connection is closed first, so each call starts fresh. The 25 s connect timeout
	 * applies before connecting and the 120 s read timeout after it. An IOException yields false.
	 */
	public boolean connect() {
		if (mConnected) {
			disconnect();
		}
		
		try {
			mNNTP.setConnectTimeout(25000);
			mNNTP.connect(mServerHost, mServerPort);
			
			if (mAuthentication) {
				mNNTP.authenticate(mAuthUser, mAuthPass);
			}
			
			mConnected = true;
			mNNTP.setSoTimeout(120000);
			
		} catch (IOException ex) {
			mConnected = false;
			LOGGER.error("unable to connect to NNTP server : {}, exception = {}", mServerHost,ex);
		}
		return mConnected;
	}
	
	/**
	 * Returns the state afterwards: true only when closing the connection failed.
	 */
	public boolean disconnect() {
		if ( mConnected ) {
			try {
				mNNTP.disconnect();
				mConnected = false;
			} catch (IOException ex) {
				LOGGER.warn("unable to disconnect from NNTP server : {}, exception = {}", mServerHost,ex);
			}
		}
		return mConnected;
	}
	
	/**
	 * Always disconnects in finally. An unreachable server clears the groups and throws. An
	 * IOException during listing is only logged, and the map is returned as it stands.
	 */
	public Map<String,NNTPGroup> listGroups() throws MediaCentricException {
		try {
			connect();
			if ( mConnected ) {
				NewsgroupInfo[] newsgroups = mNNTP.listNewsgroups();

				if ( newsgroups != null ) {
					mGroups.clear();
					for (NewsgroupInfo info : newsgroups) {
						// Duplicate names in the listing keep a single group.
						if ( !mGroups.containsKey(info.getNewsgroup()) ) {
							NNTPGroup group = new NNTPGroup(info.getNewsgroup());
							mGroups.put(info.getNewsgroup(),group);
						}
					}
				}
			}
			else {
				LOGGER.warn("Not connected to NNTP server, aborting group listing.");
				mGroups.clear();
				throw new MediaCentricException("This server could not be reached : " + this.mServerHost);
			}
		} catch(IOException ex) {
			LOGGER.error("unable to retrieve NNTP groups for server : {}, exception = {}", mServerHost,ex);
		} finally {
			disconnect();
		}
		return mGroups;
	}
		
	/**
	 * Returns false if the connection cannot be made or any group fails; on success the connection
	 * is left open.
	 */
	public boolean crawl() {
		connect();
		
		if ( !mConnected ) {
			LOGGER.warn("Unable to crawl right now, since we're not connected to NNTP server");
			return false; 
		}
		
		for (NNTPGroup group : mGroups.values()) {
			Feed groupFeed = group.getFeed();
			
			// Only groups with a feed whose status is 1 are crawled.
			if ( (groupFeed != null) && 
				 (groupFeed.getStatus() == 1) ) {				
				long idx = -2;
				try {
					NewsgroupInfo fGroup = new NewsgroupInfo();

					if ( mNNTP.selectNewsgroup(groupOf(groupFeed), fGroup) ) {						
						long firstId = fGroup.getFirstArticleLong();
						long lastId = fGroup.getLastArticleLong();
						long nextId = -1;

						// A last article number of 0 is treated as an empty group.
						if ( lastId == 0 ) {
							continue;
						}

						// The in-memory position wins; the stored one is read only when none is
						// held yet.
						if (group.getLastArticleId() != -1) {
							// new articles available in the group?
							nextId = group.getLastArticleId()+1;
							
						} else {
							// With "host|119|comp.lang|250", the position becomes 250 and fetching
							// starts at 251. A stored value of 0 or less starts from the group's
							// first article.
							String[] camelOptions = groupFeed.get(FeedSettingsEnum.CAMEL_OPTIONS).split("\\|");
							
							if ( camelOptions.length > 3) {
								long nextInFeed = Long.valueOf(camelOptions[3]);
								
								if ( nextInFeed > 0 ) {
									group.setLastArticleId(nextInFeed);
									nextId = nextInFeed +1;
								}
							}
						}
						
						if (nextId == -1) {
							// this NNTP group doesn't have any history -> crawling from start
							nextId = firstId;
						}
						
						// Nothing new: for example, a position of 300 gives nextId 301, which
						// exceeds lastId 300.
						if ( nextId > lastId ) {
							continue;
						}			

						LOGGER.info("new articles for '{}' : {}", fGroup.getNewsgroup(), lastId -nextId);
						
						for ( idx=nextId; idx<=lastId; idx++) {
							LOGGER.info("new article for group '{}', {} remaining", fGroup.getNewsgroup(),(lastId-idx));
							NNTPArticle article = getArticle(idx);
							// getArticle gives null on an IOException: the crawl stops there, as below
							if ( article == null ) {
								throw new IOException("failed to retrieve article " + idx);
							}
														
							// Articles without body or Subject are dropped, but they still advance
							// the position.
							if ( article.hasData() ) {
								mBatch.add(article);
							} 

							// With 250 new articles, pushes go out as 100 and 100 here and the
							// last 50 after the loop.
							if ( mBatch.size() == BATCH_SIZE ) {
								pushArticles(groupFeed);
							}							
						}
						
						if ( !mBatch.isEmpty() ) {
							pushArticles(groupFeed);
						}
						
						// The position is kept in memory and persisted only when CAMEL_OPTIONS has
						// a fourth field.
						group.setLastArticleId(lastId);
						
						String[] camelOptions = groupFeed.get(FeedSettingsEnum.CAMEL_OPTIONS).split("\\|");
						if ( camelOptions.length > 3) {
							camelOptions[3] = String.valueOf(lastId);
							groupFeed.set(FeedSettingsEnum.CAMEL_OPTIONS, StringUtils.join(camelOptions,"|"));
							nntpManager.getDataManager().merge(groupFeed);
						}
					} else {
						LOGGER.warn("failed to select newsgroup : {}", groupFeed.getName());
					}
				} catch (IOException ex) {
					LOGGER.warn("IOException caught : {}", ex.getMessage());
					// idx stays -2 when the failure happened before the article loop; otherwise
					// the articles fetched are pushed and the one before the article being fetched
					// is stored as the position.
					if ( idx != -2 ) {
						if ( !mBatch.isEmpty() ) {
							pushArticles(groupFeed);
						}
						String[] camelOptions = groupFeed.get(FeedSettingsEnum.CAMEL_OPTIONS).split("\\|");
						if ( camelOptions.length > 3) {
							camelOptions[3] = String.valueOf(idx - 1);
							groupFeed.set(FeedSettingsEnum.CAMEL_OPTIONS, StringUtils.join(camelOptions,"|"));
							nntpManager.getDataManager().merge(groupFeed);
						}
					}
					// A failure stops the whole crawl, so the remaining groups are not visited in
					// this call.
					disconnect();
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Sends every batched article to the manager under the given feed, then empties the batch.
	 */
	private void pushArticles(Feed groupFeed) {
		for (NNTPArticle article : mBatch) {
			nntpManager.pushArticle( groupFeed, article);
		}
		mBatch.clear();
	}
	
	/**
	 * Returns null only on IOException. Header lines without a colon are appended to the previous
	 * header. Header values are decoded as "utf-8" by convertCharset; the body
	 * uses the declared charset, or detection when none was found.
	 */
	public NNTPArticle getArticle(long articleNum) {
		try {
			NNTPArticle article = new NNTPArticle(articleNum);
			StringBuilder sb = new StringBuilder();
			char cbuf[] = new char[1024];
			BufferedReader bReader = mNNTP.retrieveArticleHeader(articleNum);
			
			if ( bReader != null ) {
				int cRead;
				
				while ( (cRead = bReader.read(cbuf)) != -1) {
					sb.append(cbuf, 0, cRead);
				}
				bReader.close();
				
				String prevHeader = "";
				String[] headerLines = sb.toString().split("\r?\n"); // the lines end with CR LF
				
				for(String headerLine : headerLines) {
					// Splits at the first colon only, so "Subject: a: b" gives the key "Subject"
					// and the value " a: b", with its leading space.
					String[] hPair = headerLine.split(":",2);						
					if ( hPair.length == 2 ) {
						// Lines without a colon that come before any header are discarded, because
						// prevHeader is still empty.
						article.addHeader(hPair[0], convertCharset(hPair[1], "utf-8"));
						prevHeader = hPair[0];
						
					} else if ( !prevHeader.isEmpty()) {
						// embedded CR/LF inside headers
						article.addHeader(prevHeader, article.getHeader(prevHeader)+convertCharset(headerLine, "utf-8"));
					}							
				}
			}
			
			// The body is fetched even when no header reader was returned; such an article has no
			// Subject and hasData is false.
			bReader = mNNTP.retrieveArticleBody(articleNum);
			sb.delete(0, sb.length());
			
			if ( bReader != null ) {
				int cRead;
				while ( (cRead = bReader.read(cbuf)) != -1) {
					sb.append(cbuf, 0, cRead);
				}
				
				//retrieve character set from header
				article.setBody(convertCharset(sb.toString(),article.getCharset()));				
				bReader.close();
			}
			return article;
			
		} catch (IOException ex) {
			LOGGER.warn("failed to retrieve article : {}\n", articleNum);
		}
		return null;
	}
	
	/**
	 * The article is read as ISO-8859-1, so the chars of the buffer are its bytes. An empty charset
	 * triggers ICU detection on those bytes, falling back to utf-8. utf-8 text is decoded from them.
	 * Any other charset is recoded: with a UTF-8 platform default, U+00E9 gives bytes C3 A9, decodes
	 * back to U+00E9, encodes as ISO-8859-1 byte E9, then decodes with the target charset.
	 */
	public String convertCharset(String buffer, String charset) {
		String detectedCharset;
		
		if ( charset.isEmpty()) {
			mCharsetDetector.setText(buffer.getBytes(StandardCharsets.ISO_8859_1));
			CharsetMatch csm = mCharsetDetector.detect();
			if ( csm != null ) {
				detectedCharset = csm.getName();
			} else {
				detectedCharset = "utf-8";
			}
		}
		else {
			detectedCharset = charset;
		}
		
		if ( detectedCharset.equalsIgnoreCase("utf-8")) {
			buffer = new String(buffer.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
		} else {
			try {
				Charset cs_iso8859 = Charset.forName("iso-8859-1");
				Charset cs_utf8 = Charset.forName("utf-8");
				Charset cs_ref = Charset.forName(detectedCharset);				
				CharBuffer dec1 = cs_utf8.decode( ByteBuffer.wrap( buffer.getBytes() ) );
				ByteBuffer bbo1 = cs_iso8859.encode( dec1 );
				
				// For an ISO-8859-1 target, the re-encoded bytes are simply decoded as ISO-8859-1.
				if ( !detectedCharset.equalsIgnoreCase("iso-8859-1")) {
					CharBuffer dec2 = cs_ref.decode( bbo1 );
					ByteBuffer bbo2 = cs_utf8.encode( dec2 );
					// The UTF-8 bytes are turned back into a String with the platform default
					// charset.
					buffer = new String( bbo2.array(), 0, bbo2.limit() );
				} else {
					buffer = new String(bbo1.array(), 0, bbo1.limit(), cs_iso8859);
				}

			} catch ( IllegalCharsetNameException | UnsupportedCharsetException | UnsupportedOperationException ex ) {
				// unsupported charset: keep the buffer as is
			}
		}
		
		return buffer;
	}
	
	public String getServerHost() {
		return this.mServerHost;
	}
	
	public boolean isInitialized() {
		return this.mInitialized;
	}

	public boolean isConnected() {
		return this.mConnected;
	}
	
	/**
	 * The newsgroup of a group feed: the third CAMEL_OPTIONS field (host|port|group|...), as the
	 * feed name also carries its label when it has one ("label - group").
	 */
	public static String groupOf(Feed groupFeed) {
		return groupFeed.get(FeedSettingsEnum.CAMEL_OPTIONS).split("\\|")[2];
	}

	/**
	 * Matches the feed's group against the listed group names, so it returns false until listGroups
	 * has loaded that group.
	 */
	public boolean registerFeed(Feed groupFeed) {
		if ( groupFeed == null) {
			return false;
		}
		
		// Registering again for the same group replaces its feed.
		if ( mGroups.containsKey( groupOf(groupFeed) )) {
			mGroups.get( groupOf(groupFeed) ).setFeed(groupFeed);
			return true;
		} else {
			LOGGER.warn("unable to register NNTP feed : {}", groupFeed.getName());
			return false;
		}
	}
	
	/**
	 * Returns false when the group has no feed to remove.
	 */
	public boolean unregisterFeed(String group) {
		if (hasFeed(group)) {
			mGroups.get(group).removeFeed();
			return true;
		}
		return false;
	}
	
	/**
	 * The group must be one loaded by listGroups, since the lookup result is dereferenced
	 * directly.
	 */
	public boolean hasFeed(String group) {
		return mGroups.get(group).hasFeed();
	}
	
	public boolean hasFeed(Feed feed) {
		if (feed != null) {
			return hasFeed(groupOf(feed));
		}
		return false;				
	}
	
	/**
	 * Same precondition as hasFeed(String); returns null when the group has no feed.
	 */
	public Feed getFeed(String group) {
		return mGroups.get(group).getFeed();
	}
}
