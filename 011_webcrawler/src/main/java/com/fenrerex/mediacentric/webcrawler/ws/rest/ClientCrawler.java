package com.fenrerex.mediacentric.webcrawler.ws.rest;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestUtils;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.DBObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketException;
import java.net.URL;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;

import org.apache.camel.Exchange;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base for REST crawler clients. It builds a GET URL from query-string items and fetches it over
 * HTTP, or over HTTPS with an optional client certificate. It then passes each JSON page to
 * processResponse until that returns false.
 */
public abstract class ClientCrawler extends NotificationProcessor implements IClientCrawler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientCrawler.class);


    public static final String DEFAULT_SINCE_DATE = "2006-01-01T15:04:05Z";

    protected int maxResults;
    protected int nbProcessed;
    /**
     * A value of -1 turns pagination off. setPaginationParams appends only when pageSize > 0 and
     * paginationFmt is set.
     */
    protected int pageSize = -1;

    /**
     * The format receives pageSize, then nbProcessed. For example, "limit=%d&offset=%d" with 50
     * and 100 appends "limit=50&offset=100" after the query items.
     */
    protected String paginationFmt = null;

    private String baseUrlCrawler = "";

    private final Map<String, String> queryStringItems;

    private File clientCertificateFile;
    private final String clientCertificatePwd;

    protected String clientId = null;

    // le feed par défaut du module
    protected Feed defaultFeed;

    // les en tetes de la Requete
    protected final Map<String, Object> headersItems;

    // le keystore doit-il être mis à jour
    private boolean isUpdateKeystoreNeeded;

    public ClientCrawler(String accessToken, String baseUrlCrawler, String clientCertificateAbsPath,
            String clientCertificatePwd) {
        this.baseUrlCrawler = baseUrlCrawler;
        this.queryStringItems = new HashMap<String, String>();
        this.headersItems = new HashMap<String, Object>();
        // Every request sent by process carries this header.
        this.headersItems.put("X-Access-Token", accessToken);
        // When the certificate path does not exist, the path is logged and the file dropped, but
        // the password is still stored.
        if (clientCertificateAbsPath != null && !clientCertificateAbsPath.isEmpty()) {
            clientCertificateFile = new File(clientCertificateAbsPath);
            if (!clientCertificateFile.exists()) {
                LOGGER.error("ClientCrawler | Le certificat {} est introuvable !", clientCertificateAbsPath);
                clientCertificateFile = null;
            }
            this.clientCertificatePwd = clientCertificatePwd;
        }else{
            this.clientCertificateFile = null;
            this.clientCertificatePwd = null;
        }
        // Starting as true forces a keystore update before the first HTTPS request.
        isUpdateKeystoreNeeded = true;
        clientId = ApplicationProperties.getInstance().INSTANCE_ID;
        // default.maxResults defaults to 100. A non-integer value makes construction fail with
        // NumberFormatException.
        maxResults = Integer.parseInt(ApplicationProperties.getInstance().getProperty("default.maxResults", "100"));
    }


    /**
     * Update du magasin d'authentification keystore et keystore pass afin d'accéder à
     * l'adresse des api sécurisées.
     */
    private void updateKeyStore() {
        String proxySpec = "";
        try {
            URL baseUrl = new URL(baseUrlCrawler);
            // Only https-style schemes are handled. For any other scheme the flag is left
            // unchanged.
            if (baseUrl.getProtocol().endsWith("s")) {
                // sans port explicite dans l'url, on utilise le port https par défaut
                Integer port = baseUrl.getPort();
                if (port == -1) {
                    port = 443;
                }

                HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
                // The proxy chain is passed only when the base URL goes through the default proxy.
                // Otherwise proxySpec stays empty.
                if (httpProxy.shouldBeProxied(baseUrlCrawler)) {
                    proxySpec = httpProxy.getProxyChain();
                }
                RestUtils.updateKeystore(baseUrl.getHost(), port, proxySpec);
                // The flag is cleared only after a successful update. A failure sets it again, so
                // the next HTTPS request retries the update.
                isUpdateKeystoreNeeded = false;
            }
        } catch (MediaCentricException | IOException ex) {
            LOGGER.error("Error during keystore update");
            LOGGER.debug("=>", ex);
            isUpdateKeystoreNeeded = true;
        }
    }

    /**
     * Chargement du feed associé au module en cours. Ce feed servira de d'indicateur (id/date) du "dernier
     * document valide" courant à partir duquel continuer les appels au crawler.
     *
     * @param feedName
     * @param moduleName
     */
    protected void getDefaultFeed(String feedName, String moduleName) {
        // chargement du feed de référence (celui par défaut) pour le module
        defaultFeed = CamelFeedsUtils.getInstance().getDataManager().getFeedByNameAndModule(feedName, moduleName);
        // A missing default feed is only logged and defaultFeed stays null. getLastSinceDate
        // accepts a null feed and returns its default date.
        if (defaultFeed == null) {
            LOGGER.error("Default feed not found for name {}", moduleName);
        } else {
            LOGGER.info("Found default feed {} for {} module", defaultFeed.getFeedId(), moduleName);
        }
    }

    /**
     * Recherche de la date du document le plus récent du feed, à partir de laquelle on rafraichit.
     *
     * @param feed
     *            feed séléctionné pour la recherche du "curseur"
     * @param dateItem
     *            : champ date à lire dans le document
     * @param defaultDate
     *            : date minimale renvoyée par défaut
     * @return
     */
    protected Date getLastSinceDate(Feed feed, String dateItem, Date defaultDate) {
        // A null feed returns defaultDate without querying the database.
        if (feed == null) {
            LOGGER.error("no default feed provided : please check your database for default feed entries.");
            return defaultDate;
        }

        Date lastDate = defaultDate;
        Date lastPubDate = null;
        try {
            dateItem = CamelUtils.cleanKeyPrefix(dateItem, true, true);
            // on recherche le document du feed dont la date est la plus récente
            DBObject searchByFeedId = new MongoDBObject("mc_doc_feed_id", feed.getFeedId());
            // Only the single most recent document of this feed is read.
            Map<String, Object> obj = MediacentricDaoFactory.getDocumentDao().findMostRecentDocument(searchByFeedId);
            if (obj != null) {
                MongoDBObject mongoDocMostRecent = new MongoDBObject(obj);
                Object dateObj = mongoDocMostRecent.get(dateItem);
                LOGGER.debug("most recent uid {} {}= {}", mongoDocMostRecent.get("mc_doc_uid"),
                        dateItem,
                        dateObj == null ? "(null)" : dateObj.toString());

                // The field may be stored as a Date or as a string. Any other type, or a missing
                // field, leaves lastPubDate null and keeps defaultDate.
                if (dateObj instanceof Date) {
                    lastPubDate = (Date) dateObj;
                } else if (dateObj instanceof String) {
                    lastPubDate = DateHelper.parseDate((String) dateObj, DateHelper.CLIENT_CRAWLER_FORMATTERS);
                }

                if (lastPubDate != null) {
                    // A stored date older than defaultDate is ignored, so the result is never
                    // earlier than defaultDate.
                    if (lastPubDate.after(defaultDate)) {
                        lastDate = lastPubDate;
                    }
                } else {
                    LOGGER.error("Failed to retrieve {}, using {}", dateItem, lastDate.toString());
                }
            }
        } catch (ParseException ex) {
            // A date string that cannot be parsed also falls back to defaultDate.
            LOGGER.error("Failed to parse {}, using {}", dateItem, lastDate.toString());
        }

        if (lastDate.before(defaultDate)) {
            lastDate = defaultDate;
        }
        return lastDate;
    }

    /**
     * Prepare la réponse du processeur.
     * --> La gestion du paramètrage de la properties messages.in.withHeaders se décide au niveau de la route
     */
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }


    /**
     * Ajoute les infos pour la paginagation éventuelle de l'api 
     * 
     * @param sb
     */
    protected void setPaginationParams(StringBuilder sb) {
        if (pageSize > 0 && paginationFmt != null) {
            sb.append(String.format(paginationFmt, pageSize, nbProcessed));
        }
    }

    /**
     * Que faire si l'on rencontre des problème de communication du côté du rest (trouvable), comment forcer
     * une réactualisation du certificat.... Chaque service devra surcharcher cette méthode en fonction du
     * service correspondant.
     * 
     */
    public abstract void handleCommunicationException();


    /**
     * Construit l'url du crawler à partir de la queryString, l'invoque puis traite la réponse json, page par
     * page, tant que processResponse indique qu'il reste des résultats.
     *
     * @param exchange
     * @param answer
     * @throws Exception
     */
    public void process(final ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        // Query items are refreshed once per call, not per page. Between pages only the pagination
        // part of the URL can change.
        updateQueryString(exchange, queryStringItems);
        boolean hasNext = true;
        // This loop never changes nbProcessed, so the page offset moves only if processResponse
        // updates it.
        nbProcessed = 0;
        while (hasNext) {
            // ==> construction de l'url du crawler
            StringBuilder sb = new StringBuilder(baseUrlCrawler).append("?");
            // Keys and values are appended as given, without URL encoding. HashMap iteration order
            // is not fixed.
            for (Map.Entry<String, String> entry : queryStringItems.entrySet()) {
                sb.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }

            // paramètrage éventuel des paramètres de la réponse pour "pagination"
            setPaginationParams(sb);

            // ==> mise à jour de l'url du crawler terminée puis invocation du rest
            String urlCrawler = sb.toString().replaceFirst("&$", "");
            LOGGER.info("ClientCrawler | urlCrawler= {}  needUpdateKeystore= {}", urlCrawler,
                    isUpdateKeystoreNeeded);

            InputStream responseJsonIs = null;
            try {
                HttpProxy httpProxy = ProxyProvider.getInstance().getProxyForUrl(urlCrawler);
                // The scheme of the full URL chooses between the certificate-based SSL call and
                // the plain GET.
                if (urlCrawler.startsWith("https")) {
                    if (isUpdateKeystoreNeeded) {
                        // An update runs before this request if the last update or handshake
                        // failed.
                        updateKeyStore();
                    }
                    responseJsonIs = RestUtils.rGetSSL(urlCrawler, headersItems, clientCertificateFile,
                            clientCertificatePwd, httpProxy);
                } else {
                    // rGet returns a string, which is wrapped as a UTF-8 stream so both branches
                    // are parsed the same way.
                    responseJsonIs = IOUtils.toInputStream(RestUtils.rGet(urlCrawler, headersItems, httpProxy),
                            "UTF-8");
                }

            } catch (SSLHandshakeException | SocketException she) {
                LOGGER.error("ClientCrawler | SSL connection error");
                LOGGER.debug("=>", she);
                pushNotifierError("Erreur lors de la tentative de connexion avec le crawler ",
                        " Le connexion ssl a échoué, l'url utilisée est " + urlCrawler
                                + " \n"
                                + " vérifiez le certificat ( " + clientCertificateFile + " ) pour ce domaine.");
                // A handshake or socket failure forces a keystore update before the next HTTPS
                // request, then lets the subclass react.
                isUpdateKeystoreNeeded = true;
                handleCommunicationException();
            } catch (Exception ex) {
                LOGGER.error("ClientCrawler | Impossible de se connecter au crawler : {}", ex.getMessage());
                LOGGER.debug("=>", ex);
                pushNotifierError("Impossible de se connecter au crawler " + this.getClass().getSimpleName(),
                        ex.getMessage());
            }

            // When the connection or the parsing fails, the crawl stops until the next run.
            hasNext = false;
            if (responseJsonIs != null) {
                try {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonContent = mapper.readTree(responseJsonIs);
                    LOGGER.debug("Processing response for {}", urlCrawler);
                    // processResponse alone decides whether another page is requested. Returning
                    // false ends the loop.
                    hasNext = processResponse(exchange, jsonContent);
                } catch (IOException ex) {
                    LOGGER.error("ClientCrawler | Impossible de parser le json reçu du crawler : {}",
                            ex.getMessage());
                    LOGGER.debug("=>", ex);
                    pushNotifierError("Impossible de parser le json reçu du crawler "
                            + this.getClass().getSimpleName(), ex.getMessage());
                }
            }

        } // while hasNext
    }

}
