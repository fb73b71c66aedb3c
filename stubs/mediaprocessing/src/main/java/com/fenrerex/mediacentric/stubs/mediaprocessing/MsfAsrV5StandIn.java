/*
 * Stand-in for the MSF (MediaSpeech) speech-recognition service, REST interface version 5, and its
 * FTP upload server, as 005's MsfRemoteAsr calls them: a plain-text protocol on one URL selected
 * by "?function=" (login, trans, status, result, waitandgetresult, delete) with the form
 * parameters of MsfRemoteAsr, a session cookie set by login, and "status=N" / "message=..." lines
 * (status 0 = success, 1002 = no valid session). The client first uploads the audio by FTP to
 * media/<name> with the same credentials (an Apache FtpServer served here on the FTP port; the
 * client takes the REST URL's host and the standard FTP port 21); "trans" then names that file and
 * the transcription (see AsrJobs) is computed from it. Job lines of "status" read
 * "<jobid> <file> <W|C|E> <language> Transcription" (C done, E failed, W waiting).
 * Start: MediaProcessingStandIns (ports asr.v5.port, asr.ftp.port; credentials asr.username,
 * asr.password).
 */
package com.fenrerex.mediacentric.stubs.mediaprocessing;


import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

public final class MsfAsrV5StandIn extends HttpStandIn {

    static final String COOKIE = "MSFSESSION";

    private final String username;
    private final String password;
    private final Path ftpHome;
    private final AsrJobs jobs = new AsrJobs();
    /** Session id -> user. */
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final FtpServer ftp;

    private MsfAsrV5StandIn(int port, int ftpPort, String username, String password) throws IOException, FtpException {
        this.username = username;
        this.password = password;
        this.ftpHome = Files.createTempDirectory("msf-ftp");
        Files.createDirectories(ftpHome.resolve("media"));
        this.ftp = ftpServer(ftpPort);
        serve(port);
    }

    /** Starts the REST service on port (0: a free one) and the FTP server on ftpPort. */
    public static MsfAsrV5StandIn start(int port, int ftpPort, String username, String password) throws IOException, FtpException {
        return new MsfAsrV5StandIn(port, ftpPort, username, password);
    }

    /** Where uploaded files land (media/ below it). */
    public Path getFtpHome() {
        return ftpHome;
    }

    @Override
    public void stop() {
        super.stop();
        ftp.stop();
    }

    private FtpServer ftpServer(int ftpPort) throws FtpException {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        listener.setPort(ftpPort);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName(username);
        user.setPassword(password);
        user.setHomeDirectory(ftpHome.toString());
        user.setAuthorities(List.of(new WritePermission()));
        factory.getUserManager().save(user);
        FtpServer created = factory.createServer();
        created.start();
        return created;
    }

    @Override
    Http.Answer handle(Http.Request request) throws IOException {
        String function = request.param("function");
        if ("login".equals(function)) {
            if (!username.equals(request.param("username")) || !password.equals(request.param("password"))) {
                return reply(1001, "Bad username or password");
            }
            String session = UUID.randomUUID().toString();
            sessions.put(session, username);
            Http.Answer answer = reply(0, "Logged in");
            answer.headers.put("Set-Cookie", COOKIE + "=" + session + "; Path=/");
            return answer;
        }
        String user = sessions.get(request.cookies.getOrDefault(COOKIE, ""));
        if (user == null) {
            return reply(1002, "Session expired or missing, please log in");
        }
        switch (function) {
            case "trans":
                return transcribe(request, user);
            case "status":
                StringBuilder lines = new StringBuilder("status=0\n");
                for (AsrJobs.Job job : jobs.of(user)) {
                    String state = !job.ended() ? "W" : job.failed() ? "E" : "C";
                    lines.append(job.id).append(' ').append(job.fileName.replace(' ', '_')).append(' ').append(state)
                            .append(' ').append(languages.getOrDefault(job.id, "unk")).append(" Transcription\n");
                }
                return Http.Answer.text(200, lines.toString());
            case "result":
            case "waitandgetresult":
                return result(request.param("jobid"), user, "waitandgetresult".equals(function));
            case "delete":
                AsrJobs.Job job = jobs.get(request.param("jobid"));
                if (job == null || !job.owner.equals(user)) {
                    return reply(1005, "Unknown job " + request.param("jobid"));
                }
                jobs.remove(String.valueOf(job.id));
                Files.deleteIfExists(job.file.toPath());
                return reply(0, "Job " + job.id + " deleted");
            default:
                return reply(110, "Could not find service");
        }
    }

    private final Map<Integer, String> languages = new ConcurrentHashMap<>();

    private Http.Answer transcribe(Http.Request request, String user) {
        String name = request.param("filename");
        if (name.isEmpty() || name.contains("/") || name.contains("..")) {
            return reply(1003, "Missing or bad filename");
        }
        File audio = ftpHome.resolve("media").resolve(name).toFile();
        if (!audio.isFile()) {
            return reply(1004, "File " + name + " not found in media/");
        }
        String lang = request.param("language");
        AsrJobs.Job job = jobs.submit(audio, lang.replaceFirst("-.*$", ""), user);
        languages.put(job.id, lang.isEmpty() ? "unk" : lang);
        return Http.Answer.text(200, "status=0\njobid=" + job.id + "\n");
    }

    private Http.Answer result(String id, String user, boolean wait) {
        AsrJobs.Job job = jobs.get(id);
        if (job == null || !job.owner.equals(user)) {
            return reply(1005, "Unknown job " + id);
        }
        if (!wait && !job.ended()) {
            return reply(1006, "Job " + id + " is not finished");
        }
        try {
            return Http.Answer.text(200, "status=0\n" + job.await());
        } catch (IOException e) {
            return reply(1007, "Transcription of job " + id + " failed: " + e.getMessage());
        }
    }

    private static Http.Answer reply(int status, String message) {
        return Http.Answer.text(200, "status=" + status + "\nmessage=" + message + "\n");
    }
}
