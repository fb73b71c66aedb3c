/*
 * Stand-in for the MSF (MediaSpeech) speech-recognition service, REST interface version 6, as
 * 005's MsfRemoteAsrV6 calls it (routes under the service URL, JSON replies, a token in the
 * "token" query parameter):
 *   POST /auth, form username/password -> {"token": ...} (401 on other credentials)
 *   POST /jobs?type&language&quality..., multipart part "file" = the audio -> {"jobid": "N"}
 *   GET  /jobs -> [{"jobid": "N", "status": "queued|done|failed"}, ...] (the token owner's jobs)
 *   GET  /jobs/N/result?format=xml[&wait=true] -> the result XML (409 while running unless wait)
 *   POST /jobs/N/delete
 * An unknown token is refused with 401. The transcription is computed from the posted audio (see
 * AsrJobs). Start: MediaProcessingStandIns (port asr.v6.port; credentials asr.username,
 * asr.password).
 */
package com.fenrerex.mediacentric.stubs.mediaprocessing;


import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MsfAsrV6StandIn extends HttpStandIn {

    private static final Pattern JOB_ROUTE = Pattern.compile(".*/jobs/([^/]+)/(result|delete)$");

    private final String username;
    private final String password;
    private final Path uploads;
    private final AsrJobs jobs = new AsrJobs();
    /** Token -> user. */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    private MsfAsrV6StandIn(int port, String username, String password) throws IOException {
        this.username = username;
        this.password = password;
        this.uploads = Files.createTempDirectory("msf-v6");
        serve(port);
    }

    public static MsfAsrV6StandIn start(int port, String username, String password) throws IOException {
        return new MsfAsrV6StandIn(port, username, password);
    }


    @Override
    Http.Answer handle(Http.Request request) throws IOException {
        String path = request.path().replaceFirst("/+$", "");
        boolean post = "POST".equals(request.exchange.getRequestMethod());
        if (path.endsWith("/auth") && post) {
            if (!username.equals(request.param("username")) || !password.equals(request.param("password"))) {
                return Http.Answer.json(401, "{\"error\":\"bad credentials\"}");
            }
            String token = UUID.randomUUID().toString();
            tokens.put(token, username);
            return Http.Answer.json(200, "{\"token\":\"" + token + "\"}");
        }
        String user = tokens.get(request.param("token"));
        if (user == null) {
            return Http.Answer.json(401, "{\"error\":\"missing or unknown token\"}");
        }
        if (path.endsWith("/jobs")) {
            return post ? submit(request, user) : list(user);
        }
        Matcher m = JOB_ROUTE.matcher(path);
        AsrJobs.Job job = m.matches() ? jobs.get(m.group(1)) : null;
        if (!m.matches()) {
            return Http.Answer.json(404, "{\"error\":\"no such route\"}");
        }
        if (job == null || !job.owner.equals(user)) {
            return Http.Answer.json(404, "{\"error\":\"unknown job " + m.group(1).replace("\"", "") + "\"}");
        }
        if ("delete".equals(m.group(2))) {
            jobs.remove(m.group(1));
            Files.deleteIfExists(job.file.toPath());
            return Http.Answer.json(200, "{\"jobid\":\"" + job.id + "\",\"deleted\":true}");
        }
        if (!job.ended() && !"true".equals(request.param("wait"))) {
            return Http.Answer.json(409, "{\"error\":\"job " + job.id + " is not finished\"}");
        }
        try {
            return new Http.Answer(200, "application/xml; charset=utf-8", job.await().getBytes("UTF-8"));
        } catch (IOException e) {
            return Http.Answer.json(500, "{\"error\":" + Http.jsonString("transcription failed: " + e.getMessage()) + "}");
        }
    }

    private Http.Answer submit(Http.Request request, String user) throws IOException {
        if (request.file == null) {
            return Http.Answer.json(400, "{\"error\":\"no audio file posted\"}");
        }
        Path audio = Files.createTempFile(uploads, "audio", "-" + request.fileName.replaceAll("[^\\w.-]", "_"));
        Files.write(audio, request.file);
        AsrJobs.Job job = jobs.submit(audio.toFile(), request.param("language").replaceFirst("-.*$", ""), user);
        return Http.Answer.json(200, "{\"jobid\":\"" + job.id + "\"}");
    }

    private Http.Answer list(String user) {
        StringBuilder json = new StringBuilder("[");
        for (AsrJobs.Job job : jobs.of(user)) {
            String status = !job.ended() ? "queued" : job.failed() ? "failed" : "done";
            json.append(json.length() > 1 ? "," : "").append("{\"jobid\":\"").append(job.id).append("\",\"status\":\"")
                    .append(status).append("\"}");
        }
        return Http.Answer.json(200, json.append(']').toString());
    }
}
