/*
 * Tests the feed, alert, alias, setting, proxy and credential look-ups of DataManager and the DAOs
 * against the MariaDB test database. Every row a test adds carries MARK, a random suffix, in its
 * name or key. Runs therefore do not read each other's rows, and cleanUp() can delete exactly
 * those rows with LIKE '%' + MARK once all tests are done. Feeds are stored through feed() and
 * other rows through the native-SQL helper sql(). Each test then reads them back through the code
 * under test and compares ids, values and row counts.
 */
package com.fenrerex.mediacentric.coredb.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.proxy.request.ProxyRequest;
import com.fenrerex.mediacentric.coredb.TestSettings;
import com.fenrerex.mediacentric.coredb.auth.Credentials;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.data.AliasTermDAO;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.data.UserAlertDAO;
import com.fenrerex.mediacentric.coredb.data.UserDAO;
import com.fenrerex.mediacentric.coredb.data.UserSettingsDAO;
import com.fenrerex.mediacentric.coredb.db.configuration.Configuration;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.logging.DatabaseUserLogger;
import com.fenrerex.mediacentric.coredb.logging.UserActionLog;
import com.fenrerex.mediacentric.coredb.logging.UserActionType;
import com.fenrerex.mediacentric.coredb.proxy.factory.CompositeProxyFactory;
import com.fenrerex.mediacentric.coredb.proxy.request.FeedRequest;

/** The look-ups 002, 005, 010 and 011 make through DataManager and the DAOs, against MariaDB. */
class FeedQueriesTest {

    /**
     * Set by connect() before any test from the bean shared by TestSettings.
     */
    private static DataManager dataManager;

    private static final List<Integer> FEEDS = new ArrayList<>();

    /**
     * First eight characters of a random UUID; all names, filters, aliases and keys written by
     * this class end with it.
     */
    private static final String MARK = UUID.randomUUID().toString().substring(0, 8);

    @BeforeAll
    static void connect() {
        dataManager = TestSettings.dataManager();
    }

    @AfterAll
    static void cleanUp() {
        // Settings and queries are deleted before the feeds they refer to, and the subquery still
        // finds those feeds by name at that point.
        sql("DELETE FROM feed_settings WHERE feed_id IN (SELECT feed_id FROM feed WHERE name LIKE ?1)", "%" + MARK);
        sql("DELETE FROM feed_query WHERE feed_id IN (SELECT feed_id FROM feed WHERE name LIKE ?1)", "%" + MARK);
        sql("DELETE FROM feed WHERE name LIKE ?1", "%" + MARK);
        sql("DELETE FROM user_alert WHERE filter_name LIKE ?1", "%" + MARK);
        sql("DELETE FROM user_alert_folder WHERE name LIKE ?1", "%" + MARK);
        sql("DELETE FROM alias_term WHERE alias LIKE ?1", "%" + MARK);
        sql("DELETE FROM system_settings WHERE s_key LIKE ?1", "%" + MARK);
        sql("DELETE FROM medium_entity WHERE name LIKE ?1", "%" + MARK);
        sql("DELETE FROM proxy_configuration WHERE name LIKE ?1", "%" + MARK);
        sql("DELETE FROM user_action_log WHERE object_name LIKE ?1", "%" + MARK);
    }

    /**
     * Runs one native statement in its own entity manager and transaction and returns the count of
     * changed rows. Parameters are bound by position from 1, matching ?1, ?2 in the statement. The
     * finally block closes the manager even when the statement throws, and in that case nothing is
     * committed.
     */
    private static int sql(String statement, Object... params) {
        EntityManager em = dataManager.getPersistenceManager().getNewEntityManager();
        try {
            em.getTransaction().begin();
            javax.persistence.Query query = em.createNativeQuery(statement);
            for (int i = 0; i < params.length; i++) {
                query.setParameter(i + 1, params[i]);
            }
            int count = query.executeUpdate();
            em.getTransaction().commit();
            return count;
        } finally {
            em.close();
        }
    }

    /**
     * Stores a feed named after the module plus MARK. settings holds name/value pairs: each even
     * index is a FeedSettingsEnum constant name and the next element is its value, e.g.
     * "FEED_URL", url. An odd count makes the loop read past the end.
     */
    private static Feed feed(MediacentricModule module, int status, String query, String... settings) {
        Feed feed = new Feed();
        feed.setName(module.getName() + " " + MARK);
        feed.setStatus(status);
        feed.setModule(dataManager.getModuleByEnum(module));
        FeedQuery feedQuery = new FeedQuery();
        feedQuery.setQuery(query);
        feed.addQuery(feedQuery);
        for (int i = 0; i < settings.length; i += 2) {
            feed.set(FeedSettingsEnum.valueOf(settings[i]), settings[i + 1]);
        }
        // The returned entity carries the generated feed id, which the tests compare against.
        Feed stored = (Feed) dataManager.mergeAndReturn(feed);
        FEEDS.add(stored.getFeedId());
        return stored;
    }

    private static List<Integer> ids(List<Feed> feeds) {
        return feeds.stream().map(Feed::getFeedId).collect(Collectors.toList());
    }

    @Test
    void feedsAreFoundByModuleActivationQueryAndSettings() {
        String url = "http://site-" + MARK + ".test/";
        // The query is "4242" followed by MARK's hash code, so it differs from run to run and
        // getHornetFeed can only find this feed.
        Feed hornet = feed(MediacentricModule.HORNET, 1, "4242" + MARK.hashCode(), "FEED_URL", url);
        Feed withComments = feed(MediacentricModule.YOUTUBE, 1, "chan1", "FETCH_COMMENTS", "true");
        Feed without = feed(MediacentricModule.YOUTUBE, 1, "chan2", "FETCH_COMMENTS", "false");
        Feed inactive = feed(MediacentricModule.YOUTUBE, 0, "chan3");
        // A METASEARCH feed whose CAMEL_COMPONENT holds the LinkedIn module name;
        // getMetaFeeds("LinkedIn") is expected to find it by that setting, and PROC_PERCOLATE
        // gives its percolation filter.
        Feed linkedin = feed(MediacentricModule.METASEARCH, 1, "kw", "CAMEL_COMPONENT", MediacentricModule.LINKEDIN.getName(),
                "PROC_PERCOLATE", "title:" + MARK);

        assertEquals(hornet.getFeedId(), dataManager.getHornetFeed(hornet.getQuery()).getFeedId());
        // Exactly one feed carries this URL, because the URL contains MARK.
        assertEquals(List.of(hornet.getFeedId()), ids(dataManager.getHornetFeedsByUrl(url)));
        List<Integer> commented = ids(dataManager.getYoutubeFeedsByActivationAndComments(true, true));
        assertTrue(commented.contains(withComments.getFeedId()));
        // Neither the feed with comments off nor the inactive one (status 0) may appear among
        // active feeds with comments.
        assertFalse(commented.contains(without.getFeedId()) || commented.contains(inactive.getFeedId()));
        assertTrue(ids(dataManager.getYoutubeFeedsByActivation(false)).contains(inactive.getFeedId()));
        assertTrue(ids(dataManager.getMetaFeeds("LinkedIn")).contains(linkedin.getFeedId()));
        assertEquals(linkedin.getFeedId(), dataManager.getFeedByNameAndModule(linkedin.getName(), "MetaSearch").getFeedId());
        // The same name under another module gives null, so the look-up needs both the name and
        // the module to match.
        assertNull(dataManager.getFeedByNameAndModule(linkedin.getName(), "Hornet"));
        assertTrue(ids(new FeedDAO(dataManager).findByActivationAndModule(0, MediacentricModule.YOUTUBE))
                .contains(inactive.getFeedId()));

        FeedDAO feedDAO = new FeedDAO(dataManager);
        assertEquals("title:" + MARK, feedDAO.getFeedPercolationFilter(linkedin.getFeedId()));
        // A feed without PROC_PERCOLATE gives null, not an empty filter.
        assertNull(feedDAO.getFeedPercolationFilter(hornet.getFeedId()));
        assertTrue(feedDAO.getAllSettingsByKey("PROC_PERCOLATE").stream()
                .anyMatch(s -> s.getFeed().getFeedId().equals(linkedin.getFeedId())));

        // the comments switch and a "meta" setting added by id
        assertEquals("", dataManager.switchCommentsDowloadForFeed(true, without.getFeedId()));
        // The switch answered with an empty string, and the feed stored with FETCH_COMMENTS false
        // is now listed with comments on.
        assertTrue(ids(dataManager.getYoutubeFeedsByActivationAndComments(true, true)).contains(without.getFeedId()));
        // An id with no feed gives a non-empty message instead of throwing.
        assertFalse(dataManager.switchCommentsDowloadForFeed(true, -5).isEmpty());
        // A setting keyed by the free name "author" with type "meta", persisted on its own by feed
        // id; getSetting then finds it on the reloaded feed.
        FeedSettings meta = new FeedSettings(hornet.getFeedId(), "author");
        meta.setType("meta");
        meta.setSValue("someone");
        dataManager.persist(meta);
        assertEquals("someone", dataManager.getFeed(hornet.getFeedId()).getSetting("author").getSValue());
        // MAX_AGE was never set on this feed, so the default passed in is returned.
        assertEquals("dflt", dataManager.getFeed(hornet.getFeedId()).getSettingSValue(FeedSettingsEnum.MAX_AGE, "dflt"));

        // the Twitter default feed and a medium stored once
        EntityManager em = dataManager.getPersistenceManager().getNewEntityManager();
        // Relies on reference rows already present in the test database, as do the Pastebin and
        // Zone-H look-ups below.
        assertEquals("Lost and found", em.createNamedQuery("Feed.lostAndFound", Feed.class).getResultList().get(0).getName());
        em.close();
        assertEquals("Pastebin.com", dataManager.getFeedByNameAndModule("Pastebin Archives", "Pastebin").getBroadcaster().getName());
        assertNotNull(dataManager.getFeedByNameAndModule("Zone-H Archives", MediacentricModule.ZONEH.getName()));
        MediumEntity medium = new MediumEntity();
        medium.setName("server " + MARK);
        // ensureStored is called twice with the same name.
        MediumEntity stored = dataManager.ensureStored(medium);
        MediumEntity again = new MediumEntity();
        again.setName("server " + MARK);
        assertEquals(stored.getName(), dataManager.ensureStored(again).getName());
        // Exactly one row changes, so the second ensureStored added no second medium.
        assertEquals(1, sql("UPDATE medium_entity SET tree_icon = 'x' WHERE name = ?1", "server " + MARK));
    }

    @Test
    void alertsAliasesUsersAndSettingsAreRead() {
        // Builds one folder, an active alert owned by admin, and an inactive alert with no user.
        // The active alert gets two settings: "folder", holding the folder's generated id, and
        // MAX_AGE. The INSERT ... SELECT form takes those generated ids from the rows already
        // inserted.
        sql("INSERT INTO user_alert_folder (name) VALUES (?1)", "folder " + MARK);
        sql("INSERT INTO user_alert (user_id, filter_name, filter_string, alert_criticity, activated)"
                + " SELECT user_id, ?1, 'content:x', 'CRITICAL', TRUE FROM users WHERE login = 'admin'", "on " + MARK);
        sql("INSERT INTO user_alert (filter_name, activated) VALUES (?1, FALSE)", "off " + MARK);
        sql("INSERT INTO user_alert_settings (alert_id, s_key, s_value) SELECT a.user_alert_id, 'folder', f.folder_id"
                + " FROM user_alert a, user_alert_folder f WHERE a.filter_name = ?1 AND f.name = ?2", "on " + MARK,
                "folder " + MARK);
        sql("INSERT INTO user_alert_settings (alert_id, s_key, s_value) SELECT user_alert_id, 'MAX_AGE', '3'"
                + " FROM user_alert WHERE filter_name = ?1", "on " + MARK);

        UserAlertDAO alerts = new UserAlertDAO(dataManager);
        List<UserAlert> active = alerts.getActivatedUserAlert();
        UserAlert on = active.stream().filter(a -> a.getFilterName().equals("on " + MARK)).findFirst().get();
        // getActivatedUserAlert leaves out the alert stored with activated FALSE.
        assertTrue(active.stream().noneMatch(a -> a.getFilterName().equals("off " + MARK)));
        assertEquals("admin", on.getUserId().getLogin());
        // The two settings inserted above, "folder" and MAX_AGE.
        assertEquals(2, on.getUserAlertSettingsSet().size());
        // Neither setting names a feed, and the alert answers -1.
        assertEquals(-1, on.getFeedId());
        // The "folder" setting holds the folder id, and the DAO turns it into the folder's name.
        assertEquals("folder " + MARK, alerts.getAlertMainFolderName(on));
        EntityManager em = dataManager.getPersistenceManager().getNewEntityManager();
        // The same join written by hand, checking that the setting value matches the folder id.
        assertEquals("folder " + MARK, em.createQuery("SELECT f.name FROM UserAlertFolder f, UserAlertSettings s"
                + " WHERE s.userAlertSettingsPK.alertId = ?1 AND s.userAlertSettingsPK.sKey = 'folder' and s.sValue = f.folderId",
                String.class).setParameter(1, on.getUserAlertId()).getSingleResult());
        em.close();
        Date checked = new Date(1_700_000_000_000L);
        // The date is compared in milliseconds after the write and a fresh find().
        alerts.setUserAlertResultsLastCheck(on.getUserAlertId(), checked);
        assertEquals(checked.getTime(), alerts.find(on.getUserAlertId()).getLastCheckDate().getTime());
        on.setActivated(false);
        // update() persists the flag change made on the detached alert.
        alerts.update(on);
        assertFalse(alerts.find(on.getUserAlertId()).isActivated());

        // Two terms under one alias, both tagged "city".
        sql("INSERT INTO alias_term (alias, term, tag) VALUES (?1, 'paris', 'city'), (?1, 'saint denis', 'city')",
                "CITY" + MARK);
        AliasTermDAO aliases = new AliasTermDAO(dataManager);
        // Worked: separator "," and no quoting give "paris,saint denis"; with quoting each term is
        // wrapped in double quotes and joined by the space.
        assertEquals("paris,saint denis", aliases.expandAlias("CITY" + MARK, ",", false));
        assertEquals("\"paris\" \"saint denis\"", aliases.expandAlias("CITY" + MARK, " ", true));
        // An alias with no terms gives an empty string.
        assertEquals("", aliases.expandAlias("NONE" + MARK, ",", false));
        assertEquals("city", aliases.getAliasTags().get("CITY" + MARK));

        // One plain key, and one key under the crawl. prefix for the global crawl settings.
        sql("INSERT INTO system_settings (s_key, content) VALUES (?1, 'h1'), (?2, '4')", "asr.host" + MARK,
                "crawl.depth" + MARK);
        assertEquals("h1", dataManager.getSystemSetting("asr.host" + MARK));
        // A missing key gives an empty string, not null.
        assertEquals("", dataManager.getSystemSetting("none" + MARK));
        Map<String, String> crawl = new UserSettingsDAO(dataManager).getGlobalCrawlSettings();
        // Worked: the row "crawl.depth" + MARK appears in the crawl map as "depth" + MARK, without
        // its prefix.
        assertEquals("4", crawl.get("depth" + MARK));
        // Logs a deactivation with user id 3; the entry is then read back by its object name.
        new DatabaseUserLogger(dataManager).log(UserActionType.FEED_DEACTIVATION, 3, "feed " + MARK, "locked");
        assertEquals(UserActionType.FEED_DEACTIVATION, dataManager.single("SELECT l FROM UserActionLog l WHERE l.objectName = ?1",
                UserActionLog.class, "feed " + MARK).getActionType());
        // The system user exists in the reference data with an id; the super administrator is the
        // admin login.
        assertNotNull(new UserDAO(dataManager).getSystemUser().getUserId());
        assertEquals("admin", new UserDAO(dataManager).getSuperAdmin().getLogin());
    }

    @Test
    void feedsAndConfigurationsGiveTheirProxiesAndCredentialsFallBackOnSystemSettings() {
        // A HORNET feed with an .onion URL and TOR set to true. Built with false as the second
        // argument, its request is expected to name the TOR module, keep the feed URL and not
        // allow the default.
        Feed onion = feed(MediacentricModule.HORNET, 1, "5", "FEED_URL", "http://abc.onion/", "TOR", "true");
        ProxyRequest request = FeedRequest.create(onion, false);
        assertEquals(MediacentricModule.TOR, request.getModule());
        assertEquals("http://abc.onion/", request.getUrl());
        assertFalse(request.isDefaultAllowed());
        // With no settings, the RSS feed's request keeps the feed's own module and uses its query
        // as the URL.
        Feed rss = feed(MediacentricModule.SYNDICATION_RSS, 1, "https://a.test/rss");
        assertEquals(MediacentricModule.SYNDICATION_RSS, FeedRequest.create(rss).getModule());
        assertEquals("https://a.test/rss", FeedRequest.create(rss).getUrl());

        // The proxies text holds one entry "user:password@host:port" followed by two blank lines;
        // the test expects the random pick to always land on that entry.
        sql("INSERT INTO proxy_configuration (name, proxies) VALUES (?1, 'u:p@10.0.0.1:3128\n\n')", "conf " + MARK);
        Integer id = dataManager.single("SELECT c.configurationId FROM Configuration c WHERE c.name = ?1", Integer.class,
                "conf " + MARK);
        HttpProxy proxy = CompositeProxyFactory.randomProxy(dataManager.getConfiguration(id)).get();
        assertEquals("10.0.0.1", proxy.getProxy_host());
        assertEquals("3128", proxy.getProxy_port());
        assertEquals("u", proxy.getProxy_user());
        // Text with no proxy entry gives an empty Optional rather than throwing.
        assertTrue(CompositeProxyFactory.randomProxy(new Configuration("none", "no proxy here")).isEmpty());

        sql("INSERT INTO system_settings (s_key, content) VALUES (?1, 'from-db')", "api.key" + MARK);
        // Credentials is used through an empty anonymous subclass.
        Credentials credentials = new Credentials(dataManager) {
        };
        // The file sets api.user and leaves api.key empty, while the database holds api.key.
        Properties file = new Properties();
        file.setProperty("api.user" + MARK, "from-file");
        file.setProperty("api.key" + MARK, "");
        credentials.setProperties(file);
        // A non-empty file value is returned as it is.
        assertEquals("from-file", credentials.getProperty("api.user" + MARK));
        // An empty file value falls back to the system_settings row.
        assertEquals("from-db", credentials.getProperty("api.key" + MARK));
        // A key found in neither place gives an empty string.
        assertEquals("", credentials.getProperty("api.none" + MARK));
    }
}
