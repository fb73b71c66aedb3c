/*
 * Turns a mail-account form, carried as exchange headers, into a feed record. It checks the
 * required fields, fills in a default port, and probes the mail server with a TCP connection. It
 * then either builds a new Feed, whose query is the Camel mail URI, or updates and merges an
 * existing feed. buildFeed records in the doRestartRoute field whether the mail route must be
 * restarted, and updateRoute reads and clears that flag, so buildFeed has to run first on the same
 * instance for a restart to be requested. Failures in both methods are reported through
 * sendNotifMessage to the external storage error endpoint.
 */
package com.fenrerex.mediacentric.externaltracker.mailbox;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.rest.utils.RestUtils;
import com.fenrerex.mediacentric.commons.trace.LoggerUtils;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedQuery;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;
import com.fenrerex.mediacentric.externaltracker.mailbox.core.MailBox;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.TypeConversionException;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailBoxFeedCreator extends FeedCreator {
    private final static Logger LOGGER = LoggerFactory.getLogger(MailBoxFeedCreator.class);
    
     /**
      * Injected by Camel without a URI. It is used both for the asynchronous restart request and
      * for sending error exchanges.
      */
     @Produce()
    private ProducerTemplate producer;
    
    
    /**
     * Set to true by buildFeed for a new feed, or when the route URI or options of an edited feed
     * change. Reset to false by updateRoute once the restart is requested. Because it is instance
     * state, calls sharing one instance share the flag.
     */
    private boolean doRestartRoute = false;
    
    public MailBoxFeedCreator(final DataManager dbManager,final CountryISOCodeFactory isoCodeFactory) {
        super(dbManager,  isoCodeFactory); 
    }
    
    @Override
    protected FeedExtended buildFeed(final ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws MediaCentricException {
        LOGGER.debug("MBX | buildFeed START");
        
        // Replaces url with name among the inherited key fields. The name is set below from the
        // mailbox address or label.
        removeKeyField("url");
        addKeyField("name");
        
        // A missing header yields -1, which selects creation mode. Any other id selects edit mode.
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);
        String serverHostname = exchange.getIn().getHeader("mc_doc_server_host", "", String.class);
        String serverPort =  exchange.getIn().getHeader("mc_tech_server_port", "", String.class);
        String username =  exchange.getIn().getHeader("mc_tech_server_auth_user", "", String.class);
        String mailAddressOrLabel =  exchange.getIn().getHeader("mc_tech_mail_user_address", "", String.class);
        String password =  exchange.getIn().getHeader("mc_tech_server_auth_pass", "", String.class);
        String protocol =  exchange.getIn().getHeader("mc_tech_server_protocol", "", String.class);
        String delay =  exchange.getIn().getHeader("mc_tech_refresh_rate", "", String.class);
        String deleteAfterProcessing =  exchange.getIn().getHeader("mc_tech_mail_deletemsg", "", String.class);
        
        Feed feed2BuildExtended = null;
        
        // Port, refresh rate and delete flag are optional. If any of these five values is empty,
        // the feed stays null, a notification is sent, and the returned content wraps a null feed.
        if (!serverHostname.isEmpty() && !username.isEmpty() && !mailAddressOrLabel.isEmpty() && !password.isEmpty() && !protocol.isEmpty()) {
            
            // A missing or non-numeric port is replaced by the standard port for the protocol. For
            // example, "imaps" with port "" gives "993". An unknown protocol such as "smtp"
            // becomes imap on 143. When the port is numeric, the protocol is kept as given, even
            // if it is unknown.
            if (serverPort.isEmpty() || !StringUtils.isNumeric(serverPort)) {
                switch (protocol) {
                case "pop3":
                    serverPort = "110";
                    break;
                case "pop3s":
                    serverPort = "995";
                    break;
                case "imap":
                    serverPort = "143";
                    break;
                case "imaps":
                    serverPort = "993";
                    break;
                default:
                    //valeurs par defaut
                    protocol = "imap";
                    serverPort = "143";
                }
            }

            // verifie que le serveur mail est joignable
            try (Socket socket = new Socket(InetAddress.getByName(serverHostname), Integer.parseInt(serverPort))) {
                // The socket exists only to prove the host resolves and accepts a connection.
                // try-with-resources closes it at once, and a failure lands in the catch blocks
                // below.
                if (socket == null) {
                    LOGGER.error("Le serveur Mail " + serverHostname + " ne semble pas exister ou n'est pas accessible");
                    throw new MediaCentricException("Le serveur Mail " + serverHostname + " ne semble pas exister ou n'est pas accessible");
                }
            } catch (UnknownHostException ex) {
                // Both catch blocks abort the build with a MediaCentricException that carries the
                // same UI message key, so nothing is created or merged.
                LOGGER.error("Le serveur Mail " + serverHostname + " ne semble pas exister : " + ex.getLocalizedMessage(), ex);
                throw new MediaCentricException("Le serveur Mail " + serverHostname + " ne semble pas exister : " + ex.getLocalizedMessage(), "DynamicFormWindow.notifications.mailServerUnrecognized");
            } catch (IOException ex) {
                LOGGER.error("Le serveur Mail " + serverHostname + " n'est pas accessible : " + ex.getLocalizedMessage(), ex);
                throw new MediaCentricException("Le serveur Mail " + serverHostname + " n'est pas accessible : " + ex.getLocalizedMessage(), "DynamicFormWindow.notifications.mailServerUnrecognized");
            }
            // Reached in both modes only after the probe succeeded.
            answer.setHeader("mc_tech_label", mailAddressOrLabel);

            
            //mode creation --> nouveau feed
            if (feedId == -1) {
                feed2BuildExtended = new Feed();
                // MailBox supplies both the route URI stored as the feed query and the option
                // string stored as a feed setting.
                MailBox serverMail = new MailBox(serverHostname,serverPort,mailAddressOrLabel, username, password, protocol, delay, deleteAfterProcessing);
                
                feed2BuildExtended.setName(mailAddressOrLabel);
                // Category, device, broadcaster category and module are looked up by fixed names.
                // The "E-mail" broadcaster category is the one MailBoxModuleStart uses to find
                // feeds to start at boot.
                feed2BuildExtended.setCategory(getDataManager().getFeedCategory("Account"));
                feed2BuildExtended.setDevice(getDataManager().getDevice("Web"));
                feed2BuildExtended.setBroadcasterCategory(getDataManager().getBroadcasterCategory("E-mail"));
                feed2BuildExtended.setModule(getDataManager().getModuleByEnum(MediacentricModule.EMAIL));
                feed2BuildExtended.setMediaType("undef_mediatype");
                feed2BuildExtended.setDescription(exchange.getIn().getHeader("mc_doc_description", "", String.class));

                //FeedQuery
                FeedQuery query = new FeedQuery();
                query.setQuery(serverMail.getCamelUriString()); // route
                query.setFeed(feed2BuildExtended);
                feed2BuildExtended.addQuery(query);//on ajoute la query au feed

                // In creation mode, settings go through the inherited addFeedSetting helper. Edit
                // mode writes them directly on the loaded feed.
                addFeedSetting(FeedSettingsEnum.CAMEL_OPTIONS, serverMail.getCamelOptionsString());//on ajoute les camel option au feed 
                addFeedSetting(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT,"direct:mailBoxProcessing");//on ajoute endpoint en sortie   
                addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, protocol);

                // A new feed always needs its route started.
                doRestartRoute = true;
                //si pop3s ou imaps alors executer le wrapper
                if (protocol.endsWith("s")) {
                    try {
                        // parseInt cannot fail here, because the same string already went through
                        // Integer.parseInt when the socket was opened.
                        RestUtils.updateKeystore(serverHostname, Integer.parseInt(serverPort), null);
                    } catch (IOException | MediaCentricException ex) {
                        LOGGER.error("MBX | ", ex);
                        sendNotifMessage(exchange, "Le script importCertKeystore.sh est probablement introuvable : " + ex.getLocalizedMessage(), ex, feed2BuildExtended.getFeedId());
                    }
                }
            } else {
                //mode edition --> recuperer le feed
                feed2BuildExtended = getDataManager().getFeed(feedId);
                // An unknown id leaves the feed null. Nothing is merged, no notification is sent,
                // and the returned content wraps null.
                if (feed2BuildExtended != null) {
                    //si pop3s ou imaps alors executer le wrapper
                    if (protocol.endsWith("s")) {
                        try {
                            RestUtils.updateKeystore(serverHostname, Integer.parseInt(serverPort), null);
                        } catch (MediaCentricException | IOException | NumberFormatException ex) {
                            LOGGER.error("MBX | ", ex);
                            sendNotifMessage(exchange, "Le script importCertKeystore.sh est probablement introuvable : " + ex.getLocalizedMessage(), ex, feed2BuildExtended.getFeedId());
                        }
                    }

                    MailBox serverMail = new MailBox(serverHostname,serverPort,mailAddressOrLabel, username, password, protocol, delay, deleteAfterProcessing);
                    feed2BuildExtended.setName(mailAddressOrLabel);
                    feed2BuildExtended.setDescription(exchange.getIn().getHeader("mc_doc_description", "", String.class));
                    
                    //check si la route a changé --> si besoin de relancer la route
                    String uriNew = serverMail.getCamelUriString();
                    String uriOld = feed2BuildExtended.getQuery();
                    // The comparison ignores case. For example, changing the port from 143 to 993
                    // changes the URI, so a new query is added and a restart is flagged. A change
                    // in letter case alone is not treated as a change.
                    if (!uriOld.equalsIgnoreCase(uriNew)) {
                        //query
                        FeedQuery query = new FeedQuery();
                        query.setQuery(uriNew);
                        query.setFeed(feed2BuildExtended);
                        feed2BuildExtended.addQuery(query);

                        doRestartRoute = true;
                    }
                    //le composant suit le protocole, meme si l'uri (host:port) ne change pas ; ses camelOptions changent avec lui
                    feed2BuildExtended.set(FeedSettingsEnum.CAMEL_COMPONENT, protocol);

                     //check si les camelOptions ont changé  --> si besoin de relancer la route
                    String camelOptionsNew = serverMail.getCamelOptionsString();
                    // Also compared ignoring case. The new options are stored only when they
                    // differ, and a difference also triggers a restart.
                    String camelOptionsOld = feed2BuildExtended.get(FeedSettingsEnum.CAMEL_OPTIONS);
                    if (!camelOptionsOld.equalsIgnoreCase(camelOptionsNew)) {
                        feed2BuildExtended.set(FeedSettingsEnum.CAMEL_OPTIONS, camelOptionsNew);
                        doRestartRoute = true;
                    }

                    //update DB
                    getDataManager().merge(feed2BuildExtended);

                    LOGGER.info("MBX | [edit mode] - feed successfully merged in database : " + feedId);
                }
            }

        } else {
            // Validation failure is reported but not thrown, so the method still returns normally.
            LOGGER.error("MBX | serverHostname isEmpty ou username isEmpty ou mailAddress isEmpty ou password isEmpty ou protocol isEmpty !!!");
            sendNotifMessage(exchange, "FEED CREATION : serverHostname isEmpty ou username isEmpty ou mailAddress isEmpty ou password isEmpty ou protocol isEmpty !!! /", new MediaCentricException("Une des données (serverHostname, username, mailAddress, password ou protocol)  est manquante."), feedId);
        }
        
        LOGGER.debug("MBX | buildFeed END");
        // Built in every branch, so callers receive a wrapper even when the feed is null.
        FeedExtendedContent mailContent = new FeedExtendedContent();
        mailContent.setFeed(feed2BuildExtended);        
        
        return new FeedExtended(mailContent);
    }
    

    /**
     * Sends a restart request only when buildFeed set the flag. It sends the feed id as a header
     * to the configured restart URI and then clears the flag. The request is asynchronous and the
     * returned future is not awaited, so failures inside the restart itself are not caught here.
     * The "has been added" log line is written whether or not a restart was sent.
     */
    @Override
    protected void updateRoute(final ReadOnlyExchangeWrapper exchange, final Feed feed) throws MediaCentricException{
        // The Camel options are logged through a helper that strips the password.
        LOGGER.debug("MBX | updateRoute START for feedID = "+feed.getFeedId() + " CamelOptions = "+ LoggerUtils.getCleanedPasswordCamelOption(feed.get(FeedSettingsEnum.CAMEL_OPTIONS)));
           
        try {
            if (doRestartRoute) {
                 producer.asyncRequestBodyAndHeader(ApplicationProperties.getInstance().EXTERNAL_STORAGE_MODULE_RESTART_URI, "", "mc_doc_feed_id", feed.getFeedId());
                 doRestartRoute = false;
           } else {
                   LOGGER.debug("MBX | Pas besoin de redemarrer la route associée au feed " + feed.getName()); 
            }

            LOGGER.info("MBX | The new feed for MAIL '" + feed.getName() + "' with URL '" + feed.getQuery() + "' has been added");
        } catch (TypeConversionException ex) {
            sendNotifMessage(exchange, "Failed to create the mail route because of invalid parameter", ex, feed.getFeedId());
            throw new MediaCentricException("Failed to create the mail route because of invalid parameter");
        } catch (Exception ex) {
            sendNotifMessage(exchange, "Failed to create the mail route " + feed.getQuery() + " : " + ex.getLocalizedMessage(), ex, feed.getFeedId());
            throw new MediaCentricException("Failed to create the mail route " + feed.getQuery(), ex);
        } 
    }
    
    //redirection vers erreur queue for external storage
    private void sendNotifMessage(final ReadOnlyExchangeWrapper exchange, String messageErr, Exception ex, final Integer feedId) {

        // Builds a fresh exchange in the same Camel context and sets the module name and feed id
        // on its out message.
        final Exchange errorExchange = new DefaultExchange(exchange.getContext());
        final Message out = errorExchange.getOut();
        out.setHeader("mc_tech_module", "E-mail");
        errorExchange.getOut().setHeader("mc_doc_feed_id", feedId);
        // The error is placed in the EXCEPTION_CAUGHT property, where Camel stores a handled
        // exception, so the error route can read it in the usual way.
        errorExchange.setProperty(Exchange.EXCEPTION_CAUGHT, new MediaCentricException(messageErr, ex));

        // send is synchronous, so the caller waits until the error endpoint has processed the
        // exchange.
        producer.send(CamelUtils.prepareEndpoint(false, "external_storage_error"), errorExchange);

    }
}
