/*
 * Turns a form submission carried in Camel message headers into a stored FTP, FTPS or SFTP folder
 * feed with its Camel consumer options. buildFeed first checks that the server answers and accepts
 * the credentials. It then either creates a feed or updates the one named by the feed id header,
 * and records in doRestartRoute whether the route must be rebuilt. updateRoute reads that flag
 * afterwards, asks the restart endpoint to rebuild the feed's route and clears it, so buildFeed
 * must run before updateRoute for the same feed. Failures are thrown as MediaCentricException, and
 * some are also sent as an error exchange through sendNotifMessage.
 */
package com.fenrerex.mediacentric.externaltracker.ftp;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.trace.LoggerUtils;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.TypeConversionException;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPHTTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FtpFeedCreator extends FeedCreator {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FtpFeedCreator.class);

	@Produce
	private ProducerTemplate producer;

	/**
	 * Set by buildFeed when a feed is created, or when an edited feed's URL or Camel options
	 * differ. It is consumed and reset by updateRoute. As an instance field it holds only the
	 * outcome of the latest buildFeed call.
	 */
	private boolean doRestartRoute = false;
	
	public FtpFeedCreator(DataManager dataManager, CountryISOCodeFactory countryISOCodeFactory) {
		super(dataManager, countryISOCodeFactory);
	}
	
	@Override
	protected FeedExtended buildFeed(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws MediaCentricException {
		LOGGER.debug("FTP | buildFeed START");

		// Missing headers fall back to defaults: -1 for the feed id, "ascii" for transfer type,
		// "active" for mode, "false" for recursive, and empty strings for everything else.
		Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);
		String serverHostname = exchange.getIn().getHeader("mc_doc_server_host", "", String.class);
		String pathDirectory = exchange.getIn().getHeader("mc_tech_ftp_directory", "", String.class);
		String username = exchange.getIn().getHeader("mc_tech_server_auth_user", "", String.class);
		String password = exchange.getIn().getHeader("mc_tech_server_auth_pass", "", String.class);
		String protocol = exchange.getIn().getHeader("mc_tech_server_protocol", "", String.class);
		String delay = exchange.getIn().getHeader("mc_tech_refresh_rate", "", String.class);
		String label = exchange.getIn().getHeader("mc_tech_label", "", String.class);
		String transferType = exchange.getIn().getHeader("mc_tech_ftp_transfer_type", "ascii", String.class);
		String mode = exchange.getIn().getHeader("mc_tech_ftp_mode", "active", String.class);
		String recursive = exchange.getIn().getHeader("mc_tech_recursive", "false", String.class);

		Feed newFeed = null;
		LOGGER.debug("FTP | serverHostname = " + serverHostname + " - pathDirectory = " + pathDirectory + " - protocol = "
				+ protocol + " - transferType = " + transferType + " !!!");
		// Only host and protocol are required; directory, credentials and label may be empty. If
		// either is missing, the else branch sends a notification and the method still returns a
		// FeedExtended, whose feed is null.
		if (!serverHostname.isEmpty() && !protocol.isEmpty()) {
			LOGGER.debug("FTP | serverHostname, pathDirectory, protocol [OK]");

			// Only the exact value "sftp" uses the SSH check; every other protocol, including
			// "ftps", goes through commons-net. Both checks throw on failure, so nothing is
			// created or changed when the server or login is rejected.
			if ("sftp".equals(protocol)) {
				testSftpServerAccess(serverHostname, username, password, pathDirectory);
			} else {
				testFtpServerAccess(protocol, serverHostname, username, password, pathDirectory);
			}
			// Normalise the directory into an absolute path without trailing slash
			if (pathDirectory.startsWith(".")) { pathDirectory = StringUtils.substringAfter(pathDirectory, "."); }
			// This runs after the access check, which therefore saw the directory exactly as
			// entered. Example: "data" becomes "/data", so with host "srv" completePath is
			// "srv/data". An empty directory becomes "/", giving "srv/" before the trailing cut
			// below.
			if ( !pathDirectory.startsWith("/") ) { pathDirectory = "/" + pathDirectory; }
			String completePath = serverHostname + pathDirectory;
			// The test is made on pathDirectory, but the cut is applied to completePath.
			if (pathDirectory.endsWith("/")) {completePath = StringUtils.substringBeforeLast(completePath, "/");}
			LOGGER.debug("!!!!!!!!!!! completePath = " + completePath);
			// Because -1 is the header default, a missing feed id selects creation; any other id
			// edits a stored feed.
			if (feedId == -1) {
				newFeed = new Feed();
				// Without a label, the path becomes the feed name and is echoed back in the
				// answer's mc_tech_label header.
				if (label.isEmpty()) {
					newFeed.setName(completePath);
					answer.setHeader("mc_tech_label", completePath);
				} else {
					newFeed.setName(label);
				}
				newFeed.setCategory(getDataManager().getFeedCategory("Folder"));
				newFeed.setDevice(getDataManager().getDevice("Folder"));
				newFeed.setBroadcasterCategory(getDataManager().getBroadcasterCategory("FTP"));
				newFeed.setModule(getDataManager().getModuleByEnum(MediacentricModule.FTP));
				newFeed.setMediaType("undef_mediatype");
				newFeed.setDescription(exchange.getIn().getHeader("mc_doc_description", "", String.class));

				// getCamelOptions reads newFeed.getQuery() for the idempotent key, so it is called
				// only after this query has been added.
				final FeedQuery feedQuery = new FeedQuery();
				feedQuery.setQuery(protocol + "://" + completePath);
				feedQuery.setFeed(newFeed);
				newFeed.addQuery(feedQuery);

				addFeedSetting(FeedSettingsEnum.CAMEL_OPTIONS, getCamelOptions(username, password, delay, protocol, serverHostname, transferType, mode, newFeed, recursive));
				addFeedSetting(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT, "direct:ftpProcessing");
				addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, protocol);
				// A newly created feed always needs its route started.
				doRestartRoute = true;
			} else {
				newFeed = this.getDataManager().getFeed(feedId);
				// When no feed has this id, nothing is updated and the returned wrapper holds a
				// null feed.
				if (newFeed != null) {
					// Names are compared ignoring case, so a label that differs only in case
					// leaves the name unchanged. An empty label resets a non-empty name to the
					// path.
					if (!newFeed.getName().equalsIgnoreCase(label)) {
						if (label.isEmpty()) {
							newFeed.setName(completePath);
							answer.setHeader("mc_tech_label", completePath);
						} else {
							newFeed.setName(label);
						}
					}
					newFeed.setDescription(exchange.getIn().getHeader("mc_doc_description", "", String.class));
					
					String urlNew = protocol + "://" + completePath;
					String urlOld = newFeed.getQuery();
					// URLs are compared ignoring case. Only a real change adds a new query and
					// forces a route restart, and getCamelOptions below reads the query after this
					// point.
					if(!urlOld.equalsIgnoreCase(urlNew)) {
						final FeedQuery feedQuery = new FeedQuery();
						feedQuery.setQuery(urlNew);
						feedQuery.setFeed(newFeed);
						newFeed.addQuery(feedQuery);
						doRestartRoute = true;
					}

					// The options are rebuilt from the submitted values and compared, ignoring
					// case, with the stored string. Any change in credentials, mode, delay,
					// recursion or proxy choice forces a restart. The merge below runs whether or
					// not anything changed.
					String camelOptionsNew = getCamelOptions(username, password, delay, protocol, serverHostname, transferType, mode, newFeed, recursive);
			        String camelOptionsOld = newFeed.get(FeedSettingsEnum.CAMEL_OPTIONS);

					if(!camelOptionsOld.equalsIgnoreCase(camelOptionsNew)) {
						newFeed.set(FeedSettingsEnum.CAMEL_OPTIONS, camelOptionsNew);
						doRestartRoute = true;
					}

					getDataManager().merge(newFeed);
					LOGGER.info("FTP | [edit mode] - feed successfully merged in database : " + feedId);
				}
			}
		} else {
			LOGGER.error("FTP | serverHostname isEmpty ou protocol isEmpty !!!");
			sendNotifMessage(exchange, "FEED CREATION : serverHostname isEmpty ou protocol isEmpty !!!",
					new MediaCentricException("Une des données (serverName ou protocol)  est manquante."), feedId);
		}
		LOGGER.debug("FTP | buildFeed END");
		FeedExtendedContent content = new FeedExtendedContent();
    	content.setFeed(newFeed);
		return new FeedExtended(content);
	}
	
	/**
	 * Opens and closes a throwaway connection to prove the server, login and directory work. A
	 * protocol ending in "s" gets an FTPSClient with no proxy. Plain FTP is tunnelled through the
	 * default HTTP proxy with FTPHTTPClient when that proxy says the host should be proxied, and
	 * otherwise uses a direct FTPClient.
	 */
	private void testFtpServerAccess( String protocol, String serverHostname, String username, String password, String dirPath ) throws MediaCentricException {

        FTPClient client;
        if (protocol.endsWith("s")) {
            LOGGER.debug("testFtpServerAccess | CAS serveur FTPS : serverHostname = " + serverHostname + " dirPath = " + dirPath);
            client = new FTPSClient();
        }else {
            HttpProxy proxy = ProxyProvider.getInstance().getDefaultProxy();
            if (proxy.shouldBeProxied(serverHostname)) {
            	LOGGER.debug("testFtpServerAccess | CAS serveur FTP avec Proxy serverHostname = " + serverHostname + " dirPath = " + dirPath);
                client = new FTPHTTPClient(proxy.getProxy_host(),NumberUtils.createInteger(proxy.getProxy_port()));
            }else {
            	LOGGER.debug("testFtpServerAccess | CAS serveur FTP sans Proxy serverHostname = " + serverHostname + " dirPath = " + dirPath);
                client = new FTPClient();
            }
        }

		try {
			int connectionMode = client.getDataConnectionMode();
			LOGGER.debug("server " + serverHostname + " connectionMode = " + connectionMode);

			LOGGER.debug("testFtpServerAccess | Test de connexion...");
			// The connect attempt gives up after 20000 ms.
			client.setConnectTimeout(20000);
			client.connect(serverHostname);
			LOGGER.debug("testFtpServerAccess | connexion [OK]");
			int reply = client.getReplyCode();
			LOGGER.debug("testFtpServerAccess | replyCode = " + reply);
			// Only a 2xx greeting counts as success. The client is disconnected here because this
			// throw happens before the try block whose finally would close it.
			if (!FTPReply.isPositiveCompletion(reply)) {
				LOGGER.error("Impossible de se connecter au serveur FTP " + serverHostname + " reply code = " + reply);
				client.disconnect();
				throw new MediaCentricException("Impossible de se connecter au serveur FTP " + serverHostname + " reply code = " + reply,
						"DynamicFormWindow.notifications.ftpUnrecognized");
			}
		} catch (IOException ex) {
			LOGGER.error("Le serveur FTP " + serverHostname + " ne semble pas exister ou n'est pas accessible : " + ex.getLocalizedMessage(), ex);
			throw new MediaCentricException("Le serveur FTP " + serverHostname + " ne semble pas exister ou n'est pas accessible : " + ex.getLocalizedMessage(),
					"DynamicFormWindow.notifications.ftpUnrecognized");
		}

		try {
			// A failed login is retried once. The user becomes "anonymous" only when none was
			// given; otherwise the same credentials are sent again.
			boolean isLoginOk = client.login(username, password);
			if (!isLoginOk) {
				LOGGER.error("1-Impossible de se connecter au serveur FTP " + serverHostname
						+ " avec les identifiants ( " + username + "/******** ) saisis");
				if (username == null || username.isEmpty()) {
					username = "anonymous";
				}
				isLoginOk = client.login(username, password);
			}

			if (!isLoginOk) {
				LOGGER.error("2-Impossible de se connecter au serveur FTP " + serverHostname
						+ " avec les identifiants ( " + username + "/******** ) saisis");
				throw new MediaCentricException("Impossible de se connecter au serveur FTP " + serverHostname
						+ " avec les identifiant saisis", "DynamicFormWindow.notifications.ftpLoginFailed");
			}
			client.changeWorkingDirectory(dirPath);
			int returnCode = client.getReplyCode();
			// Only reply 550 is treated as a missing directory.
			if (returnCode == 550) {
				LOGGER.error("Le répertoire " + dirPath + " n'existe pas sur le serveur FTP  " + serverHostname);
				throw new MediaCentricException("Le répertoire " + dirPath + " n'existe pas sur le serveur FTP  "
						+ serverHostname, "DynamicFormWindow.notifications.ftpDirectoryUnknown");
			}
		} catch (IOException ex) {
			LOGGER.error("Problème d'accès au serveur FTP  " + serverHostname + " : " + ex.getLocalizedMessage(), ex);
			throw new MediaCentricException("Problème d'accès au serveur FTP " + serverHostname + " : "
					+ ex.getLocalizedMessage(), "DynamicFormWindow.notifications.ftpLoginFailed");
		} finally {
			// QUIT is sent before closing the socket. Errors here are only logged, so they never
			// replace the result or exception of the checks above.
			try {
				client.quit();
				client.disconnect();
				LOGGER.debug("testFtpServerAccess | deconnexion [OK]");
			} catch (IOException ex) {
				LOGGER.warn("Erreur a la deconnexion du serveur FTP " + serverHostname + "  : "
						+ ex.getLocalizedMessage(), ex);
			}
		}
	}

	/**
	 * Checks an SFTP server with JSch. getSession(user, host) uses port 22, and
	 * StrictHostKeyChecking "no" accepts host keys that are not already known. The session
	 * connects without an explicit timeout, and then the sftp channel connects with 20000 ms. The
	 * directory is never visited, so only reachability and credentials are tested. Only
	 * JSchException is converted to MediaCentricException, and the channel is released before its
	 * session.
	 */
	private void testSftpServerAccess( String serverHostname, String username, String password, String dirPath ) throws MediaCentricException {
        LOGGER.info("testFtpServerAccess");

			LOGGER.info("testFtpServerAccess | CAS serveur SFTP : serverHostname = " + serverHostname + " dirPath = " + dirPath);
            JSch clientTest = new JSch();
			Session session = null;
			ChannelSftp sftpChannel = null;
			try {
				session = clientTest.getSession(username, serverHostname);
				session.setPassword(password);
				session.setConfig("StrictHostKeyChecking", "no");
				LOGGER.info("Establishing Connection...");
				session.connect();
				LOGGER.info("Connection established.");
				LOGGER.info("Creating SFTP Channel.");
				sftpChannel = (ChannelSftp) session.openChannel("sftp");

				LOGGER.info("testFtpServerAccess | Test de connexion...");
				sftpChannel.connect(20000);
				LOGGER.info("SFTP Channel created.");
				LOGGER.info("testFtpServerAccess | connexion [OK]");
			} catch (JSchException ex) {
				LOGGER.error("Problème d'accès au serveur FTP  " + serverHostname + " : " + ex.getLocalizedMessage(), ex);
				throw new MediaCentricException("Problème d'accès au serveur FTP " + serverHostname + " : "
						+ ex.getLocalizedMessage(), "DynamicFormWindow.notifications.ftpLoginFailed");
			} finally {
				if (sftpChannel != null){sftpChannel.disconnect();}
				if (session != null) {session.disconnect();}

				LOGGER.debug("testFtpServerAccess | deconnexion [OK]");
			}

	}


	/**
	 * Builds the Camel endpoint query string. Example: user "bob", password "pw", transferType
	 * "binary", mode "passive", protocol "ftp", recursive "false" and an empty delay give
	 * "username=bob&password=RAW(pw)&binary=true&disconnect=true&streamDownload=true&passiveMode=true&recursive=false&noop=true…&consumer.delay=500".
	 * With no user, the string starts at "binary=", so no stray separator is left.
	 */
	private String getCamelOptions(String username, String password, String delay, String protocol, String serverHostname, String transferType, String mode, final Feed newFeed, String recursive ) {
		StringBuilder optCamels = new StringBuilder("");
		if (username != null && !username.isEmpty()) {
			optCamels.append("username=").append(username);
			// RAW() makes Camel take the password literally instead of URL-decoding it.
			optCamels.append("&password=RAW(").append(password).append(")&");
		} 

		if("binary".equalsIgnoreCase(transferType)) {
			optCamels.append("binary=true");
		}else {
			optCamels.append("binary=false");
		}
		optCamels.append("&disconnect=true&streamDownload=true");


		String passiveMode;
		// Any mode other than "active", in any case, selects passive mode. The value is ignored
		// for sftp.
		if("active".equalsIgnoreCase(mode)) {
			passiveMode = "false";
		}else {
			passiveMode = "true";
		}
		if ("sftp".equals(protocol)) {
			LOGGER.debug("Setting des options pour le cas SFTP");
		} else {
			optCamels.append("&passiveMode=").append(passiveMode);
		}
		// noop leaves remote files in place, while the ftpFileStore idempotent repository
		// remembers each file by query, name and size, so a file is picked up again only when its
		// size changes. readLock=changed waits until a file has stopped changing.
		optCamels.append("&recursive=").append(recursive).append("&noop=true&idempotent=true&idempotentKey=");
		optCamels.append(newFeed.getQuery()).append("/${file:onlyname}-${file:size}");
		optCamels.append("&readLock=changed&idempotentRepository=#").append("ftpFileStore");
		optCamels.append("&throwExceptionOnConnectFailed=true&stepwise=false")
		.append("&consumer.bridgeErrorHandler=true&initialDelay=1000")
		.append("&reconnectDelay=60000")
		.append("&maximumReconnectAttempts=2");
		
		// The delay text is passed through unchecked; an empty value means 500.
		if (!delay.isEmpty()) {
			optCamels.append("&consumer.delay=").append(delay);
		}else {
			optCamels.append("&consumer.delay=500");
		}
				
		if (!"sftp".equals(protocol)) {
			// Here the proxy decision is made on the feed query, not on the bare host. When it
			// holds, the client bean named after "#" is looked up in the Camel registry and used
			// in place of Camel's default client.
			if ( ProxyProvider.getInstance().getDefaultProxy().shouldBeProxied(newFeed.getQuery()) ) {
			if (protocol.endsWith("s")) {
				optCamels.append("&ftpClient=#myFtpsClient");
			}else {
				optCamels.append("&ftpClient=#myFtpClient");
			}
			}
			// Every protocol ending in "s" other than sftp also gets securityProtocol=SSL.
			if (protocol.endsWith("s")) {
				// Peut etre mieux de ne pas avoir valeur en dur mais en param ...
				optCamels.append("&securityProtocol=SSL");
			}
		}
		return optCamels.toString();
	}


	/**
	 * Restarts the route only when buildFeed set the flag. It sends an empty body with the feed id
	 * header asynchronously, so failures inside the restart route do not surface here. The flag is
	 * cleared once the request has been handed off. TypeConversionException is caught first to
	 * give a specific message; both branches notify and then rethrow.
	 */
	@Override
	protected void updateRoute(final ReadOnlyExchangeWrapper exchange, final Feed feed)
			throws MediaCentricException {
		LOGGER.debug("FTP | updateRoute START for feedID = " + feed.getFeedId() + " CamelOptions = " + LoggerUtils.getCleanedPasswordCamelOption(feed.get(FeedSettingsEnum.CAMEL_OPTIONS)));
		try {
			if (doRestartRoute) {
				producer.asyncRequestBodyAndHeader(ApplicationProperties.getInstance().EXTERNAL_STORAGE_MODULE_RESTART_URI, "",
						"mc_doc_feed_id", feed.getFeedId());
				doRestartRoute = false;
			}else {
				LOGGER.debug("FTP | Pas besoin de redemarrer la route associée au feed " + feed.getName());
			}
		} catch (final TypeConversionException ex) {
			sendNotifMessage(exchange, "Failed to create the ftp route because of invalid parameter", ex,
					feed.getFeedId());
			throw new MediaCentricException("Failed to create the ftp route because of invalid parameter");
		} catch (final Exception ex) {
			sendNotifMessage(exchange, "FTP: Failed to create the ftp route " + feed.getQuery(), ex, feed.getFeedId());
			throw new MediaCentricException("FTP: Failed to create the ftp route " + feed.getQuery(), ex);
		}
		LOGGER.info("FTP | The new feed for FTP '" + feed.getName() + "' with URL '" + feed.getQuery()
				+ "' has been added");
		LOGGER.debug("FTP | updateRoute START");
	}

	/**
	 * Reports an error on a fresh exchange in the same Camel context. The module and feed id go
	 * into out headers, and the wrapped exception goes into the EXCEPTION_CAUGHT property. It is
	 * sent synchronously to the endpoint CamelUtils prepares for "external_storage_error".
	 */
	private void sendNotifMessage(final ReadOnlyExchangeWrapper exchange, final String messageErr, final Exception ex,
			final Integer feedId) {
		final Exchange errorExchange = new DefaultExchange(exchange.getContext());
		final Message out = errorExchange.getOut();
		out.setHeader("mc_tech_module", "FTP");
		errorExchange.getOut().setHeader("mc_doc_feed_id", feedId);
		errorExchange.setProperty(Exchange.EXCEPTION_CAUGHT, new MediaCentricException(messageErr, ex));
		producer.send(CamelUtils.prepareEndpoint(false, "external_storage_error"), errorExchange);
	}
}
