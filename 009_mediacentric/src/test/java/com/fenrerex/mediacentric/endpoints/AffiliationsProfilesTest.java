/*
 * Drives the affiliation and profile endpoints over HTTP through the statically imported SnaHost
 * helpers (ok, get, call, names). Each test builds its own data with distinct feed numbers and
 * account or profile names, so no test reads another's data. Affiliations are created per feed,
 * then read, searched, linked as neighbours, exported and cleaned. Profiles are created, updated
 * and linked to affiliations, documents, each other and history events, then renamed by category
 * or metadata key and placed in folders. Each step checks a reply or a later read, so the calls
 * inside a test must keep their order.
 */
package com.fenrerex.mediacentric.endpoints;

import static com.fenrerex.mediacentric.endpoints.SnaHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The affiliation and profile jobs of the extensions, over HTTP. */
class AffiliationsProfilesTest {

    /**
     * Starts from broadcaster "news" and the given account, copied into a HashMap because Map.of
     * is immutable and the extras are added to it. The extras are read as alternating key and
     * value, so an odd count fails on the last key. The reply body is returned as text, and the
     * first test expects it to be the new id, news_ann for account Ann.
     */
    private static String createAffiliation(int feedId, String account, Object... extra) {
        Map<String, Object> affiliation = new java.util.HashMap<>(Map.of("broadcaster", "news", "user_account", account));
        for (int i = 0; i < extra.length; i += 2)
            affiliation.put((String) extra[i], extra[i + 1]);
        return ok("POST", "affiliations/create/" + feedId, affiliation).body();
    }

    /**
     * Keeps only the user_account of each entry under the given key, in the server's order, so
     * assertions compare account names alone.
     */
    private static List<Object> accounts(SnaHost.Reply reply, String key) {
        return reply.list(key).stream().map(a -> a.get("user_account")).collect(java.util.stream.Collectors.toList());
    }

    /**
     * Two affiliations go on feed 31. Ann's created_at is sent as epoch milliseconds and her
     * updated_at as a date string with an offset. Both come back in the same plain date format,
     * and the raw milliseconds are kept under MC_tech_created_at.
     */
    @Test
    void storesFindsAndLinksAffiliations() {
        assertEquals("news_ann", createAffiliation(31, "Ann", "user_name", "Ann Smith",
            "created_at", Map.of("$date", 1500000000000L), "updated_at", Map.of("$date", "2017-06-12T09:53:05.000+0000")));
        createAffiliation(31, "Ben", "user_name", "Ben Jones");
        Map<String, Object> ann = get("affiliations/get/news_ann").json();
        assertEquals("2017-07-14 02:40:00", ann.get("created_at"));
        assertEquals(1500000000000L, ann.get("MC_tech_created_at"));
        assertEquals("2017-06-12 09:53:05", ann.get("updated_at"));
        // Ann is reached by id, by broadcaster and account written in another case, and Ben by
        // user_name with its space encoded as %20.
        assertEquals("news_ann", get("affiliations/get/news/ANN").json().get("affiliation_id"));
        assertEquals("news_ben", get("affiliations/get/news/user_name/Ben%20Jones").json().get("affiliation_id"));
        // An unknown id answers 404 rather than an empty object.
        assertEquals(404, call("GET", "affiliations/get/news_nobody", null).status());
        assertEquals(2, get("affiliations/count/31").json().get("count"));
        // "smith" finds Ann through her user_name "Ann Smith", so the search ignores case and
        // matches part of the name.
        assertEquals(List.of("Ann"), accounts(get("affiliations/search/smith"), "affiliations"));
        createAffiliation(32, "Cy", "user_name", "Cy 100%");
        // The percent sign is sent as %25, so the server searches for the literal "100%", which
        // only Cy's name holds.
        assertEquals(List.of("Cy"), accounts(get("affiliations/search/100%25"), "affiliations"));

        // One addneighbors call with the number 1 makes Ben Ann's follows neighbour under 1, and
        // Ann becomes Ben's under 2, as the next two reads check.
        ok("PUT", "affiliations/addneighbors/news_ann/follows/1", Map.of("neighbors", List.of("news_ben")));
        assertEquals(List.of("Ben"), accounts(get("affiliations/getneighbors/news_ann/follows/1"), "follows"));
        assertEquals(List.of("Ann"), accounts(get("affiliations/getneighbors/news_ben/follows/2"), "follows"));
        // one missing neighbour fails the call, whatever its place in the list
        assertEquals(404, call("PUT", "affiliations/addneighbors/news_ann/knows/1",
            Map.of("neighbors", List.of("news_nobody", "news_ben"))).status());
        // The account is given here as a user_name path and the neighbour as a user_name in the
        // list. Ben's knows link to Ann is then read back from news_ben under 2.
        ok("PUT", "affiliations/addneighbors/user_name/Ben%20Jones/knows/2", Map.of("neighbors", List.of("Ann Smith")));
        assertEquals(List.of("Ann"), accounts(get("affiliations/getneighbors/news_ben/knows/2"), "knows"));
    }

    /**
     * Dan is in both feed 41 and feed 42, and Lonely is created under -1. None of them has a
     * relationship yet, so all three count as isolated.
     */
    @Test
    void exportsAndCleansAffiliations() throws Exception {
        createAffiliation(41, "Cid");
        createAffiliation(41, "Dan");
        createAffiliation(42, "Dan");
        createAffiliation(-1, "Lonely");
        // isolated: no relationship; only those without a feed are cleaned
        assertTrue(accounts(get("affiliations/getisolated"), "affiliations").containsAll(List.of("Cid", "Dan", "Lonely")));
        // cleanisolated removes Lonely, the one without a feed, and the 404 below shows the node
        // is gone.
        assertEquals(List.of("Lonely"), accounts(ok("DELETE", "affiliations/cleanisolated", null), "cleaned_affiliations"));
        assertEquals(404, call("GET", "affiliations/get/news_lonely", null).status());

        // The export reply ends with the written file's path after its last space. The file is
        // read to check that it holds news_cid.
        String written = ok("POST", "export/affiliations/41", Map.of()).body();
        Path file = Path.of(written.substring(written.lastIndexOf(' ') + 1));
        assertTrue(Files.readString(file).contains("news_cid"));

        // Dan still has feed 42, Cid had only feed 41
        assertEquals(List.of("Cid"), accounts(ok("DELETE", "affiliations/clean/41", null), "cleaned_affiliations"));
        // Cleaning feed 41 takes its count to 0, while feed 42 still counts Dan.
        assertEquals(0, get("affiliations/count/41").json().get("count"));
        assertEquals(1, get("affiliations/count/42").json().get("count"));
        // Cleaning by an explicit id list removes Dan even though feed 42 still held him.
        assertEquals(List.of("Dan"), accounts(ok("DELETE", "affiliations/clean", Map.of("affiliations", List.of("news_dan"))),
            "cleaned_affiliations"));
        assertEquals(404, call("GET", "affiliations/get/news_dan", null).status());
    }

    /**
     * Eve and Fay are created under 5 and Gil under 6. Fay's MC_CustomField_color is used later to
     * test renaming a metadata key.
     */
    @Test
    void managesProfilesWithTheirAffiliationsDocumentsAndLinks() {
        ok("POST", "profiles/create/5", Map.of("name", "Eve", "category", "person", "email", "eve@example.org"));
        ok("POST", "profiles/create/5", Map.of("name", "Fay", "category", "person", "MC_CustomField_color", "red"));
        ok("POST", "profiles/create/6", Map.of("name", "Gil", "category", "group"));
        assertEquals("eve@example.org", get("profiles/get/Eve").json().get("email"));
        assertEquals(2, get("profiles/getlist/5").list("profiles").size());
        // The update sends the name again along with the new category and a description. The
        // category is read back from profiles/get.
        ok("PUT", "profiles/update/Eve/5", Map.of("name", "Eve", "category", "leader", "description", "runs the show"));
        assertEquals("leader", get("profiles/get/Eve").json().get("category"));
        // the new category changes the profile's own label only: documents are still added, to any profile
        ok("POST", "profiles/adddocument/Fay", Map.of("type", "MC_Image", "doc_id", "img0"));
        ok("POST", "profiles/adddocument/Eve", Map.of("type", "MC_Image", "doc_id", "img2"));
        // "show" appears only in Eve's description, so the search also looks at descriptions.
        assertEquals(List.of("Eve"), names(get("profiles/search/show").list("profiles")));

        createAffiliation(51, "Eve");
        // news_eve is created just before, because linking needs an existing affiliation.
        // Detaching it empties Eve's list rather than removing the key.
        ok("PUT", "profiles/linkaffiliations/Eve", Map.of("affiliations", List.of("news_eve")));
        assertEquals(List.of("Eve"), accounts(get("profiles/getaffiliationsof/Eve"), "affiliations"));
        ok("DELETE", "profiles/detach/Eve/news_eve", null);
        assertTrue(get("profiles/getaffiliationsof/Eve").list("affiliations").isEmpty());

        ok("POST", "profiles/adddocument/Eve", Map.of("type", "MC_Image", "doc_id", "img1"));
        // The documents are compared as a set of doc_id, since the reply's order is not asserted.
        assertEquals(Set.of("img1", "img2"), get("profiles/getdocumentsof/Eve/MC_Image").list("documents").stream()
            .map(d -> d.get("doc_id")).collect(java.util.stream.Collectors.toSet()));
        // Both images are deleted by type and id only, with no profile named, and Eve's MC_Image
        // list is then empty.
        ok("DELETE", "profiles/deletedoc/MC_Image/img1", null);
        ok("DELETE", "profiles/deletedoc/MC_Image/img2", null);
        assertTrue(get("profiles/getdocumentsof/Eve/MC_Image").list("documents").isEmpty());
        // linkdocument stores the relation name, which comes back as "relation" on the document
        // entry. detachdoc removes the link by profile, relation and doc_id.
        ok("PUT", "profiles/linkdocument/Eve/cites", Map.of("type", "MC_Document", "doc_id", "doc1"));
        assertEquals("cites", get("profiles/getdocumentsof/Eve/MC_Document").list("documents").get(0).get("relation"));
        ok("DELETE", "profiles/detachdoc/Eve/cites/doc1", null);

        // connect gives Eve an outgoing knows neighbour Fay and Fay an incoming one Eve. After
        // splitup the knows key is absent from Eve's reply, not an empty list.
        ok("POST", "profiles/connect/Eve/knows/Fay", Map.of("since", 2010));
        assertEquals(List.of("Fay"), names((List<Map<String, Object>>) get("profiles/getoutneighbors/Eve").json().get("knows")));
        assertEquals(List.of("Eve"), names((List<Map<String, Object>>) get("profiles/getinneighbors/Fay").json().get("knows")));
        ok("DELETE", "profiles/splitup/Eve/knows/Fay", null);
        assertNull(get("profiles/getoutneighbors/Eve").json().get("knows"));

        // History is keyed by the server-made MC_tech_profile_id, so it is read from the profile
        // first.
        String eveId = (String) get("profiles/get/Eve").json().get("MC_tech_profile_id");
        ok("POST", "profiles/createhistory", Map.of("MC_tech_profile_id", eveId, "eventId", "e1", "eventDate", 1500000000000L));
        assertEquals("e1", get("profiles/gethistory/" + eveId).list("profile_history").get(0).get("eventId"));

        // modifyelt renames the category value leader, set on Eve above, to chief.
        ok("PUT", "profiles/modifyelt/categories/leader/chief", null);
        assertEquals("chief", get("profiles/get/Eve").json().get("category"));
        // The metadata rename is given as color to colour, and Fay's value moves to
        // MC_CustomField_colour, so the server adds the prefix itself.
        ok("PUT", "profiles/modifyelt/metadata/color/colour", null);
        assertEquals("red", get("profiles/get/Fay").json().get("MC_CustomField_colour"));
        ok("DELETE", "profiles/resetelt/metadata/colour", null);
        assertFalse(get("profiles/get/Fay").json().containsKey("MC_CustomField_colour"));
        ok("DELETE", "profiles/delete/Eve", null);
        assertEquals(404, call("GET", "profiles/get/Eve", null).status());
        // After Eve's deletion, clean/5 removes Fay, the profile left under 5, and getlist/0 then
        // lists only Gil.
        assertEquals(List.of("Fay"), names(ok("DELETE", "profiles/clean/5", null).list("cleaned_profiles")));
        assertEquals(List.of("Gil"), names(get("profiles/getlist/0").list("profiles")));
        // names with a plus or a percent sign, encoded once in the path
        for (String name : List.of("v009 C++", "v009 50%")) {
            ok("POST", "profiles/create/8", Map.of("name", name, "category", "person"));
            // URLEncoder writes spaces as plus signs, which a path would not decode as spaces, so
            // they are replaced with %20. The literal plus stays as %2B and the percent as %25, so
            // one decoding gives back the exact name.
            String path = java.net.URLEncoder.encode(name, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
            assertEquals(name, get("profiles/get/" + path).json().get("name"));
            assertEquals(List.of(name), names(get("profiles/search/" + path).list("profiles")));
            ok("DELETE", "profiles/delete/" + path, null);
        }
        // Each name is deleted inside the loop, so the list is back to Gil alone.
        assertEquals(List.of("Gil"), names(get("profiles/getlist/0").list("profiles")));
    }

    @Test
    void organisesProfilesInFolders() {
        ok("POST", "profiles/create/7", Map.of("name", "Hal", "category", "person"));
        ok("POST", "profiles/createfolder/Top", Map.of());
        ok("POST", "profiles/createfolder/Other", Map.of());
        // getfolders with no id lists the top-level folders, and their ids are taken by name
        // through folderId.
        List<Map<String, Object>> roots = get("profiles/getfolders").list("folders");
        String top = folderId(roots, "Top");
        String other = folderId(roots, "Other");
        // parent_folder makes Sub a child of Top, so Sub is found under Top's id and getparent
        // names Top.
        ok("POST", "profiles/createfolder/Sub", Map.of("parent_folder", top));
        String sub = folderId(get("profiles/getfolders/" + top).list("folders"), "Sub");
        assertEquals("Top", get("profiles/getparent/" + sub).json().get("name"));

        ok("PUT", "profiles/putinfolder/Hal/" + sub, null);
        assertEquals("Sub", get("profiles/getfolder/Hal").json().get("name"));
        assertEquals(List.of("Hal"), names(get("profiles/getprofilesin/" + sub).list("profiles")));
        // After removefolderof, Hal has no folder and getfolder answers 404.
        ok("DELETE", "profiles/removefolderof/Hal", null);
        assertEquals(404, call("GET", "profiles/getfolder/Hal", null).status());

        ok("PUT", "profiles/renamefolder/" + sub + "/Inner", null);
        // Sub is renamed to Inner and moved under Other. Top is then left empty, and getfolders on
        // an empty folder answers 404 rather than an empty list.
        ok("POST", "profiles/movefolder/" + sub, Map.of("parent_folder", other));
        assertEquals("Inner", get("profiles/getfolders/" + other).list("folders").get(0).get("name"));
        assertEquals(404, call("GET", "profiles/getfolders/" + top, null).status());

        // deleting a folder deletes its sub-folders and the profiles in them
        ok("PUT", "profiles/putinfolder/Hal/" + sub, null);
        // Hal is put back in Inner first, so deleting Other also deletes Inner and Hal, and only
        // Top is left at the top level.
        ok("DELETE", "profiles/deletefolder/" + other, null);
        assertEquals(404, call("GET", "profiles/get/Hal", null).status());
        assertEquals(List.of("Top"), get("profiles/getfolders").list("folders").stream().map(f -> f.get("name")).toList());
    }

    /**
     * Takes the first folder with that name. If none matches, orElseThrow throws
     * NoSuchElementException, which fails the calling test.
     */
    private static String folderId(List<Map<String, Object>> folders, String name) {
        return (String) folders.stream().filter(f -> name.equals(f.get("name"))).findFirst().orElseThrow().get("MC_tech_folder_id");
    }
}
