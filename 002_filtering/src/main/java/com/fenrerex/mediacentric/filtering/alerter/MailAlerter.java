/*
 * Evaluates each activated user alert filter against the Solr index for documents indexed since
 * that alert's last check, stores newly matched documents in the MongoDB alerts collection, and
 * notifies recipients by HTML mail and, for critical alerts, by SMS. process drives the run: for
 * each alert it decides whether evaluation is due, builds a SolrRequester from the filter string,
 * the alert settings and the special filter, then calls getListofDocs. getListofDocs pages through
 * the results, applies the optional strict and IOC-duplicate filters, inserts records not yet
 * stored and returns display-ready copies for HtmlBuilder. The mail session is built lazily by
 * initializeMailSession at most once per run, since sessionInitialized is reset at the start and
 * mailSession is cleared at the end, and sendMailTo depends on it. iocAfterDate is computed in
 * process and read by getListofDocs.
 */
package com.fenrerex.mediacentric.filtering.alerter;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.AlertCriticityEnum;
import com.fenrerex.mediacentric.coredb.api.AlertFilterEnum;
import com.fenrerex.mediacentric.coredb.api.AlertSettingsEnum;
import com.fenrerex.mediacentric.coredb.data.InformationContextDAO;
import com.fenrerex.mediacentric.coredb.data.UserAlertDAO;
import com.fenrerex.mediacentric.coredb.data.UserDAO;
import com.fenrerex.mediacentric.coredb.db.InformationContext;
import com.fenrerex.mediacentric.coredb.db.User;
import com.fenrerex.mediacentric.coredb.db.UserAlert;
import com.fenrerex.mediacentric.coredb.db.UserAlertSettings;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.coredb.solr.SolrRequester;
import com.fenrerex.mediacentric.coredb.solr.utils.SolrDocUpdate;
import com.fenrerex.mediacentric.filtering.utils.HtmlBuilder;
import com.fenrerex.mediacentric.filtering.utils.SmsService;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.MongoException;
import com.mongodb.WriteConcern;
import com.mongodb.WriteResult;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.CommandMap;
import javax.activation.MailcapCommandMap;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.solr.common.SolrDocument;
import org.apache.solr.common.SolrDocumentList;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Inherited members used here, namely setUserId, pushNotifierError, pushNotifierCritical and
 * mProducer, come from the NotificationProcessor hierarchy. The DAOs, DataManager, language
 * factory and optional filters are injected through setters and must be set before process runs.
 */
public class MailAlerter extends NotificationProcessor {

    private static final transient Logger LOGGER = LoggerFactory.getLogger(MailAlerter.class);
    /**
     * Page size of the Solr requests done for an alert filter.
     */
    private static final int ALERT_ROWS = 100;
    /**
     * Maximum number of characters of title, description or content kept as the mail excerpt when
     * Solr returns no highlights for a document.
     */
    private static final int MAX_CONTENT_LENGTH = 300;
    public static final String LOCALHOST = "localhost";

    /**
     * Used by getSetting to read system settings and by getNewsletterName to open a fresh
     * EntityManager for each lookup.
     */
    private DataManager dataManager;

    /**
     * Supplies the activated alerts, persists an alert that has been disabled, records each
     * alert's last check date and resolves alert folder names.
     */
    private UserAlertDAO userAlertDAO;

    /**
     * Resolves the numeric context ids listed in an alert's CONTEXTS setting. Ids it cannot find
     * are skipped.
     */
    private InformationContextDAO informationContextDAO;

    public void setDataManager(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void setUserAlertDAO(UserAlertDAO userAlertDAO) {
        this.userAlertDAO = userAlertDAO;
    }

    public void setInformationContextDAO(InformationContextDAO informationContextDAO) {
        this.informationContextDAO = informationContextDAO;
    }

    /**
     * Field keys are computed once through CamelUtils.cleanKeyPrefix with the same flags as
     * storedFields, so that the same key can be used to read a Solr document field and to write
     * the MongoDB record.
     */
    private static final String UID = CamelUtils.cleanKeyPrefix("mc_doc_uid", true, false);
    private static final String FEED_ID = CamelUtils.cleanKeyPrefix("mc_doc_feed_id", true, false);
    private static final String IOC = CamelUtils.cleanKeyPrefix("mc_doc_ioc", true, false);
    private static final String INFO_CONTEXT = CamelUtils.cleanKeyPrefix("mc_doc_information_context", true, false);
    private static final String COLL_DATE = CamelUtils.cleanKeyPrefix("mc_doc_collected_date", true, false);
    private static final String LINK = CamelUtils.cleanKeyPrefix("mc_doc_link", true, false);
    private static final String TITLE = CamelUtils.cleanKeyPrefix("mc_doc_title", true, false);

    private static final String BROADCASTER_NAME = CamelUtils.cleanKeyPrefix("mc_doc_broadcaster", true, false);
    private static final String FEED_NAME = CamelUtils.cleanKeyPrefix("mc_doc_feed_name", true, false);

    // solr specific field
    private static final String TIMESTAMP = "timestamp";

    /**
     * Captures the text inside a single <em>...</em> pair that contains no nested tag. For
     * example, "a <em>Foo</em> b" gives group(1) = "Foo".
     */
    private static final Pattern HIGHLIGHT_MATCHER = Pattern.compile("<em>([^<]*)</em>");

    private static final Pattern IOC_CRIT = Pattern.compile("ioc:([^ )]+)");

    /**
     * Used by convertLangLabel to turn a document's language code into a label in the mail
     * language.
     */
    private LanguageISOCodeFactory languageISOCodeFactory;

    public void setLanguageISOCodeFactory(LanguageISOCodeFactory languageISOCodeFactory) {
        this.languageISOCodeFactory = languageISOCodeFactory;
    }

    /**
     * Whitelist of Solr fields copied into each MongoDB alert record. Display-only fields such as
     * title, feed name and broadcaster are added only after the insert, so they appear in the mail
     * copy but not in the stored record.
     */
    private final String[] storedFields = {
        UID,
        FEED_ID,
        TIMESTAMP,
        LINK,
        INFO_CONTEXT,
        CamelUtils.cleanKeyPrefix("mc_doc_image_path", true, false),
        CamelUtils.cleanKeyPrefix("mc_doc_lang", true, false),
        CamelUtils.cleanKeyPrefix("mc_doc_lang_hint", true, false),
        CamelUtils.cleanKeyPrefix("mc_doc_country", true, false),
        CamelUtils.cleanKeyPrefix("mc_doc_publication_date", true, false),
        CamelUtils.cleanKeyPrefix("mc_doc_collected_date", true, false),
        CamelUtils.cleanKeyPrefix("mc_doc_url", true, false),
        CamelUtils.cleanKeyPrefix("mc_doc_hidden_url", true, false),
        CamelUtils.cleanKeyPrefix("mc_doc_ip", true, false),
        CamelUtils.cleanKeyPrefix("mc_doc_email", true, false),
        CamelUtils.cleanKeyPrefix("mc_doc_hash", true, false)};

    /**
     * ALERT_ID is both part of the duplicate lookup key (together with the uid) and a field of
     * every inserted record. USER_ID, CRITICITY and VISIBILITY are copied from the alert onto each
     * record.
     */
    private static final String ALERT_ID= "alert_id";

    private static final String USER_ID="user_id";

    private static final String CRITICITY="criticity";


    private static final String VISIBILITY="visibility";

    /**
     * This key is built with the third cleanKeyPrefix flag set to true, unlike the other keys. It
     * is the field targeted by the ACCOUNT_ONLY and REPLIES_ONLY special filters.
     */
    private static final String MAIN_USER = CamelUtils.cleanKeyPrefix("mc_doc_main_user", true, true);


    /**
     * Filled by the constructor from ALERT_MAIL_LAYOUT, a string of "key=value" pairs separated by
     * "&".
     */
    private final Map<String, String> customLayoutOptions = new HashMap<String, String>();

    /**
     * Locale for mail.
     */
    private final Locale locale = new Locale(ApplicationProperties.getInstance().UI_LOCALE);
    /**
     * Labels resource bundle.
     */
    private final ResourceBundle labels = ResourceBundle.getBundle("i18n.alertLabels", locale);


    // definitions for java mail sending
    private boolean mailEnabled;
    /**
     * Reset to false at the start of every process run so that mail settings are read again once
     * per run. initializeMailSession sets it to true even when mail turns out to be disabled.
     */
    private boolean sessionInitialized = false;
    /**
     * Built by initializeMailSession only when mail is enabled, and set to null at the end of each
     * run.
     */
    private Session mailSession;
    private String mailFrom;
    /**
     * Built by the constructor and exposed through getSmtpServer and setSmtpServer. Mail is
     * actually sent through mailSession, which is configured from the notification.mail.*
     * settings.
     */
    private String mailServerURI;
    /**
     * Language code of the UI locale. It is passed to HtmlBuilder and used for language labels, so
     * mail text and labels follow the same locale.
     */
    private final String mailLang = locale.getLanguage();

    /**
     * When enabled, MailAlerter filters out duplicate IOC alerts.
     */
    private final boolean filterIOCDuplicates = Boolean.parseBoolean(ApplicationProperties.getInstance().getProperty("alerter.ioc.checkDuplicates", "false"));

    /**
     * When addAlertTagOption is enabled, alerter adds alert tags
     * to the found documents.
     */
    private final boolean addAlertTagOption = Boolean.parseBoolean(ApplicationProperties.getInstance().getProperty("alerter.addAlertTags", "false"));

    /**
     * Number of days, counted back from today's midnight, that process uses to compute
     * iocAfterDate, the lower bound for IOC duplicate checks. The default is 30.
     */
    private final int IOCAgeLimitDays = Integer.parseInt(ApplicationProperties.getInstance().getProperty("alerter.ioc.duplicate.ageLimitDays", "30"));

    private final String IOCCategories = ApplicationProperties.getInstance().getProperty("ioc.categories", "hash,ip,mac_addr,email,hidden_url,url,bitcoin");

    // Strict alert filter matcher (optional)
    private AlertStrictFilter alertStrictFilter = null;

    /**
     *  Will be used to add alert tag to collected docs .
     */
    private final AlertTagger alertTagger;

    /**
     * Must be set whenever an alert has EXACT_MATCHING enabled and a filter string without ":*",
     * because getListofDocs then calls it without a null check.
     */
    public void setAlertStrictFilter(AlertStrictFilter alertStrictFilter) {
        this.alertStrictFilter = alertStrictFilter;
    }

    // Alert IOC duplicate filter (optional)
    private AlertIOCFilter alertIOCFilter = null;

    /**
     * The start date for searching IOC duplicates.
     */
    Date iocAfterDate = new Date();

    // period between alert checks in milliseconds
    private final long normalPeriod;
    /**
     * Both periods are in milliseconds and are parsed from the constructor strings. They are
     * compared with the time elapsed since an alert's last check to throttle non-critical alerts.
     */
    private final long moderatePeriod;

    /**
     * A single client is reused for every SMS of every run.
     */
    private final SmsService smsService = new SmsService();

    /**
     * Used only to find the super admin to mail when SMS credit runs out.
     */
    private UserDAO userDAO;


    /**
     * The mail options are appended to serverUri after "&". Both periods go through
     * Long.parseLong, so a non-numeric value throws NumberFormatException and the alerter is not
     * built.
     */
    public MailAlerter(String serverUri, String mailOpts, String mailFrom, String normalPeriod, String moderatePeriod) {
        this.alertTagger = new AlertTagger();
        this.mailServerURI = serverUri;
        if (!mailOpts.isEmpty()) mailServerURI += "&" + mailOpts;
        this.mailFrom = mailFrom;
        this.normalPeriod = Long.parseLong(normalPeriod);
        this.moderatePeriod = Long.parseLong(moderatePeriod);
        // A token without "=" becomes the "v.layout" entry. For example, "compact&cols=2" gives
        // {v.layout=compact, cols=2}. A token such as "a=b=c" keeps only "b" as its value.
        String layoutOptions = ApplicationProperties.getInstance().ALERT_MAIL_LAYOUT;
        if (!StringUtils.isBlank(layoutOptions)) {
            for (String option : layoutOptions.split("&")) {
                String[] e = option.split("=");
                if (e.length == 1) customLayoutOptions.put("v.layout", e[0]);
                else customLayoutOptions.put(e[0], e[1]);
            }
        }
        LOGGER.info("MailAlerter created with mail server URI = {}  ", this.mailServerURI);
    }

    /**
     * Component name reported through the inherited notification methods.
     */
    @Override
    protected String getComponent() {
        return "Alerter";
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * Evaluates all activated alert filters and sends the resulting notifications.
     */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) {

        LOGGER.debug("In alert process filterIOCDuplicates = {}", filterIOCDuplicates);
        // The IOC filter is created lazily on the first run with the option enabled, then kept for
        // later runs. When the option is off it stays null, and getListofDocs skips all IOC
        // checks.
        if ((this.filterIOCDuplicates) && (alertIOCFilter == null)) {
            LOGGER.info("Initialize AlertIOCFilter");
            alertIOCFilter = new AlertIOCFilter();
        }

        // get all user alert filters to evaluate
        final List<UserAlert> activatedUserAlert = this.userAlertDAO.getActivatedUserAlert();
        LOGGER.debug("Found {} active alerts", activatedUserAlert.size());

        // Forces initializeMailSession to run again on the first mail of this run, so changes to
        // the mail settings take effect without a restart.
        sessionInitialized = false;

        // compute start date for IOC evaluation
        this.iocAfterDate = DateTime.now().minusDays(this.IOCAgeLimitDays).withTime(0, 0, 0, 0).toDate();

        // Each alert is handled on its own. Invalid filters and evaluation failures move on to the
        // next alert with continue, and those alerts keep their previous last check date.
        for (UserAlert alert : activatedUserAlert) {
            if (alert == null) {
                continue;
            }
            final Integer userAlertId = alert.getUserAlertId();
            final String criticity = alert.getAlertCriticity();

            //by default we evaluate old alert
            Boolean skipEval = Boolean.FALSE;
            //get the setting for mandatory alert
            final String mandatorySendTime = alert.getMandatorySendTime();

            // -1 never equals a Calendar hour or minute, so the forced evaluation below can only
            // happen when a valid "hh:mm" was parsed.
            Integer mandatoryHour = -1;
            Integer mandatoryMinutes = -1;

            //get the current date
            Date now = new Date();

            //init the calendar with now
            final Calendar calendar = Calendar.getInstance();

            // "08:30" gives hour 8 and minute 30. "0830" has one field and leaves -1. A
            // non-numeric part such as "aa:30" throws NumberFormatException, which is not caught
            // in this method.
            if (StringUtils.isNotBlank(mandatorySendTime)) {
                final String[] fields = mandatorySendTime.split(":");
                //mandatory send time is in the format hh:mm
                if (fields.length == 2) {
                    mandatoryHour = Integer.valueOf(fields[0]);
                    mandatoryMinutes = Integer.valueOf(fields[1]);
                }
            }

            // shift now back by the Solr autocommit latency
            now.setTime(now.getTime() - ApplicationProperties.getInstance().SOLR_AUTOCOMMIT_LATENCY);

            // Critical alerts and alerts that have never been checked are never throttled.
            Date lastEval = alert.getLastCheckDate();
            if ((lastEval != null) && !criticity.equalsIgnoreCase(AlertCriticityEnum.CRITICAL.toString())) {
                long elapsed = now.getTime() - lastEval.getTime();
                // A moderate alert is tested against both moderatePeriod and normalPeriod, so it
                // is skipped while either period has not elapsed. For example, with normal =
                // 300000 and moderate = 3600000, an elapsed time of 600000 skips a moderate alert
                // but evaluates a normal one.
                if (criticity.equalsIgnoreCase(AlertCriticityEnum.MODERATE.toString()) && elapsed < moderatePeriod) {
                    LOGGER.debug(" too soon for " + criticity + " alert " + alert.getFilterName());
                    skipEval=true;
                }
                if (elapsed < normalPeriod) {
                    LOGGER.debug(" too soon for " + criticity + " alert " + alert.getFilterName());
                    skipEval=true;
                }
            }

            //the mandatory send time (hours and minutes) forces the evaluation
            if (calendar.get(Calendar.HOUR_OF_DAY) == mandatoryHour && calendar.get(Calendar.MINUTE) == mandatoryMinutes) {
                // The calendar holds the unshifted current time. A forced evaluation therefore
                // only happens if a run falls within that exact minute, and each run within that
                // minute evaluates the alert again.
                LOGGER.info("mandatory eval time reached for alert filter {}",userAlertId);
                //we don't need to skip the eval
                skipEval = Boolean.FALSE;
            }

            //if not to skip then do the job
            if (!skipEval){
                //get alert filter
                String query = alert.getFilterString();

                // check query validity
                String msg = "";
                boolean isValid;
                // An empty filter string is accepted only with a feed constraint, meaning a feedId
                // that is neither null nor -1. Otherwise the search would match every document in
                // the time window.
                if (StringUtils.isEmpty(query)) {
                    isValid = (alert.getFeedId() != null) && (alert.getFeedId() != -1);
                    if (!isValid) {
                        msg = "Filter string is null or empty and no feed constraint is set";                        
                    }
                } else {
                    // checkAlertFilterValidity returns null for a valid filter and an error
                    // message otherwise, and the offending query is appended to that message.
                    msg = MCUtils.checkAlertFilterValidity(query);
                    isValid = (msg == null);
                    if (!isValid) {
                        msg += ": '" + query + "'";
                    }
                }
                // An invalid alert is deactivated and persisted so it is not evaluated again. The
                // error is attributed to the alert owner through setUserId for the duration of the
                // push.
                if (!isValid) {
                    // Disable alert and push error
                    setUserId(alert.getUserId().getUserId().toString());
                    pushNotifierError("Invalid query string for alert " + alert.getFilterName(), msg + "\nAlert filter will be disabled");
                    // Clears the user id so that later notifications in this run are not
                    // attributed to this alert's owner.
                    setUserId("");
                    alert.setActivated(false);
                    userAlertDAO.update(alert);
                    continue;
                }


                // The mail header shows the latency-shifted time, which is also the upper bound of
                // the search window.
                final String nowFormatedDate = DateHelper.formatedDate(now, "E dd MMM yyyy HH:mm:ss");
                // Fallback chain for the window start: last check date, then the filter start
                // date, then one second before now, so a brand new alert with neither date covers
                // only the last second.
                if (lastEval == null) {
                    lastEval = alert.getFilterStartDate();
                }

                if (lastEval == null) {
                    lastEval = new Date(now.getTime() - 1000);
                }

                String filterName = alert.getFilterName();
                Date startPubdate = null;

                // build query for solr
                SolrRequester solrRequester = new SolrRequester("");
                // With an empty filter no main query is set, and only the filter queries added
                // below restrict the search.
                if (!StringUtils.isEmpty(query)) {

                    // patch for supporting searches on all IOC (i.e including non enriched IOC)
                    if (query.matches(".* AND +ioc:\\*")) {
                        LOGGER.debug("MATCHING IOC ");
                        // For example, "title:foo AND ioc:*" becomes the query "title:foo" plus an
                        // IOC filter query "*". The regex requires the filter to end with " AND
                        // ioc:*", with one or more spaces allowed after AND.
                        query = query.replaceFirst(" AND +ioc:\\*", "");
                        solrRequester.setQuery(query);
                        solrRequester.addFilterQuery(IOC, "*");
                    } else {
                        solrRequester.setQuery(query);
                    }
                }


                // Restricts results to the alert's feed. -1 is treated the same as no feed.
                if ((alert.getFeedId() != null) && (alert.getFeedId() != -1)) {
                    solrRequester.addFilterQuery(FEED_ID, alert.getFeedId().toString());
                }

                // Context ids are wrapped in double quotes and later joined into a single
                // INFO_CONTEXT filter query.
                List<String> contexts = new ArrayList<String>();

                if (alert.getContextId() != null) {
                    contexts.add("\"" + alert.getContextId().getContextId() + "\"");
                }

                // first get the settings
                Set<UserAlertSettings> settings = alert.getUserAlertSettingsSet();

                // Strict matching is off unless an EXACT_MATCHING setting enables it.
                // getListofDocs may still turn it off for wildcard filters.
                boolean exactMatching = false;
                // do the filtering
                if (settings != null) {
                    // Setting keys are compared without regard to case, and a key that matches
                    // none of the three known settings is ignored.
                    for (UserAlertSettings setting : settings) {
                        //parse setting here
                        LOGGER.debug("alert id {} FOUND SETTING {} {}", alert.getUserAlertId(), setting.getUserAlertSettingsPK().getSKey(), setting.getSValue());

                        //contexts
                        if (setting.getUserAlertSettingsPK().getSKey().equalsIgnoreCase(AlertSettingsEnum.CONTEXTS.toString())) {
                            // The value is a comma-separated list of context ids such as "3,7". A
                            // non-numeric entry throws NumberFormatException, which is not caught
                            // in this method.
                            final String[] additionalContexts = setting.getSValue().split(",");
                            for (String additionalContext : additionalContexts) {
                                final InformationContext context = informationContextDAO.find(Integer.valueOf(additionalContext));
                                if (context != null) {
                                    contexts.add("\"" + context.getContextId() + "\"");
                                }
                            }
                            LOGGER.debug("additional contexts found : {}", additionalContexts.length);
                        }
                        //MAX_AGE
                        if (setting.getUserAlertSettingsPK().getSKey().equalsIgnoreCase(AlertSettingsEnum.MAX_AGE.toString())) {
                            try {
                                // startPubdate is the start of today minus maxAge days. For
                                // example, maxAge 2 evaluated at any time on a Wednesday gives
                                // Monday 00:00. This limit is applied per document in
                                // getListofDocs, not in the Solr query.
                                int maxAge = Integer.parseInt(setting.getSValue());
                                startPubdate = DateTime.now().withTimeAtStartOfDay().minusDays(maxAge).toDate();
                            } catch (NumberFormatException ex) {
                                LOGGER.warn("Failed to parse max age value {} for alert id {}, ignoring criterion: {}", setting.getSValue(), alert.getUserAlertId(), ex.getMessage());
                            }
                        }

                        //EXACT_MATCHING
                        if (setting.getUserAlertSettingsPK().getSKey().equalsIgnoreCase(AlertSettingsEnum.EXACT_MATCHING.toString())) {
                            // Only "true", ignoring case, enables strict matching. Any other value
                            // disables it.
                            exactMatching = Boolean.parseBoolean(setting.getSValue());
                            LOGGER.debug("EXACT MATCHING FOR alert {} = {}", alert.getUserAlertId(), exactMatching);

                        }
                    } //end  for (UserAlertSettings setting : settings)

                } // end of settings != null


                // One context gives "\"12\"". Several give "(\"12\" OR \"15\")".
                if (contexts.size() > 0) {
                    String filterQuery;
                    if (contexts.size() == 1) {
                        filterQuery = contexts.get(0);
                    } else {
                        filterQuery = "(" + StringUtils.join(contexts, " OR ") + ")";
                    }
                    solrRequester.addFilterQuery(INFO_CONTEXT, filterQuery);
                }

                // Solr range bounds are inclusive on both ends, and now becomes the next lastEval,
                // so a document on the boundary can fall in two windows. The alert_id/uid lookup
                // in getListofDocs keeps it from being stored or mailed twice.
                solrRequester.addFilterQuery(TIMESTAMP, String.format("[%s TO %s]", DateHelper.getSolrDateFormat(lastEval), DateHelper.getSolrDateFormat(now)));


                // ACCOUNT_ONLY keeps documents whose main-user field is true. REPLIES_ONLY keeps
                // documents where that field is absent, using "(NOT *)".
                if (alert.getSpecialFilter() != null) {
                    String specialFilter = alert.getSpecialFilter();
                    if (specialFilter.equals(AlertFilterEnum.ACCOUNT_ONLY.toString())) {
                        solrRequester.addFilterQuery(MAIN_USER, "true");
                    }
                    if (specialFilter.equals(AlertFilterEnum.REPLIES_ONLY.toString())) {
                        solrRequester.addFilterQuery(MAIN_USER, "(NOT *)");
                    }
                }



                // Highlighting is needed for getHighlightsString in getListofDocs. The page size
                // set here is replaced by ALERT_ROWS (100) inside getListofDocs.
                solrRequester.setHighlight(true);
                //Force the paging to only 500
                solrRequester.setPageSize(500);

                // Results are sorted on the Solr timestamp field.
                solrRequester.setSortField(TIMESTAMP, true);
                LOGGER.info("Evaluate alert {}\u00a0 criticity = {} exactMatching = {} ({}) ", alert.getFilterName(), alert.getAlertCriticity(), exactMatching, solrRequester.getUrl());
                List<MongoDBObject> newDocuments;
                // Any exception, including a failed Solr page, is reported and the alert is
                // skipped before its last check date is updated, so the same window is searched
                // again on the next run.
                try {
                    // evaluate filter
                    newDocuments = getListofDocs(solrRequester, alert, exactMatching, startPubdate);
                } catch (Exception ex) {
                    pushNotifierError("Alert failed", "Alert filter evaluation failed for " + alert.getFilterName());
                    LOGGER.error("Alert filter evaluation failed for {} : {}", alert.getFilterName(), ex);
                    continue;
                }
                if ((newDocuments != null) && (newDocuments.size() > 0)) {
                    LOGGER.info("{} document(s) match {} filter {}", newDocuments.size(), criticity, filterName);
                    // generate email

                    final String recipients = getMailRecipients(alert);

                    if (!recipients.isEmpty()) {
                        // Reads the mail settings and sets mailEnabled at most once per run, on
                        // the first alert that has both matches and recipients.
                        if (!sessionInitialized) {
                            initializeMailSession();
                        }

                        if (mailEnabled) {
                            LOGGER.debug("generate mail for alert {}, lang {}", filterName, mailLang);
                            try {
                                HtmlBuilder hb = new HtmlBuilder();
                                // An empty body means no mail is sent. Any exception from building
                                // or sending is reported and the loop continues, so SMS handling
                                // and the last-check update still happen.
                                String body = hb.generateAlertMail(mailLang, filterName, nowFormatedDate, newDocuments);
                                if (!body.isEmpty()) {
                                    // The bundle pattern receives the criticity as {0} and the
                                    // filter name as {1}.
                                    String subject = getText("MailAlerter.subject", alert.getAlertCriticity(), alert.getFilterName());
                                    sendMailTo(recipients, subject, body);
                                } else {
                                    LOGGER.debug("body is empty");
                                }
                            } catch (Exception ex) {
                                LOGGER.error(String.format("Failed to generate alert mail for filter %s : %s", filterName, ex.getMessage()));
                                pushNotifierError("Failed to generate mail", String.format("Failed to generate alert mail for filter %s : %s", filterName, ex.getMessage()));
                            }
                        }
                    }  //end if recipients

                    // Read again for every matching alert, so changes to sms.enable take effect
                    // without a restart.
                    boolean smsEnable = Boolean.parseBoolean(ApplicationProperties.getInstance().getProperty("sms.enable","false"));
                    // sms send if :
                    LOGGER.debug("Check sms need");
                    // An SMS requires all four conditions: the alert is critical, SMS is enabled,
                    // SMS recipients are set, and isOnCall allows sending now.
                    if(criticity.equalsIgnoreCase(AlertCriticityEnum.CRITICAL.toString())
                            && smsEnable
                            && StringUtils.isNotBlank(alert.getSmsRecipients())
                            && isOnCall(alert)){
                        //alert is critical and sms is enable and sms phone is enter and alert is on call right now

                        String template = ApplicationProperties.getInstance().getProperty("sms.message.template", "MC : Un nouvel \u00e9v\u00e9nement important a \u00e9t\u00e9 remont\u00e9 par l'alerte %s");
                        String message = "MC%20alert";
                        try {
                            LOGGER.debug("Building the sms body message");
                            message = URLEncoder.encode(String.format( template, alert.getUserAlertId()), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            LOGGER.error("Message encoding not supported ! ", e);
                        }

                        // StringUtils.split drops empty tokens, so "0601,,0602" sends two
                        // messages.
                        for(String num:StringUtils.split(alert.getSmsRecipients(), ",")){
                            try{
                                smsService.send(num, message);
                            }catch (SmsService.CreditExhaustedException ex){
                                pushNotifierCritical("Failed to send alert SMS",ex.getMessage());
                                String mailBody = "Failed to send alert SMS \n"+ex.getMessage();
                                if (!sessionInitialized) {
                                    initializeMailSession();
                                }
                                if(mailEnabled) {
                                    //send email to super admin
                                    User superAdmin = userDAO.getSuperAdmin();
                                    // A configured notification.mail.to address takes precedence
                                    // over the super admin. The subject comes from
                                    // notification.mail.subject, or else the localized alert
                                    // subject.
                                    String to = ApplicationProperties.getInstance().getProperty("notification.mail.to");
                                    if(StringUtils.isNotBlank(to)){
                                        //email is set in the property we send mail to this address
                                        sendMailTo(to,
                                                ApplicationProperties.getInstance().getProperty("notification.mail.subject", getText("MailAlerter.subject", alert.getAlertCriticity(), alert.getFilterName())),
                                                mailBody);
                                        break;
                                    }else if(StringUtils.isNotBlank(superAdmin.getEmail())
                                            && !StringUtils.contains(alert.getRecipients(), superAdmin.getEmail()) && !alert.getUserId().getUserId().equals(superAdmin.getUserId())){
                                        //we don't know if superadmin receive the mail so we send it
                                        sendMailTo(superAdmin.getEmail(),
                                                ApplicationProperties.getInstance().getProperty("notification.mail.subject", getText("MailAlerter.subject", alert.getAlertCriticity(), alert.getFilterName())),
                                                mailBody);
                                    }
                                }
                                break;

                            }catch (Exception ex){
                                // Any other failure is logged and pushed as critical, and sending
                                // continues with the next number.
                                LOGGER.error("Failed to send alert SMS : {}",ex.getMessage());
                                pushNotifierCritical("Failed to send alert SMS",ex.getMessage());
                            }
                        }//end for(String num...)
                    }// end of 'should we send sms'
                } //end if (newDocuments != null) && (newDocuments.size() > 0)) 

                // update alert last check date
                userAlertDAO.setUserAlertResultsLastCheck(userAlertId, now);
            } // end if skipEval or not

        }
        // The session is dropped after every run. The next run builds a new one because
        // sessionInitialized was reset.
        mailSession = null;
    }

    /**
     * Returns true when the alert does not use on-call slots. Otherwise the result depends on the
     * slot property for today's kind of day, and a missing property yields false.
     */
    private  boolean isOnCall(UserAlert alert){
        LOGGER.debug("Check on call");
        if(!alert.getSmsOncall()){
            return true; // if sms is not oncall then it should send it now
        }
        String weekTimeSlots = ApplicationProperties.getInstance().getProperty("sms.time.slot.week");
        String weekEndTimeSlots = ApplicationProperties.getInstance().getProperty("sms.time.slot.weekend");
        DateTime now = new DateTime();
        int dayOfWeek = now.dayOfWeek().get();
        // Joda numbers Monday as 1 and Sunday as 7, so days 1 to 5 use the week slots and days 6
        // and 7 use the weekend slots.
        if(dayOfWeek <= 5){
            //the day of week recognize as week
            if(StringUtils.isNotBlank(weekTimeSlots)){
                return isNowInTimeSlots(now, weekTimeSlots);
            }

        }else if(dayOfWeek > 5){
            //the day of week recognize as week end
            if(StringUtils.isNotBlank(weekEndTimeSlots)){
                return isNowInTimeSlots(now, weekEndTimeSlots);
            }
        }

        return false;
    }

    /**
     * Slots are comma-separated "from-to" hour pairs, compared strictly against the current hour
     * with minutes ignored. With "8-12,14-18", hours 9, 10, 11, 15, 16 and 17 match. A slot that
     * wraps past midnight, such as "22-6", cannot match. A non-numeric bound throws
     * NumberFormatException.
     */
    private boolean isNowInTimeSlots(DateTime now, String timeSlots){
        //now parse the week slot
        for(String timeSlot : StringUtils.split(timeSlots, ",")){
            if(Integer.parseInt(StringUtils.substringBefore(timeSlot, "-")) < now.hourOfDay().get()
                    && now.hourOfDay().get() < Integer.parseInt(StringUtils.substringAfter(timeSlot, "-")) ){
                return true;
            }
        }
        return false;
    }



    /**
     * Get list of documents matching a given alert filter.
     *
     * @param alert alert filter
     * @return new matching documents as alert objects
     * @throws Exception if the Solr request fails
     */
    private List<MongoDBObject> getListofDocs(SolrRequester solrRequester, UserAlert alert, boolean exactMatching, Date startPubdate) throws Exception {
        // Collects only documents newly inserted for this alert, in a display-ready form. The same
        // list drives the mail and the statistics counter.
        List<MongoDBObject> alertDocs = new ArrayList<MongoDBObject>();

        DBCollection collection = MediacentricDaoFactory.getAlertDao().getCollection();

        // Overrides the page size set by process, so Solr is read 100 documents per request.
        solrRequester.setPageSize(ALERT_ROWS);
        /* alert are stored in the "alerts" collection with the "alert_id" identifier
         * Here we just check if the document is already stored in database to avoid 
         * insert duplicate aler doc.
         */
        BasicDBObject object = new BasicDBObject(ALERT_ID, alert.getUserAlertId());

        // prepare strict filter
        if (exactMatching) {
            // A filter containing ":*", such as "ioc:*", turns strict matching off for this call.
            // The parameter is reassigned, and the new value is also what
            // clearUnrelevantHighlights receives.
            exactMatching = !alert.getFilterString().contains(":*");
            if (exactMatching) alertStrictFilter.setFilterQuery(alert.getFilterString());
        }

        // Null when the alert has no folder setting or the lookup fails. It is passed to the IOC
        // duplicate check and stored as the record's "newsletter" field.
        String newsletterName = getNewsletterName(alert);
        String alertFolder = userAlertDAO.getAlertMainFolderName(alert);
        
        // Counts every document iterated, including skipped ones, and is used only to move the
        // paging past a batch after an OutOfMemoryError.
        int nextStart = 0;
        while (solrRequester.hasNext()) {
            try {
                SolrDocumentList docs = solrRequester.requestNext(true);
                // A null batch throws an ordinary Exception. The OutOfMemoryError catch below does
                // not intercept it, so it ends the evaluation and reaches process.
                if (docs == null) throw new Exception("Solr request failed");
                LOGGER.info("{} documents found for alert {}", docs.size(), alert.getFilterName());
                for (SolrDocument doc : docs) {
                    nextStart++;
                    final String uid = (String) doc.getFieldValue(UID);
                    // Documents published before startPubdate are skipped. A document without a
                    // publication date, or an alert without MAX_AGE, keeps every document.
                    Date pubDate = (Date)doc.getFieldValue("publication_date");
                    if (pubDate != null && startPubdate != null) {
                        if (pubDate.before(startPubdate)) {
                            LOGGER.debug("Skipping old doc uid {} pubdate {} after {}", uid, DateHelper.getSolrDateFormat(pubDate), DateHelper.getSolrDateFormat(startPubdate));
                            continue;
                        }
                    }

                    // apply strict filter if needed
                    if (exactMatching) {
                        // If the strict filter throws IOException, the error is logged and the
                        // document is kept, as if it had matched.
                        try {
                            LOGGER.debug("Applying strict matching for uid {} alert {}", uid, alert.getFilterName());
                            if (!alertStrictFilter.matches(doc)) {
                                LOGGER.debug("Strict matching failed for {}\u00a0alert {}, document uid {}, skipping it", alert.getAlertCriticity(), alert.getFilterName(), uid);
                                continue;
                            }
                        } catch (IOException ex) {
                            LOGGER.error("Failed to apply strict match filter for alert {} : {}", alert.getUserAlertId(), ex.getMessage());
                        }
                    }

                    //check Ioc duplicate. must have ioc
                    if (alertIOCFilter != null && doc.get("ioc") != null) {
                        // IOC checks apply only when IOC filtering is enabled and the document has
                        // an "ioc" field. A true result from either isDuplicate or
                        // checkChildrenIOC skips the document.
                        LOGGER.debug("Checking if IOC duplicate for uid {}", doc.get("uid"));
                        //we process ioc only if the  doc has already an ioc field                   
                        if (alertIOCFilter.isDuplicate(doc, iocAfterDate, newsletterName)) {
                            LOGGER.debug("IOC duplicate found for  {}\u00a0alert {}, document uid {}, skipping it", alert.getAlertCriticity(), alert.getFilterName(), uid);
                            continue;
                        }
                        if (alertIOCFilter.checkChildrenIOC(doc)) {
                            LOGGER.debug("no new IOC found in children for  {}\u00a0alert {}, document uid {}, skipping it", alert.getAlertCriticity(), alert.getFilterName(), uid);
                            continue;
                        }
                    }

                    // The document has passed all filters. The lookup object below is reused for
                    // every document with its uid overwritten, and a hit on alert_id plus uid
                    // means the document was stored in an earlier run.
                    LOGGER.info("Found match for {}\u00a0alert {} : uid {}", alert.getAlertCriticity(), alert.getFilterName(), uid);

                    //look up the doc by alert id and uid to prevent duplicates
                    object.put(UID, uid);
                    //check if the doc is already stored in the database.if never stored in alert db
                    if (collection.findOne(object) == null) {

                        // Gives every new record an image path so the mail can show an icon.
                        if (!doc.containsKey(CamelUtils.cleanKeyPrefix("mc_doc_image_path", true, false))) {
                            putDefaultImagePath(doc);
                        }

                        // add 'acknowledged' field with value set to 0 (i.e. not acknowledged)
                        doc.put("acknowledged", 0);

                        // fill MongoDB alert Object
                        MongoDBObject alertDBObject = new MongoDBObject();
                        // Only whitelisted fields present on the Solr document are copied, so the
                        // record holds no nulls for missing fields.
                        for (String key : storedFields) {
                            if (doc.containsKey(key)) {
                                alertDBObject.put(key, doc.getFieldValue(key));
                            }
                        }
                        // Falls back to the Solr indexing timestamp when the document has no
                        // collected date.
                        if (!alertDBObject.containsField(COLL_DATE)) {
                            alertDBObject.put(COLL_DATE, doc.get(TIMESTAMP));
                        }

                        if (StringUtils.isNotEmpty(newsletterName)) {
                            alertDBObject.put("newsletter", newsletterName);
                        }

                        // get highlights for doc if any
                        String highlights = solrRequester.getHighlightsString(uid);
                        // Highlight markup is cleaned when highlights exist. Otherwise the excerpt
                        // is the first 300 characters of the title, or the description, or the
                        // content, whichever is first non-empty. For example, a 500-character
                        // description gives characters 0 to 299. It stays null when all three are
                        // empty.
                        if (StringUtils.isNotEmpty(highlights)) {
                            highlights = clearUnrelevantHighlights(highlights, alert.getFilterString(), exactMatching);
                        } else {
                            // get document content
                            LOGGER.debug("No highlights found for uid {}", uid);
                            String content = (String) doc.getFieldValue(CamelUtils.cleanKeyPrefix("mc_doc_title", true, false));
                            if (StringUtils.isEmpty(content)) {
                                content = (String) doc.getFieldValue(CamelUtils.cleanKeyPrefix("mc_doc_description", true, false));
                            }
                            if (StringUtils.isEmpty(content)) {
                                content = (String) doc.getFieldValue(CamelUtils.cleanKeyPrefix("mc_doc_content", true, false));
                            }
                            if (StringUtils.isNotEmpty(content)) {
                                highlights = StringUtils.substring(content, 0, MAX_CONTENT_LENGTH);
                            }
                        }
                        // Stored under the plain "mc_doc_content" key, not a cleanKeyPrefix key.
                        alertDBObject.put("mc_doc_content", highlights);
                        alertDBObject.put(ALERT_ID, alert.getUserAlertId());
                        alertDBObject.put(USER_ID,alert.getUserId().getUserId());
                        alertDBObject.put(CRITICITY,alert.getAlertCriticity());
                        alertDBObject.put(VISIBILITY, alert.getVisibility());
                        // Adds IOC data to the record before the insert, so it is both stored and
                        // mailed.
                        if (alertIOCFilter != null) {
                            alertIOCFilter.fillAlert(alertDBObject, doc);
                        }

                        WriteResult insert = null;

                        try {
                            // ACKNOWLEDGED waits for the server to confirm the write. A
                            // MongoException is logged and pushed, but the document is still added
                            // to the returned list and mailed.
                            insert = collection.insert(alertDBObject, WriteConcern.ACKNOWLEDGED);

                            if(insert == null){
                                LOGGER.error("Insert return is null.");
                            }
                        } catch (MongoException mongoException) {
                            LOGGER.error("Insert failed on MongoDB " + mongoException.getLocalizedMessage() + " return code  " + mongoException.getCode(), mongoException);
                            pushNotifierError("Insert failed in MongoDB", mongoException.getLocalizedMessage());

                        }

                        // add display fields and change date format
                        alertDBObject.put(TITLE, doc.get(TITLE));
                        // Display fields are added after the insert, so they reach the mail but
                        // not the stored record.
                        alertDBObject.put(FEED_NAME, doc.get(FEED_NAME));
                        alertDBObject.put(BROADCASTER_NAME, doc.get(BROADCASTER_NAME));
                        // Dates are converted after the insert, so MongoDB stores Date values
                        // while the mail copy receives "yyyy-MM-dd HH:mm:ss" strings.
                        convertToPrintableDate(alertDBObject, CamelUtils.cleanKeyPrefix("mc_doc_publication_date", true, false));
                        convertToPrintableDate(alertDBObject, COLL_DATE);
                        convertToPrintableDate(alertDBObject, TIMESTAMP);
                        convertLangLabel(alertDBObject);

                        alertDocs.add(alertDBObject);

                        // Alert tags are written back to the Solr document only for documents new
                        // to this alert.
                        if (addAlertTagOption) {
                            alertTagger.addAlertTagsToSolrDoc(mProducer, doc, alert.getUserAlertId(), alert.getFilterName(), alertFolder);
                        }
                    }
                }
            } catch (OutOfMemoryError err) {
                // The batch that ran out of memory is skipped by restarting the paging 5 documents
                // past the last one iterated. For example, an error after 37 documents restarts at
                // 42.
                LOGGER.error("Caught OutOfMemoryError {}, will ignore 5 docs chunk for query {}", err.getMessage(), solrRequester.getUrl());
                nextStart += 5;
                solrRequester.setPaging(nextStart);
            }
        }
        // Clears any result field restriction on the requester once paging is done.
        solrRequester.setResultFields(null);
        // The counter grows by the number of newly stored documents, which can be zero.
        MediacentricDaoFactory.getAlertStatisticsDao().incrementAlertCounter(alert.getUserAlertId(), alertDocs.size());
        return alertDocs;
    }

    /**
     * A missing value is left alone. A value that is not a Date throws ClassCastException.
     */
    private void convertToPrintableDate(MongoDBObject alertDBObject, String key) {
        Date date = (Date) alertDBObject.get(key);
        if (date != null) {
            alertDBObject.put(key, DateHelper.format(date, "yyyy-MM-dd HH:mm:ss"));
        }
    }

    /**
     * Adds the translated language label to the alert doc so that email can use it.
     * @param alertDBObject
     */
    private void convertLangLabel(MongoDBObject alertDBObject) {
        // The description is taken in the mail language, so the label matches the rest of the
        // mail.
        String lang = (String) alertDBObject.get("mc_doc_lang");
        if (StringUtils.isNotEmpty(lang)) {
            alertDBObject.put("mc_doc_lang_label", languageISOCodeFactory.getLanguageByTrigramm(lang).getDesc(mailLang));
        }
    }

    /**
     * Gets i18n text for the mail locale.
     *
     * @param key : resource bundle key
     * @return message localized string
     */
    private String getText(String key, Object... args) {
        // Standard MessageFormat rules apply, so {0}, {1} and so on are replaced by the args in
        // order, and single quotes in the bundle text must be doubled to appear literally. A
        // missing key throws MissingResourceException.
        final MessageFormat formatter = new MessageFormat(labels.getString(key));
        formatter.setLocale(labels.getLocale());
        return formatter.format(args);
    }

    public String getMailFrom() {
        return mailFrom;
    }

    /**
     * The From mail address of this MailAlerter
     *
     * @param mailFrom the address of the sender
     */
    public void setMailFrom(String mailFrom) {
        this.mailFrom = mailFrom;
    }

    public String getSmtpServer() {
        return mailServerURI;
    }

    /**
     * The url for the smtp server. e.g smtp://mail.example
     *
     * @param smtpServer the url for smtp server
     */
    public void setSmtpServer(String smtpServer) {
        this.mailServerURI = smtpServer;
    }

    /**
     * The icon defaults to mimetypes/_blank.png. A type-specific icon is used only when the stored
     * document has a media local path whose extension has an existing file, so
     * "/data/x/report.PDF" uses mimetypes/pdf.png if that file exists on disk.
     */
    private void putDefaultImagePath(SolrDocument doc) {
        //get the default icon path
        String imagePath = ApplicationProperties.getInstance().IMG_REPOSITORY + "mimetypes/_blank.png";
        Map<String, Object> obj = MongoTools.findDocumentMapByUID((String) doc.get(UID));
        String localPath = (String) obj.get(CamelUtils.cleanKeyPrefix("mc_doc_media_local_path", true, false));
        if (localPath != null) {
            //check the extension and find icon for this type
            String extFile = FilenameUtils.getExtension(localPath).toLowerCase();
            if (extFile != null && !extFile.isEmpty()) {
                String fileIcon = ApplicationProperties.getInstance().IMG_REPOSITORY + "mimetypes/" + extFile + ".png";
                if (new File(fileIcon).exists()) {
                    imagePath = fileIcon;
                }
            }

        }
        doc.put(CamelUtils.cleanKeyPrefix("mc_doc_image_path", true, false), imagePath);

    }

    /**
     * Gets recipient mails. Recipients field can contain a single email address or a comma separated list of emails.
     * When the sendToOwner option is set, alert owner email is also added (if not already present in recipient list).
     *
     * @param alert
     * @return mail recipients
     */
    private String getMailRecipients(UserAlert alert) {
        // Example: owner a@x with sendToOwner set and recipients "b@x, A@x\nc@x". Splitting on
        // space, newline and comma gives b@x, A@x and c@x. A@x matches the owner without regard to
        // case and is skipped, so the result is "a@x,b@x,c@x".
        final StringBuilder recipients = new StringBuilder();
        String delim = "";
        if (alert.getSendToOwner() && !StringUtils.isBlank(alert.getUserId().getEmail())) {
            recipients.append(alert.getUserId().getEmail().trim());
            delim = ",";
        }
        String otherRecipients = alert.getRecipients();
        //answer could contain a list of recipients separated by a comma or spaces
        for (String dest : StringUtils.split(StringUtils.defaultString(otherRecipients), " \n,")) {
            //if we sendToOwner this email is already in recipients
            if (!(alert.getSendToOwner() && dest.equalsIgnoreCase(alert.getUserId().getEmail()))) {
                recipients.append(delim);
                recipients.append(dest.trim());
            }
            // The delimiter becomes "," after the first token even when that token was skipped as
            // the owner, which is safe because the owner was then already appended.
            delim = ",";
        }
        return recipients.toString();
    }

    /**
     * Send alert email (using JavaMail). Does nothing if mail is not enabled.
     *
     * @param recipients
     * @param subject
     */
    private void sendMailTo(String recipients, String subject, String htmlBody) {

        // Does nothing unless initializeMailSession has enabled mail in this run, which also
        // guarantees mailSession is set.
        if (mailEnabled) {
            try {
                LOGGER.debug("Sending email '{}' to {}",subject,recipients);
                MimeMessage message = new MimeMessage(mailSession);
                message.setFrom(new InternetAddress(mailFrom));
                // The comma-separated list produced by getMailRecipients is parsed into separate
                // TO addresses. A malformed address throws AddressException, a MessagingException,
                // so no mail is sent.
                message.setRecipients(Message.RecipientType.TO,
                        InternetAddress.parse(recipients));
                message.setSubject(subject);

                // register the html content handler for javaMail
                MailcapCommandMap mc = (MailcapCommandMap) CommandMap.getDefaultCommandMap();
                // Registers the text/html content handler on the default command map for each
                // mail, so setContent can carry an HTML body.
                mc.addMailcap("text/html;; x-java-content-handler=com.sun.mail.handlers.text_html");
                CommandMap.setDefaultCommandMap(mc);

                message.setContent(htmlBody, "text/html; charset=UTF-8");

                // Send message
                Transport.send(message);
                LOGGER.info("Email '{}' sent to {}",subject,recipients);

            } catch (MessagingException e) {
                LOGGER.error("Failed to send email '{}' to {} : {}", subject, recipients, e.getMessage());
            }
        }
    }

    /**
     * The enable flag is read from ApplicationProperties only, while host, port, options and
     * credentials come from getSetting, where system settings take precedence.
     */
    private void initializeMailSession() {
        LOGGER.debug("IN initializeMailSession");
        mailEnabled = Boolean.valueOf(ApplicationProperties.getInstance().getProperty("notification.mail.enable", "false"));

        if (!mailEnabled) {
            return;
        }

        final Properties mailProperties = new Properties();
        String port;
        String host;
        String username;
        String password;

        host = getSetting("notification.mail.host");
        port = getSetting("notification.mail.port");
        String opts = getSetting("notification.mail.opts");
        username = getSetting("notification.mail.user");
        password = getSetting("notification.mail.password");

        // if host is given as "host:port", override port
        if (!StringUtils.isEmpty(host)) {
            // "mailhost:587" gives host mailhost and port 587, overriding any separate port
            // setting. Without a colon and with no port set, port 25 is used. p > 0 means a
            // leading colon is not split.
            int p = host.indexOf(":");
            if (p > 0) {
                port = host.substring(p + 1);
                host = host.substring(0, p);
            } else if (StringUtils.isEmpty(port)) {
                port = "25";
            }

            mailProperties.put("mail.smtp.host", host);
            mailProperties.put("mail.smtp.port", port);
            // SMTP authentication is always requested, using the credentials given to the
            // Authenticator below.
            mailProperties.put("mail.smtp.auth", "true");

            // Options are "key=value" pairs separated by commas, with all spaces removed. For
            // example, "mail.smtp.starttls.enable = true" becomes that property set to "true". A
            // pair without exactly one "=" is logged and skipped.
            if (!opts.isEmpty()) {
                for (String opt : opts.split(",")) {
                    String[] e = opt.replaceAll(" ", "").split("=");
                    if (e.length == 2) {
                        mailProperties.put(e[0], e[1]);
                    } else {
                        LOGGER.warn("Unsupported mail option " + opt);
                    }
                }
            }

            mailEnabled = true;
        } else {
            // An empty host disables mail for this run even when the enable flag is true.
            mailEnabled = false;
        }
        LOGGER.debug("Is mail enabled : " + mailEnabled);
        if (mailEnabled) {
            LOGGER.info("Open mail session with {} user={}", mailProperties.toString(), username);
            // A new Session, so that changed settings are used.
            mailSession = Session.getInstance(mailProperties, new Authenticator() {
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(username, password);
                }
            });
        }

        // Set even when mail is disabled, so the settings are not read again until the next run.
        sessionInitialized = true;
    }

    private String getSetting(String key) {
        // A non-empty system setting wins. Otherwise the property of the same key is used,
        // defaulting to "".
        String value = dataManager.getSystemSetting(key);
        if (value.isEmpty()) {
            value = ApplicationProperties.getInstance().getProperty(key, "");
        }
        return value;
    }


    /**
     * Remove irrelevant highlight as some of them are not related with alert query
     * but wasn't computed by solr because of analysis in index or query process.
     *
     * @param highlights
     * @param filter
     * @return clean hightlights
     */
    private String clearUnrelevantHighlights(String highlights, String filter, boolean exactMatching) {

        // first clean up advanced tokens (for AND, OR queries)
        String cleanFilter = filter.toLowerCase().replaceAll("[+-]?[a-z_]+:[^ ]+", "").replaceAll("[()\"]+", " ").replaceAll(" (and|or|not) ", " ").replaceAll(" +", " ");

        // if we are not in exact matching mode, and if after that cleaning there is nothing left in the filter
        // it means all hightlights are irrelevant for this filter
        if (!exactMatching && StringUtils.isBlank(cleanFilter)) {
            // Nothing of the filter is left after removing field:value terms, so no highlighted
            // word comes from free text. For example, "ioc:*" cleans to "" and every <em> tag is
            // removed. In non-exact mode with text left over, highlights are returned unchanged.
            highlights = highlights.replaceAll("<em>", "").replaceAll("</em>", "");
        } else if (exactMatching) {
            boolean done = false;
            int start = 0;

            // Each pass either unwraps a highlight value that is not a whole word of the cleaned
            // filter, everywhere it appears, or moves start past a kept value, so the loop ends.
            // With cleaned filter " bar baz ", "<em>Bar</em> <em>zzz</em>" becomes "<em>Bar</em>
            // zzz".
            while (!done) {
                final Matcher m = HIGHLIGHT_MATCHER.matcher(highlights);
                if (m.find(start)) {
                    String value = m.group(1);
                    boolean match = cleanFilter.toLowerCase().matches("^.*\\b" + Pattern.quote(value.toLowerCase()) + "\\b.*$");
                    if (!match) {
                        highlights = highlights.replaceAll(Pattern.quote("<em>" + value + "</em>"), Matcher.quoteReplacement(value));
                    } else {
                        start = m.end(1);
                    }
                } else {
                    done = true;
                }
            }
        }
        return highlights;
    }

    /**
     * Returns the name of the folder whose id equals the alert's 'folder' setting value. No match
     * gives null silently, and any other error, such as several rows, is logged and also gives
     * null. The EntityManager is closed in every case.
     */
    private String getNewsletterName(UserAlert alert) {
        String name = null;
        EntityManager em = this.dataManager.getPersistenceManager().getNewEntityManager();
        try {
            TypedQuery<String> query  = em.createQuery(
                    "SELECT f.name FROM UserAlertFolder f, UserAlertSettings s WHERE s.userAlertSettingsPK.alertId = ?1 AND s.userAlertSettingsPK.sKey = 'folder' and s.sValue = f.folderId",
                    String.class);
            query.setParameter(1, alert.getUserAlertId());
            name = query.getSingleResult();
        }
        catch(Exception ex) {
            if (!(ex instanceof NoResultException)) LOGGER.error(ex.getMessage(), ex);
            return name;
        }
        finally {
            em.close();
        }
        return name;
    }

    public void setUserDAO(UserDAO userDAO){
        this.userDAO=userDAO;
    }


    /**
     *
     * @param uid the id of the doc
     * @param doc the SOLR document where to add the alert meta
     * @param alert the current alert being processsed
     */
    private void addAlertTagsToDoc(String uid, SolrDocument doc, UserAlert alert) {
        // Adds the alert's name and main folder name to the document's meta_alert and
        // meta_alert_folder lists when they are absent. For example, meta_alert ["A"] for alert
        // "B" becomes ["A","B"]. The update is sent asynchronously to INDEXER_URI only when a list
        // changed.
        SolrDocUpdate docUpdate = new  SolrDocUpdate(uid);
        boolean updated=false;
        List<String> names;
        List<String> folders;

        if (doc.containsKey("meta_alert")) {
            names=new ArrayList<String>((Collection) doc.getFieldValues("meta_alert"));
        }
        else {
            names=new ArrayList<String>();
        }
        if (doc.containsKey("meta_alert_folder")) {
            folders=new ArrayList<String>((Collection) doc.getFieldValues("meta_alert_folder"));
        }
        else {
            folders=new ArrayList<String>();
        }

        //Add new alert name
        if(!names.contains(alert.getFilterName())){
            names.add(alert.getFilterName());
            docUpdate.addFieldToSet("meta_alert", names);
            updated=true;
        }

        // define alert folder
        String alertFolder = userAlertDAO.getAlertMainFolderName(alert);
        if (!folders.contains(alertFolder)) {
            folders.add(alertFolder);
            docUpdate.addFieldToSet("meta_alert_folder", folders);
            updated=true;
        }

        if(updated){
            LOGGER.debug("Push docUpdate= {}",docUpdate.toJson());
            Exchange newExchange = new DefaultExchange(mProducer.getCamelContext());
            newExchange.getIn().setHeader("solr.update", true);
            newExchange.getIn().setHeader("solr.updateTimestamp", false);
            newExchange.getIn().setHeader("solr.allowNullValue", true);
             newExchange.getIn().setHeader("solr.checkTTL", true);

            newExchange.setPattern(ExchangePattern.InOnly);
            newExchange.getIn().setBody(docUpdate.toJson());
            mProducer.asyncSend(ApplicationProperties.getInstance().INDEXER_URI, newExchange);

        }
    }

}
