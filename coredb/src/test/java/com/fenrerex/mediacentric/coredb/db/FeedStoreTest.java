/*
 * Tests DataManager's look-ups of reference rows and the way FeedCreator stores feeds, against the
 * MariaDB test database. FolderCreator stands in for a module's creator. Its buildFeed fills a
 * folder feed from the exchange headers and records the create mode. Its updateRoute records the
 * stored feed instead of starting a route and adds the feed's id to CREATED, and removeTestFeeds()
 * deletes those feeds after all tests. The main test goes through a creation, in-place edits
 * through merge, an edit request, a duplicate request and an edit built as a new feed, and checks
 * the stored rows after each.
 */
package com.fenrerex.mediacentric.coredb.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.fenrerex.mediacentric.commons.MediacentricModule;
import com.fenrerex.mediacentric.commons.country.CountryISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.TestSettings;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.db.utils.FeedCreator;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtended;
import com.fenrerex.mediacentric.coredb.db.utils.FeedExtendedContent;

/** DataManager and FeedCreator against the local MariaDB test database. */
class FeedStoreTest {

    /**
     * Set by connect(); FolderCreator's constructor reads it, so creators must be built only after
     * connect() has run.
     */
    private static DataManager dataManager;

    /**
     * Ids of every feed stored by these tests, whether through updateRoute or directly.
     */
    private static final List<Integer> CREATED = new ArrayList<>();

    /** A folder feed creator as the modules write them: the source path comes in mc_tech_folder_name. */
    static class FolderCreator extends FeedCreator {
        /**
         * The feed handed to updateRoute; it stays null when process() never reaches that call, as
         * for the duplicate request.
         */
        Feed routed;

        /**
         * getCreateMode() as seen inside buildFeed, during the build.
         */
        boolean createModeWhileBuilding;

        /**
         * When true, buildFeed starts from a new Feed even when the request carries a feed id.
         */
        boolean editBuiltAsNewFeed;

        FolderCreator() {
            super(dataManager, new CountryISOCodeFactory());
        }

        @Override
        protected FeedExtended buildFeed(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) {
            createModeWhileBuilding = getCreateMode();
            Integer id = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
            // A request with mc_doc_feed_id edits the stored feed, unless editBuiltAsNewFeed is
            // set; without that header a new feed is built.
            Feed feed = id == null || editBuiltAsNewFeed ? new Feed() : getDataManager().getFeed(id);
            feed.setName("test folder");
            feed.setCategory(getDataManager().getFeedCategory("Folder"));
            feed.setBroadcasterCategory(getDataManager().getBroadcasterCategory("Folder"));
            feed.setModule(getDataManager().getModuleByEnum(MediacentricModule.FOLDER));
            FeedQuery query = new FeedQuery();
            query.setQuery(exchange.getIn().getHeader("mc_tech_folder_name", String.class));
            feed.addQuery(query);
            // Settings go through the creator, not the feed; the test later finds them on the
            // stored feed.
            addFeedSetting(FeedSettingsEnum.CAMEL_COMPONENT, "file");
            addFeedSetting(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT, "mock:out");
            FeedExtendedContent content = new FeedExtendedContent();
            content.setFeed(feed);
            return new FeedExtended(content);
        }

        @Override
        protected void updateRoute(ReadOnlyExchangeWrapper exchange, Feed feed) {
            // No route is started; the feed is only recorded and queued for deletion.
            routed = feed;
            CREATED.add(feed.getFeedId());
        }
    }

    @BeforeAll
    static void connect() {
        dataManager = TestSettings.dataManager();
    }

    @AfterAll
    static void removeTestFeeds() {
        // Skips the deletes when no feed was stored, so no query runs with an empty IN list.
        if (CREATED.isEmpty()) {
            return;
        }
        EntityManager em = dataManager.getPersistenceManager().getNewEntityManager();
        em.getTransaction().begin();
        // Settings and queries are deleted before the feeds that own them, all in one transaction.
        em.createQuery("DELETE FROM FeedSettings s WHERE s.feed.feedId IN ?1").setParameter(1, CREATED).executeUpdate();
        em.createQuery("DELETE FROM FeedQuery q WHERE q.feed.feedId IN ?1").setParameter(1, CREATED).executeUpdate();
        em.createQuery("DELETE FROM Feed f WHERE f.feedId IN ?1").setParameter(1, CREATED).executeUpdate();
        em.getTransaction().commit();
        em.close();
    }

    private static Exchange request(DefaultCamelContext context, String folder) {
        Exchange exchange = new DefaultExchange(context);
        exchange.getIn().setHeader("mc_tech_folder_name", folder);
        // The user id is given as text; the stored feed is later expected to hold the Integer 7.
        exchange.getIn().setHeader("mc_tech_user_id", "7");
        return exchange;
    }

    @Test
    void referenceRowsAreFoundByName() {
        for (String name : new String[] { "FTP", "E-mail", "Folder" }) {
            assertEquals(name, dataManager.getBroadcasterCategory(name).getName());
        }
        assertNotNull(dataManager.getFeedCategory("Folder").getCategoryId());
        assertNotNull(dataManager.getFeedCategory("Account"));
        assertNotNull(dataManager.getDevice("Folder"));
        assertNotNull(dataManager.getDevice("Web"));
        // Every module constant has a row with the same name.
        for (MediacentricModule module : MediacentricModule.values()) {
            assertEquals(module.getName(), dataManager.getModuleByEnum(module).getName());
        }
        assertEquals("UNK", dataManager.getCountry("UNK").getIso3Code());
        assertEquals("und", dataManager.getLanguage("und").getAlpha2bCode());
        assertEquals("admin", ((User) dataManager.execNamed("User.findByLogin", "admin", User.class)).getLogin());
        // An unknown name gives null.
        assertNull(dataManager.getBroadcasterCategory("no such category"));
    }

    @Test
    void feedCreatorStoresTheFeedWithItsSettingsAndRouteId() throws Exception {
        DefaultCamelContext context = new DefaultCamelContext();
        context.start();
        FolderCreator creator = new FolderCreator();
        String folder = "/import/" + UUID.randomUUID();
        Exchange exchange = request(context, folder);
        // Builds and stores the feed, then calls updateRoute.
        creator.process(exchange);

        Integer id = creator.routed.getFeedId();
        // The new feed's id is put on the out message.
        assertEquals(id, exchange.getOut().getHeader("mc_doc_feed_id"));
        Feed stored = dataManager.getFeed(id);
        assertEquals(folder, stored.getQuery());
        assertEquals("file", stored.get(FeedSettingsEnum.CAMEL_COMPONENT));
        assertEquals("mock:out", stored.get(FeedSettingsEnum.CAMEL_OUTPUT_ENDPOINT));
        // Worked: the route id is "feed-" followed by the feed id, e.g. feed 42 gets "feed-42".
        assertEquals("feed-" + id, stored.get(FeedSettingsEnum.CAMEL_ROUTE_ID));
        assertEquals(Integer.valueOf(7), stored.getUserId());
        BroadcasterCategory bc = dataManager.getBroadcasterCategory("Folder");
        FeedCategory fc = dataManager.getFeedCategory("Folder");
        assertTrue(dataManager.getFeedsByBroadcasterCategoryAndFeedCategory(bc.getCategoryId(), fc.getCategoryId())
                .stream().anyMatch(f -> f.getFeedId().equals(id)));
        assertTrue(dataManager.getFeedsByBroadcasterCategory(bc.getCategoryId()).stream()
                .anyMatch(f -> f.getFeedId().equals(id)));

        // an edit: a setting changes in place, a new query becomes the current one
        stored.set(FeedSettingsEnum.CAMEL_OPTIONS, "delay=500");
        // One merge changes CAMEL_OPTIONS and adds a second query. The second merge changes the
        // same option again, and one value must remain.
        FeedQuery moved = new FeedQuery();
        moved.setQuery(folder + "-moved");
        stored.addQuery(moved);
        assertTrue(dataManager.merge(stored));
        stored.set(FeedSettingsEnum.CAMEL_OPTIONS, "delay=900");
        assertTrue(dataManager.merge(stored));
        Feed edited = dataManager.getFeed(id);
        assertEquals("delay=900", edited.get(FeedSettingsEnum.CAMEL_OPTIONS));
        assertEquals(folder + "-moved", edited.getQuery());
        // The old query is kept next to the new one; the query added last is the current one.
        assertEquals(2, edited.getQueries().size());
        // An absent setting reads as an empty string, while containsKey still reports it as
        // absent.
        assertEquals("", edited.get(FeedSettingsEnum.MAPPING_ENABLED));
        assertFalse(edited.containsKey(FeedSettingsEnum.MAPPING_ENABLED));

        // an edit request (the feed id given) is no creation, while the feed is built and after
        FolderCreator editor = new FolderCreator();
        Exchange edit = request(context, folder + "-edited");
        edit.getIn().setHeader("mc_doc_feed_id", id);
        editor.process(edit);
        // With a feed id the request is no creation, neither during buildFeed nor after process().
        assertFalse(editor.createModeWhileBuilding || editor.getCreateMode());
        assertEquals(folder + "-edited", dataManager.getFeed(id).getQuery());
        // The first request, without an id, was in create mode while its feed was built.
        assertTrue(creator.createModeWhileBuilding);
        // a second request for the same source does not store a second feed
        FolderCreator again = new FolderCreator();
        Exchange second = request(context, folder + "-edited");
        again.process(second);
        // The same folder as the edited feed, without an id: updateRoute is never called, so no
        // second feed is stored.
        assertNull(again.routed);
        // The answer points at the feed that already exists.
        assertEquals(id, second.getOut().getHeader("mc_doc_feed_id"));
        // an edit that the creator builds as a new feed goes onto the stored feed, which keeps its owner
        FolderCreator newFeedEditor = new FolderCreator();
        newFeedEditor.editBuiltAsNewFeed = true;
        Exchange rebuilt = request(context, folder + "-rebuilt");
        rebuilt.getIn().setHeader("mc_doc_feed_id", id);
        // No user header this time; the stored owner 7 must survive the rebuilt feed.
        rebuilt.getIn().removeHeader("mc_tech_user_id");
        newFeedEditor.process(rebuilt);
        // The new Feed built for the edit is stored under the existing id.
        assertEquals(id, newFeedEditor.routed.getFeedId());
        assertEquals(folder + "-rebuilt", dataManager.getFeed(id).getQuery());
        assertEquals(1, dataManager.getFeed(id).getQueries().size()); // the old queries are no longer read
        assertEquals(Integer.valueOf(7), dataManager.getFeed(id).getUserId());

        context.stop();
    }

    @Test
    void otaSatFeedIsFoundByItsChannelQuery() {
        Feed feed = new Feed();
        feed.setModule(dataManager.getModuleByEnum(MediacentricModule.OTASAT));
        feed.setLanguage(new Language("und"));
        FeedQuery query = new FeedQuery();
        // Worked: Math.random() is below 1, so the added part runs from 0 to 99998 and the channel
        // from 900000 to 999998.
        String channel = String.valueOf(900000 + (int) (Math.random() * 99999));
        query.setQuery(channel);
        feed.addQuery(query);
        Feed stored = (Feed) dataManager.mergeAndReturn(feed);
        CREATED.add(stored.getFeedId());
        // The feed is found by its query read as a channel number, and its language comes with it.
        assertEquals(stored.getFeedId(), dataManager.getOTASatFeed(Integer.valueOf(channel)).getFeedId());
        assertEquals("und", dataManager.getOTASatFeed(Integer.valueOf(channel)).getLanguage().getAlpha2bCode());
        // A channel with no feed gives null.
        assertNull(dataManager.getOTASatFeed(-1));
    }
}
