package com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys;

import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestEngine;
import com.fenrerex.mediacentric.commons.rest.utils.RestRequest;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.IAsr;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * MSF implementation of IAsr over the version 6 REST interface (selected by asr.version=v6). Each
 * call carries a token, obtained from the credentials by generateAuthToken, where version 5 relies
 * on session cookies; the audio file is posted with the transcription request, so there is no FTP
 * upload. Routes under urlServer, every reply in JSON but the result XML:
 * <ul>
 * <li>POST /auth, form username and password: {"token": "..."}</li>
 * <li>POST /jobs?type=&amp;language=&amp;quality=[&amp;options], body the audio file: {"jobid": "..."}</li>
 * <li>GET /jobs: [{"jobid": "...", "status": "queued|running|done|failed"}, ...]</li>
 * <li>GET /jobs/{jobid}/result?format=xml[&amp;wait=true]: the result XML (wait blocks until the
 * job has ended)</li>
 * <li>POST /jobs/{jobid}/delete</li>
 * </ul>
 * A refused token (HTTP 401) is renewed once and the call made again. On failure msgStatus gets
 * level "error" and, as status, the HTTP code or "-1" when there was no reply.
 */
public class MsfRemoteAsrV6 implements IAsr {

    private static final Logger LOGGER = LoggerFactory.getLogger(MsfRemoteAsrV6.class);

    private static final int UNAUTHORIZED = 401;

    /**
     * Job states after which the job runs no more.
     */
    private static final List<String> ENDED_STATES = Arrays.asList("done", "failed");

    private final ObjectMapper mapper = new ObjectMapper();

    private final String urlServer;

    private final String username;

    private final String password;

    /**
     * Sent as the "quality" parameter unless the options give their own.
     */
    private final String quality;

    private volatile String token;

    /**
     * As for version 5, a non-empty "asr.host" system setting replaces the urlServer argument.
     */
    public MsfRemoteAsrV6(DataManager manager, String urlServer, String username, String password, String quality) {
        final String asrHost = manager.getSystemSetting("asr.host");
        this.urlServer = (asrHost.isEmpty() ? urlServer : asrHost).replaceFirst("/+$", "");
        this.username = username;
        this.password = password;
        this.quality = quality;
        LOGGER.debug("MsfRemoteAsrV6 | urlServer = {} username = {} quality = {}", this.urlServer, username, quality);
    }

    /**
     * The type is upper-cased, "und" becomes "unk" and Arabic telephone speech ("cts") is
     * Lebanese, as for version 5. audioOpts "k=v&k2=v2" adds parameters. Returns "" on failure.
     */
    @Override
    public String transcript(String path, String audioType, String audioOpts, String langCode3, MsfMessageStatus msgStatus) {
        Map<String, Object> params = new HashMap<>();
        params.put("type", audioType.toUpperCase());
        params.put("language", "cts".equalsIgnoreCase(audioType) && "ara".equalsIgnoreCase(langCode3) ? "ara-lb"
                : ("und".equals(langCode3) ? "unk" : langCode3));
        params.put("quality", quality);
        if (audioOpts != null && !audioOpts.isEmpty()) {
            for (String opt : audioOpts.split("&")) {
                String[] tok = opt.split("=", 2);
                if (tok.length == 2) {
                    params.put(tok[0], tok[1]);
                }
            }
        }
        JsonNode reply = json(call(true, "/jobs", params, new File(path), msgStatus), msgStatus);
        String jobId = reply == null ? "" : reply.path("jobid").asText("");
        if (reply != null && jobId.isEmpty()) {
            fail(msgStatus, "-1", "No job id in the transcription reply for " + path);
        }
        return jobId;
    }

    @Override
    public boolean downloadResult(String jobId, File destination, MsfMessageStatus msgStatus) {
        return fetchResult(jobId, destination, false, msgStatus);
    }

    @Override
    public void cleanRemoteDir(String jobId, MsfMessageStatus msgStatus) {
        call(true, "/jobs/" + jobId + "/delete", new HashMap<>(), null, msgStatus);
    }

    @Override
    public boolean waitResultAndGetResult(String jobId, String outputPath, MsfMessageStatus msgStatus) {
        return fetchResult(jobId, new File(outputPath), true, msgStatus);
    }

    /**
     * Ids of the jobs done or failed; empty on failure, the cause in msgStatus.
     */
    @Override
    public List<String> getListJobIdEnded(MsfMessageStatus msgStatus) {
        List<String> ended = new ArrayList<>();
        JsonNode jobs = json(call(false, "/jobs", new HashMap<>(), null, msgStatus), msgStatus);
        if (jobs != null) {
            for (JsonNode job : jobs) {
                if (ENDED_STATES.contains(job.path("status").asText())) {
                    ended.add(job.path("jobid").asText());
                }
            }
        }
        return ended;
    }

    /**
     * Gets a new token from the credentials; false if the service refuses them or cannot be reached.
     */
    @Override
    public boolean generateAuthToken() {
        Map<String, Object> credentials = new HashMap<>();
        credentials.put("username", username);
        credentials.put("password", password);
        RestRequest request = new RestRequest(urlServer, "/auth");
        request.setParameters(credentials);
        request.setProxy(ProxyProvider.getInstance().getDefaultProxy());
        RestResponse response = RestEngine.getInstance().post(request);
        token = null;
        if (response != null && response.getStatus() == 200) {
            try {
                token = mapper.readTree(response.getEntity()).path("token").textValue();
            } catch (IOException ex) {
                LOGGER.error("generateAuthToken | unreadable reply : {}", ex.getMessage());
            }
        } else {
            LOGGER.error("generateAuthToken | login refused ({})", response == null ? "no reply" : response.getStatus());
        }
        return token != null;
    }

    @Override
    public String getEngine() {
        return "MSF - REST Interface v6";
    }

    private boolean fetchResult(String jobId, File destination, boolean wait, MsfMessageStatus msgStatus) {
        Map<String, Object> params = new HashMap<>();
        params.put("format", "xml");
        if (wait) {
            params.put("wait", "true");
        }
        String xml = call(false, "/jobs/" + jobId + "/result", params, null, msgStatus);
        if (xml == null) {
            return false;
        }
        try {
            FileUtils.writeStringToFile(destination, xml, StandardCharsets.UTF_8);
            return true;
        } catch (IOException ex) {
            fail(msgStatus, "-1", "Job " + jobId + " : cannot write the result to " + destination + " : " + ex.getMessage());
            return false;
        }
    }

    /**
     * Sends one request with the token, logging in first when no token is held. Returns the body
     * of a 200 reply, with status "0" in msgStatus, or null with the failure in msgStatus.
     */
    private String call(boolean post, String route, Map<String, Object> params, File file, MsfMessageStatus msgStatus) {
        if (token == null && !generateAuthToken()) {
            fail(msgStatus, String.valueOf(UNAUTHORIZED), "Login to the ASR service at " + urlServer + " failed");
            return null;
        }
        RestResponse response = send(post, route, params, file);
        if (response != null && response.getStatus() == UNAUTHORIZED && generateAuthToken()) {
            response = send(post, route, params, file);
        }
        if (response == null) {
            fail(msgStatus, "-1", "No reply from the ASR service for " + route);
            return null;
        }
        if (response.getStatus() != 200) {
            fail(msgStatus, String.valueOf(response.getStatus()), route + " failed : " + response.getEntity());
            return null;
        }
        msgStatus.setStatus("0");
        return response.getEntity();
    }

    private RestResponse send(boolean post, String route, Map<String, Object> params, File file) {
        Map<String, Object> query = new HashMap<>(params);
        query.put("token", token);
        RestRequest request = new RestRequest(urlServer, route);
        request.setQueryParameters(query);
        request.setProxy(ProxyProvider.getInstance().getDefaultProxy());
        if (file != null) {
            request.setInputFile(file, "audio/wav");
        }
        return post ? RestEngine.getInstance().post(request) : RestEngine.getInstance().get(request);
    }

    private JsonNode json(String reply, MsfMessageStatus msgStatus) {
        if (reply == null) {
            return null;
        }
        try {
            return mapper.readTree(reply);
        } catch (IOException ex) {
            fail(msgStatus, "-1", "Unreadable reply from the ASR service : " + ex.getMessage());
            return null;
        }
    }

    private static void fail(MsfMessageStatus msgStatus, String status, String message) {
        LOGGER.error(message);
        msgStatus.setLevel("error");
        msgStatus.setStatus(status);
        msgStatus.setMessage(message);
    }
}
