package com.fenrerex.mediacentric.commons;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Global settings of a program, Spring bean {@code applicationProperties} (commons-context.xml),
 * reached everywhere through {@link #getInstance()}.
 * <p>
 * Each public String field takes the value of the key made of its name in lower case with
 * '_' turned into '.', e.g. {@code DISK_USAGE_URI} reads {@code disk.usage.uri}; a missing key
 * leaves the field null.
 */
public class ApplicationProperties {

    private static final ApplicationProperties INSTANCE = new ApplicationProperties();

    /** Endpoint URI of the disk-usage accounting service. */
    public String DISK_USAGE_URI;
    /** Endpoint URI that (re)enables a feed of the external storage module; body = Feed. */
    public String EXTERNAL_STORAGE_MODULE_ENABLE_URI;
    /** Endpoint URI that restarts an external storage feed (header mc_doc_feed_id). */
    public String EXTERNAL_STORAGE_MODULE_RESTART_URI;
    /** Endpoint URI that re-enables a folder feed; body = Feed. */
    public String FOLDER_MODULE_ENABLE_URI;
    /** Local directory of icons and images. */
    public String IMG_REPOSITORY;
    /** Root of the folder-import repository. */
    public String IMPORT_REPOSITORY;
    /** Endpoint URI of the indexer (004): documents to index, and updates with header solr.update=true. */
    public String INDEXER_URI;
    /** Local base directory of the repository (ends with a separator). */
    public String LOCAL_BASE_REPOSITORY;
    /** Local repository root of collected documents. */
    public String LOCAL_PATH_REPOSITORY;
    /** Directory of per-module configuration files. */
    public String MODULES_CONF;
    /** Directory of the FTP idempotent file store. */
    public String PATH_FTP_FILE_STORE;
    /** Directory (ending with a separator) holding app.keystore for mailbox SSL. */
    public String PATH_KEYSTORE_SSL;

    /** Layout options of the alert mails. */
    public String ALERT_MAIL_LAYOUT;
    /** Base directory of the installed helper applications. */
    public String APP_BASE;
    /** Endpoint URI of the archive.is search route. */
    public String ARCHIVE_IS_SEARCH;
    /** Endpoint URI of the archive.org search route. */
    public String ARCHIVE_ORG_SEARCH;
    /** Configuration directory (mapping files of the crawlers). */
    public String CONF;
    /** Default value of header mc_doc_device. */
    public String DEFAULT_DEVICE;
    /** Prefix (ending with a separator) of exposed storage paths. */
    public String EXPOSED_STORAGE;
    /** Exposed path of the default platform image. */
    public String IMG_DEFAULT_MC;
    /** Exposed path of the default web site image. */
    public String IMG_DEFAULT_WEBSITE;
    /** Identifier of this installation, sent to remote services. */
    public String INSTANCE_ID;
    /** Name of the routing key file written in IRC bot containers. */
    public String IRC_ROUTING_KEY;
    /** Local storage root of downloads. */
    public String LOCAL_STORAGE;
    /** Local video repository root. */
    public String LOCAL_VIDEO_REPOSITORY;
    /** Base URL of the platform API. */
    public String MC_API_PATH;
    /** Endpoint URI initialising a dark-web meta-search feed. */
    public String METASEARCHDARK_INIT;
    /** Endpoint URI initialising a meta-search feed. */
    public String METASEARCH_INIT;
    /** Endpoint URI of the NNTP module. */
    public String NNTP_MODULE_URI;
    /** Product name used in the user-interface callback URLs. */
    public String PRODUCT_NAME;
    /** Rake command line of the cryptome sensor. */
    public String RAKE_CMD;
    /** Repository sub-path under LOCAL_BASE_REPOSITORY. */
    public String REPOSITORY;
    /** Endpoint URI of the scheduler. */
    public String SCHEDULER_URI;
    /** Endpoint URI of the scraper task manager. */
    public String SCRAP_MANAGER_TASKS;
    /** Endpoint URI of the Shodan collect route. */
    public String SHODAN_COLLECT;
    /** Endpoint URI of social post processing. */
    public String SOCIAL_POSTS_PROCESSING;
    /** Endpoint URI of tweet processing. */
    public String SOCIAL_TWITTER_PROCESSING;
    /** Endpoint URI of tweet update processing. */
    public String SOCIAL_TWITTER_UPDATE;
    /** Endpoint URI of the social profile crawler. */
    public String SOCIAL_USER_PROFILE;
    /** Endpoint URI of the RSS/Atom crawler. */
    public String SYNDICATION_CRAWLER_URI;
    /** Endpoint URI of text processing. */
    public String TEXT_PROCESSING;
    /** Endpoint URI run before the Twitter crawler. */
    public String TWITTER_BEFORE_CRAWLER_URI;
    /** Endpoint URI of the Twitter streaming crawler. */
    public String TWITTER_CRAWLER_URI;
    /** Endpoint URI of the Twitter history crawler. */
    public String TWITTER_REST_CRAWLER_URI;
    /** Feed category name of Twitter search feeds. */
    public String TWITTER_SEARCH_TYPE;
    /** Broadcaster category of user-generated content. */
    public String UGC;
    /** Base URL of the user-interface callbacks. */
    public String UI_CALLBACK_URL;
    /** Locale tag of the user interface. */
    public String UI_LOCALE;
    /** Endpoint URI of VK comments collection. */
    public String VK_COMMENTS_COLLECT;
    /** Endpoint URI of the VK error handler. */
    public String VK_ERROR_HANDLER;
    /** Endpoint URI of the VK profiles fetcher. */
    public String VK_PROFILES_FETCHER;
    /** Local directory (ending with a separator) of downloaded web sites. */
    public String WEBSITES_REPOSITORY;
    /** Base URL of the web server exposing stored files. */
    public String WEB_SERVER;
    /** Solr auto-commit latency in ms (key solr.autocommit.latency, 1000 unless set). */
    public long SOLR_AUTOCOMMIT_LATENCY = 1000;
    private PropertiesManager propertiesManager;

    public static ApplicationProperties getInstance() {
        return INSTANCE;
    }

    public PropertiesManager getPropertiesManager() {
        return propertiesManager;
    }

    /** Takes the loaded settings and fills the fields from them. */
    public void setPropertiesManager(PropertiesManager propertiesManager) {
        this.propertiesManager = propertiesManager;
        for (Field field : ApplicationProperties.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) && field.getType() == String.class) {
                try {
                    field.set(this, getProperty(field.getName().toLowerCase().replace('_', '.')));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        SOLR_AUTOCOMMIT_LATENCY = Long.parseLong(getProperty("solr.autocommit.latency", "1000"));
        // the user-interface callback base is the key the programs also read directly
        UI_CALLBACK_URL = getProperty("ui.callbackUrl", UI_CALLBACK_URL);
    }

    /** Value of the key, or null when absent (or when no settings are loaded). */
    public String getProperty(String key) {
        return getProperty(key, null);
    }

    public String getProperty(String key, String defaultValue) {
        return propertiesManager == null ? defaultValue : propertiesManager.getProperty(key, defaultValue);
    }
}
