package com.fenrerex.mediacentric.coredb.hornet;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.coredb.http.JsonRestClient;

/**
 * Client of the Hornet web crawler's project API, at the URL of the setting hornet.url: a project
 * crawls from its entry points down to a depth, within a whitelist (feed ids allowed to receive
 * its pages) and optionally within the entry point's domain.
 * <ul>
 * <li>POST /projects {name, whitelist, depth, same_domain, enabled} answers {"id": project id}</li>
 * <li>PUT /projects/{id} with the same fields</li>
 * <li>POST /projects/{id}/entrypoints {"url": ...}</li>
 * <li>POST /projects/{id}/activate {"enabled": ...} starts (or stops) a crawl</li>
 * </ul>
 */
public final class HornetController {

    private static final Logger LOGGER = LoggerFactory.getLogger(HornetController.class);

    private static HornetController instance;

    private final JsonRestClient client;

    private HornetController(String url) {
        client = new JsonRestClient(url, Map.of());
    }

    public static synchronized HornetController getInstance() {
        if (instance == null) {
            instance = new HornetController(
                    ApplicationProperties.getInstance().getProperty("hornet.url", "http://localhost:8098/hornet"));
        }
        return instance;
    }

    private static String project(String name, String whiteList, Integer depth, boolean sameDomain, boolean enable) {
        return new JSONObject().put("name", name).put("whitelist", whiteList == null ? "" : whiteList)
                .put("depth", depth).put("same_domain", sameDomain).put("enabled", enable).toString();
    }

    private static RestResponse check(RestResponse response, String what) throws MediaCentricException {
        if (response.getStatus() / 100 != 2) {
            throw new MediaCentricException("Hornet: " + what + " failed (" + response.getStatus() + "): "
                    + response.getEntity());
        }
        return response;
    }

    /** Creates a project; its id, or -1 when the crawler refused it or cannot be reached. */
    public Integer createProject(String name, String whiteList, Integer depth, boolean sameDomain, boolean enable) {
        try {
            RestResponse response = check(client.send("POST", "/projects",
                    project(name, whiteList, depth, sameDomain, enable)), "project creation");
            return new JSONObject(response.getEntity()).getInt("id");
        } catch (MediaCentricException | JSONException ex) {
            LOGGER.error("Hornet project {} not created: {}", name, ex.getMessage());
            return -1;
        }
    }

    public void updateProject(Integer projectId, String name, String whiteList, Integer depth, boolean sameDomain,
            boolean enable) throws MediaCentricException {
        check(client.send("PUT", "/projects/" + projectId, project(name, whiteList, depth, sameDomain, enable)),
                "update of project " + projectId);
    }

    /** Adds a start URL to the project. */
    public void createEntryPoint(Integer projectId, String url) throws MediaCentricException {
        check(client.send("POST", "/projects/" + projectId + "/entrypoints", new JSONObject().put("url", url).toString()),
                "entry point of project " + projectId);
    }

    /** Starts a crawl of the project (or stops it). */
    public void activateProject(Integer projectId, boolean enable) throws MediaCentricException {
        check(client.send("POST", "/projects/" + projectId + "/activate",
                new JSONObject().put("enabled", enable).toString()), "activation of project " + projectId);
    }
}
