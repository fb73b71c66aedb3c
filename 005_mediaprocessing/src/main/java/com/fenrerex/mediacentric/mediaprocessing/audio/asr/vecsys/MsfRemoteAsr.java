/*
 * Sends audio files to a remote speech-to-text service over a line-based HTTP interface and
 * fetches the transcription results. A job usually runs in this order: transcript (optional FTP
 * upload, then login and a trans call that returns a job id), then getListJobIdEnded to poll for
 * ended jobs, then downloadResult or waitResultAndGetResult to write the XML lines to a file, and
 * finally cleanRemoteDir to delete the job on the server. Every HTTP call goes through
 * RestUtils.rPost with the default proxy and the static cookieStore, so the cookie set by
 * callLogin is what lets later calls through. Failures are not thrown to the caller; they are
 * written into the caller's MsfMessageStatus, and analyseIfMessageStatus turns each response's
 * "status=" and "message=" lines into that object.
 */
package com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys;

import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.ftp.FTPClientUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestUtils;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.IAsr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One instance holds connection settings, but the session cookie lives in the static cookieStore,
 * so every instance in the JVM shares one login session.
 */
public class MsfRemoteAsr implements IAsr {

    private static final Logger LOGGER = LoggerFactory.getLogger( MsfRemoteAsr.class );

    /**
     * Host used by uploadFileToProcess only when urlServer cannot be parsed as a URL.
     */
    private static final String DEFAULT_URL_FTP_SERVER = "cluster1.mediaspeech.com";

    /**
     * Read only in the constructor, to look up the "asr.host" system setting.
     */
    private final DataManager manager;

    // config params
    private String urlServer;
    /**
     * transcript sends its own audioType argument to the service, not this field.
     */
    private String audioType = "bn";


    /**
     * Used both as the login form field and as the FTP user for uploads.
     */
    private String username;
    /**
     * Used both for the login form and for the FTP upload, like username.
     */
    private String password;


    public String getUrlServer() {
        return urlServer;
    }

    public void setUrlServer( String urlServer ) {
        this.urlServer = urlServer;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername( String username ) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword( String password ) {
        this.password = password;
    }

    /**
     * Empty by default and not set by the constructor; callTranscription adds a "callback"
     * parameter only when this is non-empty.
     */
    private String urlCallback = "";

    public String getUrlCallback() {
        return urlCallback;
    }

    public void setUrlCallback( String urlCallback ) {
        this.urlCallback = urlCallback;
    }

    /**
     * When false, transcript skips the FTP step and expects the file to be on the server already
     * under its plain file name.
     */
    private boolean doUpload = true;

    public boolean isDoUpload() {
        return doUpload;
    }

    public void setDoUpload( boolean doUpload ) {
        this.doUpload = doUpload;
    }

    /**
     * Sent as the "quality" form field on each trans call. The constructor always overwrites this
     * default, and an audioOpts entry named "quality" can override it per call.
     */
    private String quality = "2";

    public String getQuality() {
        return quality;
    }

    public void setQuality( String quality ) {
        this.quality = quality;
    }

    public void setAudioType( String audioType ) {
        this.audioType = audioType;
    }

    public String getAudioType() {
        return audioType;
    }

    
    
   
    
    // Récupération des cookies
    public static BasicCookieStore cookieStore = new BasicCookieStore();


    /**
     * A non-empty "asr.host" system setting replaces the urlServer argument. The code calls
     * isEmpty on the setting, so the manager must return a non-null string, an empty one when no
     * override is wanted.
     */
    public MsfRemoteAsr( DataManager manager, String urlServer, String username, String password, boolean doUpload, String quality ) {
        this.manager = manager;

        this.urlServer = urlServer;
        this.username = username;
        this.password = password;
        this.doUpload = doUpload;
        this.quality = quality;

        // TODO create constant
        final String asrHost = this.manager.getSystemSetting( "asr.host" );

        // get asrHost in dbProperties
        if( !asrHost.isEmpty() ) {
            // override value
            this.urlServer = asrHost;
        }
        LOGGER.debug( "MsfRemoteAsr | urlServer = " + this.urlServer + " username = " + username
                + " doUpload = " + doUpload + "quality = " + quality
                + " urlCallback = " + urlCallback );
    }


    /**
     * Returns the job id, or "" when the upload, the login or the trans call produces none. If the
     * status left in msgStatus after the trans call is "1002", it logs in again and calls trans
     * once more, and the second job id replaces the first. Example: doUpload is true and the FTP
     * store fails, so no login is attempted and "" is returned, with msgStatus set to level
     * "error" and status "-1".
     */
    @Override
    public String transcript( String filePath, String audioType, String audioOpts, String langCode3, MsfMessageStatus msgStatus ) {
        // Starts true so that, when doUpload is false, the flow goes straight to login.
        boolean isUploaded = true;
        String jobId = "";

        // Only the file's name goes to the service; uploadFileToProcess stores the file under
        // "media/" with that same name, which is how the two sides match.
        final File fileToProcess = new File( filePath );

        if( doUpload ) {
            // on FTP server
            isUploaded = uploadFileToProcess( fileToProcess, msgStatus );
            LOGGER.debug( "transcript | isUploaded = " + isUploaded );
        }

        if( isUploaded ) {
            // call the MSF service
            // login auth
            boolean isOk = callLogin( msgStatus );

            if( isOk ) {
                // call transcipt
                jobId = callTranscription( fileToProcess.getName(), audioType, audioOpts, langCode3, msgStatus );

                // This reads the status parsed from the trans response; if that response had no
                // status line, the value is the one left by callLogin.
                if( "1002".equalsIgnoreCase( msgStatus.getStatus() ) ) {
                    // on se reconnecte et renvoie la requete
                    boolean isOk2 = callLogin( msgStatus );
                    if( isOk2 ) {
                        // appel ops transcription
                        jobId = callTranscription( fileToProcess.getName(), audioType, audioOpts, langCode3, msgStatus );
                    } else {
                        LOGGER.error( "transcript | login to MSF (2eme) [FAILED]" );
                    }
                }
            } else {
                LOGGER.error( "transcript | login to MSF [FAILED]" );
            }
        } else {
            LOGGER.error( "transcript | upload on FTP [FAILED]" );
        }
        return jobId;
    }


    /**
     * Logs in, then writes the result XML to outputFileXml through callResult. If that fails with
     * status "1002", it logs in again and calls result once more. The return value is the outcome
     * of the last attempt.
     */
    @Override
    public boolean downloadResult( final String jobId, File outputFileXml, MsfMessageStatus msgStatus ) {
        LOGGER.debug( "downloadResult | " + jobId );
        // login auth
        boolean isOk = callLogin( msgStatus );

        if( isOk ) {
            // call result
            isOk = callResult( jobId, outputFileXml, msgStatus );
            if( !isOk ) {
                if( "1002".equalsIgnoreCase( msgStatus.getStatus() ) ) {
                    // on se reconnecte et renvoie la requete
                    isOk = callLogin( msgStatus );
                    if( isOk ) {
                        // on rappelle la méthode result
                        isOk = callResult( jobId, outputFileXml, msgStatus );
                    } else {
                        LOGGER.error( "downloadResult | login to MSF (2eme) [FAILED]" );
                    }
                }
                LOGGER.error( "downloadResult | download result from MSF [FAILED]" );
            }
        } else {
            LOGGER.error( "downloadResult | login to MSF [FAILED]" );
        }

        return isOk;
    }


    /**
     * Performs no login, so it depends on a session cookie already in cookieStore from an earlier
     * callLogin. Lines starting with "<" go to outputPathFile and the rest are parsed for status
     * and message. Unlike callResult, it does not test for status "0" at the end, so only I/O
     * failures set the result to false. Example: the response lines "status=0" and "<result
     * jobid=...>" give a one-line file, status "0" and a true result.
     */
    @Override
    public boolean waitResultAndGetResult( final String jobId, final String outputPathFile, MsfMessageStatus msgStatus ) {
        boolean isOk = true;
        Map<String, Object> entities = new HashMap<>();
        entities.put( "jobid", jobId );
        entities.put( "format", "xml" );
        // The outer catch is for the IOException that response.close() can throw in the inner
        // finally.
        try {
            InputStream response = null;
            try {

                HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
                response = RestUtils.rPost( this.urlServer + "?function=waitandgetresult", null, entities, cookieStore, httpProxy );

                FileOutputStream fos = null;
                try {
                    LOGGER.debug( "waitResult | " + jobId + " | Ecriture du resultat dans le fichier " + outputPathFile );
                    File xmlResultFile = new File( outputPathFile );

                    // FileUtils.openOutputStream creates missing parent directories and truncates
                    // an existing file, so an earlier result for the same path is lost even if
                    // this call then fails.
                    fos = FileUtils.openOutputStream( xmlResultFile );

                    BufferedReader in = new BufferedReader( new InputStreamReader( response ) );

                    try {
                        String inputLine;
                        // chaque ligne du getResult commence par "<result jobid=..."
                        while( ( inputLine = in.readLine() ) != null ) {
                            if( inputLine.startsWith( "<" ) ) {
                                // c'est une ligne de résultat
                                LOGGER.trace( "waitResult | " + jobId + " | inpuLine = " + inputLine + " [OK]" );
                                IOUtils.write( inputLine, fos );
                            } else {
                                LOGGER.trace( "waitResult | " + jobId + " | inpuLine = " + inputLine + " [IGNORED]" );
                                // Non-XML lines may be "status=" or "message=" lines from the
                                // service.
                                analyseIfMessageStatus( inputLine, msgStatus, jobId );
                            }
                        }
                    } catch (IOException e) {
                        LOGGER.error( "waitResult | " + jobId + " | Impossible de lire la reponse recue : " + e.getMessage(), e );
                        msgStatus.setLevel( "error" );
                        msgStatus.setStatus( "-1" );
                        msgStatus.setMessage( "Impossible de lire la reponse recue du service waitandgetresult" + e.getMessage() );
                        isOk = false;
                    } finally {
                        IOUtils.closeQuietly( in );
                    }
                } finally {
                    IOUtils.closeQuietly( fos );
                }
            } catch (IOException ex) {
                LOGGER.error( "waitResult | " + jobId + " | Impossible de se connecter au serveur : " + ex.getMessage(), ex );
                isOk = false;
                msgStatus.setLevel( "error" );
                msgStatus.setStatus( "-1" );
                msgStatus.setMessage( "Impossible de se connecter au service waitandgetresult : " + ex.getMessage() );
            } finally {
                if (response != null) {
                    response.close();
                }
            }
            if( response == null ) {
                LOGGER.error( "waitResult | " + jobId + " | Echec de l'appel REST" );
                isOk = false;
                msgStatus.setLevel( "error" );
                msgStatus.setStatus( "-1" );
                msgStatus.setMessage( "Echec de l'appel au service waitandgetresult (reponse null)" );
            }
        } catch (IOException ex) {
            LOGGER.error( "waitResult | " + jobId + " | excepion : " + ex.getMessage(), ex );
            isOk = false;
            msgStatus.setLevel( "error" );
            msgStatus.setStatus( "-1" );
            msgStatus.setMessage( "Une erreur est survenue lors de l'appel au service waitandgetresult : " + ex.getMessage() );

        }
        return isOk;
    }


    /**
     * Logs in, posts the status function and collects the ids of jobs whose state token marks them
     * as ended. The list is empty when login fails or the request errors, and the order and
     * duplicates are kept as the server sends them. Example: "j42 t C Transcription done" splits
     * into five tokens, token 2 is "C", so "j42" is added.
     */
    @Override
    public List<String> getListJobIdEnded( MsfMessageStatus msgStatus ) {
        List<String> listJobId = new ArrayList<>();
        boolean isOk = callLogin( msgStatus );

        if( isOk ) {
            LOGGER.trace( "getListJobIdEnded | callLogin [OK]" );
            Map<String, Object> entities = new HashMap<>();
            entities.put( "format", "xml" );
            HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
            String jobId;
            // Both the stream and the reader are closed by try-with-resources, inner reader first.
            try( InputStream response = RestUtils.rPost( this.urlServer + "?function=status", null, entities, cookieStore, httpProxy ) ) {
                try( BufferedReader in = new BufferedReader( new InputStreamReader( response ) ) ) {
                    try {
                        String inputLine;
                        // chaque ligne commence par
                        // "<jobid=jobid status? msgAdded?>"
                        // mais on a aussi des status d'erreur qui commence par "status=x"
                        while( ( inputLine = in.readLine() ) != null ) {
                            // Only lines containing the word "Transcription" are treated as job
                            // lines; anything else may still carry a status or message.
                            if( inputLine.contains( "Transcription" ) ) {
                                LOGGER.trace( "getListJobIdEnded | inputLine = " + inputLine + " [OK]" );
                                // Reset for each line so that an id from an earlier line is never
                                // added twice.
                                jobId = "";
                                // regarde le dernier status
                                String[] statusInfos = inputLine.split( " " );
                                // Lines with three or fewer tokens are skipped without a log
                                // entry, since token 2 and the rest of the line are both needed.
                                if( statusInfos.length > 3 ) {
                                    LOGGER.trace( "getListJobIdEnded | jobid = " + statusInfos[0] + " status = " + statusInfos[2] );
                                    // les "fini" correspondent aux lignes avec
                                    // statusInfos[2] = E, C ou F
                                    // statusInfos[2] = W, Transcription is waiting
                                    // (in queue)
                                    if( "E".equalsIgnoreCase( statusInfos[2] )
                                            || "C".equalsIgnoreCase( statusInfos[2] )
                                            || "F".equalsIgnoreCase( statusInfos[2] ) ) {
                                        // c'est fini
                                        jobId = statusInfos[0];
                                    } else {
                                        // en attente ou en cours de traitement ...
                                        LOGGER.trace( "getListJobIdEnded | inputLine = " + inputLine + " [IGNORED]" );
                                    }
                                }
                                if( !jobId.isEmpty() ) {
                                    listJobId.add( jobId );
                                }
                            } else {
                                LOGGER.trace( "getListJobIdEnded | inputLine = " + inputLine + " [IGNORED]" );
                                // Error responses from the status function are lines such as
                                // "status=110", and they reach msgStatus here.
                                analyseIfMessageStatus( inputLine, msgStatus, "getListJobIdEnded" );
                            }
                        }
                    } catch (IOException ex) {
                        LOGGER.error( "getListJobIdEnded | Impossible de lire la reponse recue : " + ex.getMessage(), ex );
                        msgStatus.setLevel( "error" );
                        msgStatus.setStatus( "-1" );
                        msgStatus.setMessage( "Impossible de lire la reponse recue de l'appel au service status : " + ex.getMessage() );
                    }
                }

            } catch (IOException ex) {
                LOGGER.error( "getListJobIdEnded | exception : " + ex.getMessage(), ex );
                msgStatus.setLevel( "error" );
                msgStatus.setStatus( "-1" );
                msgStatus.setMessage( "Une erreur est survenue lors de l'appel au service status : " + ex.getMessage() );
            }
        } else {
            LOGGER.error( "getListJobIdEnded | call Login [FAILED]" );
        }
        return listJobId;
    }


    /**
     * Asks the service to delete a job. No login is done first, so the cookie from an earlier call
     * must still be valid. The caller sees the outcome only through msgStatus.
     */
    @Override
    public void cleanRemoteDir( final String jobId, MsfMessageStatus msgStatus ) {
        Map<String, Object> entities = new HashMap<>();
        entities.put( "jobid", jobId );

        LOGGER.debug( "cleanRemoteDir | Appel du service delete pour le job " + jobId );
        InputStream response = null;
        try {
            HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
            response = RestUtils.rPost( this.urlServer + "?function=delete", null, entities, cookieStore, httpProxy );
            if( response == null ) {
                LOGGER.debug( "cleanRemoteDir | Echec de l'appel REST" );
                msgStatus.setLevel( "error" );
                msgStatus.setStatus( "-1" );
                msgStatus.setMessage( "Echec de l'appel au service Delete (reponse null)" );
            } else {
                // LOG Response status
                List<String> contentLines = IOUtils.readLines( response );
                // Each response line can update msgStatus; a "status=" line other than "0" marks
                // the level as error.
                for( String inputLine : contentLines ) {
                    analyseIfMessageStatus( inputLine, msgStatus, jobId );
                }
            }
        } catch (IOException ex) {
            LOGGER.error( "cleanRemoteDir | exception : " + ex.getMessage(), ex );
            msgStatus.setLevel( "error" );
            msgStatus.setStatus( "-1" );
            msgStatus.setMessage( "Appel du service Delete failed : " + ex.getMessage() );
        } finally {
            IOUtils.closeQuietly( response );
        }
    }


    /**
     * Fixed label for this engine implementation.
     */
    @Override
    public String getEngine() {
        return "MSF - REST Interface";
    }


    /**
     * Splitting with a limit of 2 keeps everything after the first marker as the value. Example:
     * "status=110" sets status "110" and level "error"; "status=0" sets status "0" but leaves the
     * level alone; "message=Could not find service" sets the message. Other lines change nothing.
     */
    private void analyseIfMessageStatus( String inputLine, MsfMessageStatus msgStatus, String jobidOrInfo ) {
        LOGGER.trace( "analyseIfMessageStatus | " + jobidOrInfo + " | inputLine = " + inputLine );
        // Attention, un appel REST peut renvoyer sous la forme suivante
        // status et message
        // status=110
        // message=Could not find service
        // ce n'est pas un format xml, mais il faut le gérer
        if( inputLine.startsWith( "status=" ) ) {
            LOGGER.trace( "analyseIfMessageStatus | " + jobidOrInfo + " | inputLine.split( \"status=\" )[1] ="
                    + inputLine.split( "status=", 2 )[1] );
            msgStatus.setStatus( inputLine.split( "status=", 2 )[1] );
            // A "0" status never resets the level, so an "error" level set by an earlier line or
            // call stays on the shared msgStatus.
            if( !"0".equalsIgnoreCase( msgStatus.getStatus() ) ) {
                msgStatus.setLevel( "error" );
            }
            LOGGER.debug( "analyseIfMessageStatus | " + jobidOrInfo + " | level=" + msgStatus.getLevel() + " status=" + msgStatus.getStatus() );
        } else if( inputLine.startsWith( "message=" ) ) {
            msgStatus.setMessage( inputLine.split( "message=", 2 )[1] );
            LOGGER.trace( "analyseIfMessageStatus | " + jobidOrInfo + " | message=" + msgStatus.getMessage() );
        } else {
            LOGGER.trace( "analyseIfMessageStatus | " + jobidOrInfo + " | ce n'est pas une info pour MessageStatus " );
        }

    }


    /**
     * Posts the credentials to the login function, records any status and message lines, then
     * judges success by the shared cookie store: at least one cookie must be present. A non-zero
     * "status=" line does not by itself make the result false, and a cookie left from an earlier
     * login also satisfies the check. It returns false on a null response or an I/O error.
     */
    private boolean callLogin( MsfMessageStatus msgStatus ) {
        boolean isOk = true;
        Map<String, Object> entities = new HashMap<>();
        entities.put( "username", username );
        entities.put( "password", password );
        InputStream response = null;
        HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
        try {
            response = RestUtils.rPost( this.urlServer + "?function=login", null, entities, cookieStore, httpProxy );
            if( response == null ) {
                LOGGER.error( "callLogin | Echec de l'appel REST" );
                msgStatus.setLevel( "error" );
                msgStatus.setStatus( "-1" );
                msgStatus.setMessage( "Echec de l'appel au service Login (reponse null)" );
                isOk = false;
            } else {
                // LOG Response status
                List<String> contentLines = IOUtils.readLines( response );
                for( String inputLine : contentLines ) {
                    analyseIfMessageStatus( inputLine, msgStatus, "callLogin" );
                }

                // Affichage des cookies
                LOGGER.trace( "callLogin | >------------------COOKIES----------------------" );
                // The cookie listing is only logged at trace level, but the emptiness test below
                // decides the return value.
                if( cookieStore.getCookies() != null ) {
                    LOGGER.trace( "callLogin | Nb Cookie: " + cookieStore.getCookies().size() );
                    if( cookieStore.getCookies().size() > 0 ) {
                        for( Cookie cookie : cookieStore.getCookies() ) {
                            if( cookie != null ) {
                                LOGGER.trace( "callLogin | Cookie: " + cookie.getName() + ", IsPersistent?: "
                                        + cookie.isPersistent() + ", Expiry Date: " + cookie.getExpiryDate() + ", Comment: " + cookie.getComment() );
                            } else {
                                LOGGER.trace( "callLogin | cookie NULLLLLLLLLLLLLLLLL " );
                            }
                        }
                    } else {
                        LOGGER.error( "callLogin | Pas de cookie dans le cookieStore..." );
                        isOk = false;
                    }
                } else {
                    LOGGER.error( "callLogin | cookieStore.getCookies() NULLLLLLLLLLLLLLLLL " );
                    isOk = false;
                }
            }
        } catch (IOException ex) {
            LOGGER.error( "callLogin | exception : " + ex.getMessage(), ex );
            msgStatus.setLevel( "error" );
            msgStatus.setStatus( "-1" );
            msgStatus.setMessage( "Appel du service Login failed : " + ex.getMessage() );
            isOk = false;
        } finally {
            if (response != null) {
                try {
                    response.close();
                } catch (IOException ex) {
                    LOGGER.error(ex.getMessage());
                }
            }
        }
        return isOk;
    }


    /**
     * Builds the trans form and returns the value of the last "jobid=" line, or "" if none
     * arrives. The type is upper-cased, so a null audioType throws. For the language, "cts" with
     * "ara" becomes "ara-lb", "und" becomes "unk", and any other code is sent unchanged. Extra
     * options come from audioOpts as "key=value" pairs joined by "&".
     */
    private String callTranscription( String filename, String audioType, String audioOpts, String langCode3, MsfMessageStatus msgStatus ) {
        String jobid = "";
        Map<String, Object> entities = new HashMap<>();
        entities.put( "filename", filename );
        entities.put( "type", audioType.toUpperCase() );
        if( !urlCallback.isEmpty() ) {
            entities.put( "callback", urlCallback );
        }
        // cas particulier pour le Libanais
        if( "cts".equalsIgnoreCase( audioType ) && "ara".equalsIgnoreCase( langCode3 ) ) {
            // Example: audioType "CTS" and langCode3 "ARA" also match, since both checks ignore
            // case.
            entities.put( "language", "ara-lb" );
        } else {
            // The "und" check is case-sensitive, so "UND" is sent as is.
            entities.put( "language", "und".equals( langCode3 ) ? "unk" : langCode3 );
        }
        entities.put( "quality", quality );
        // Options are put after the fixed fields, so a key such as "quality" or "language" in
        // audioOpts replaces the value set above.
        if (!StringUtils.isEmpty(audioOpts)) {
            String opts[] = audioOpts.split( "&" );
            for (String opt: opts) {
                String tok[] = opt.split( "=" );
                // Tokens are taken in pairs. Example: "a=1=b=2" gives a=1 and b=2; "a" alone or a
                // trailing odd token such as "a=1=b" only adds the complete pairs.
                for (int i =0; i < tok.length; i +=2) {
                    if (tok.length > i+1) {
                        entities.put(tok[i], tok[i+1]);
                    }
                } 
            }
        }
        
        LOGGER.debug( "call transcription | file : {}  type {} lang {} opts {}", filename, audioType, langCode3, audioOpts);


        
        InputStream content = null;
        try  {
            // call ops transcription
            HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
            content = RestUtils.rPost( urlServer + "?function=trans", null, entities, cookieStore, httpProxy );

            try  {
                List<String> contentLines = IOUtils.readLines( content );
                for( String inputLine : contentLines ) {
                    LOGGER.trace( "callTranscription | inputLine = " + inputLine );
                    if( inputLine.startsWith( "jobid=" ) ) {
                        // Split without a limit keeps only the text between the first and second
                        // "jobid=", trimmed; "jobid=42 " gives "42".
                        jobid = inputLine.split( "jobid=" )[1].trim();
                        LOGGER.debug( "callTranscription | filename = " + filename + " jobid = " + jobid );
                    } else {
                        // The status parsed here is what transcript checks for "1002" before
                        // retrying.
                        analyseIfMessageStatus( inputLine, msgStatus, "callTranscription" );
                    }

                }
            } catch (IOException ex) {
                LOGGER.error( "callTranscription | erreur de recup du jobid " + ex.getMessage(), ex );
                msgStatus.setLevel( "error" );
                msgStatus.setStatus( "-1" );
                msgStatus.setMessage( "Erreur lors de l'appel au service de transcription MSF : " + ex.getMessage() );
            }

        } finally {
            // close the stream
            if( content != null ) {
                try {
                    content.close();
                } catch (IOException ex) {
                    // The exception message is passed as a format argument to a message with no
                    // placeholder.
                    LOGGER.error( "callTranscription | ", ex.getMessage() );
                }
            }
        }
        return jobid;
    }


    /**
     * Writes the lines starting with "<" to outputFileXml and parses the others into msgStatus.
     * Success also needs msgStatus to end with status "0", and that value may come from an earlier
     * call when the result response has no status line. Example: login gave "status=0" and the
     * result body holds only XML lines, so the status stays "0" and it returns true.
     */
    private boolean callResult( final String jobId, File outputFileXml, MsfMessageStatus msgStatus ) {
        boolean isOk = true;
        Map<String, Object> entities = new HashMap<>();
        entities.put( "jobid", jobId );
        entities.put( "format", "xml" );
        HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
        try( InputStream response = RestUtils.rPost( urlServer + "?function=result", null, entities, cookieStore, httpProxy ) ) {
            if( response == null ) {
                LOGGER.error( "callResult | " + jobId + " | Echec de l'appel REST vers " + urlServer );
                msgStatus.setLevel( "error" );
                msgStatus.setStatus( "-1" );
                msgStatus.setMessage( "Pour le jobid " + jobId + ", echec de l'appel au service Result (reponse null)" );
                isOk = false;
            } else {
                // LOG Response status
                try  {
                    // The output file is created and truncated before any line is read, so a
                    // failed or empty response leaves an empty or partial file.
                    try( FileOutputStream fos = FileUtils.openOutputStream( outputFileXml ); BufferedReader in = new BufferedReader( new InputStreamReader( response ) ) ) {
                        String inputLine;
                        while( ( inputLine = in.readLine() ) != null ) {
                            if( inputLine.startsWith( "<" ) ) {
                                // c'est une ligne de résultat
                                LOGGER.trace( "callResult | " + jobId + " | inpuLine = " + inputLine + " [OK]" );
                                IOUtils.write( inputLine, fos );
                            } else {
                                LOGGER.trace( "callResult | " + jobId + " | inpuLine = " + inputLine + " [IGNORED]" );
                                analyseIfMessageStatus( inputLine, msgStatus, jobId );
                            }
                        }
                        // le status est OK ?
                        if( !"0".equalsIgnoreCase( msgStatus.getStatus() ) ) {
                            LOGGER.error( "callResult | " + jobId + " | status = " + msgStatus.getStatus() );
                            isOk = false;
                        }
                    }

                } catch (IOException ex) {
                    LOGGER.error( "callResult | " + jobId + " | Impossible de lire la reponse recue : " + ex.getMessage(), ex );
                    msgStatus.setLevel( "error" );
                    msgStatus.setStatus( "-1" );
                    msgStatus.setMessage( "Pour le jobid " + jobId + ", impossible de lire la réponse du service Result : " + ex.getMessage() );
                    isOk = false;
                }
            }
        } catch (IOException ex) {
            LOGGER.error( "callResult | " + jobId + " | exception : " + ex.getMessage(), ex );
            msgStatus.setLevel( "error" );
            msgStatus.setStatus( "-1" );
            msgStatus.setMessage( "Pour le jobid " + jobId + ", une erreur est survenue lors de l'appel au service Result : " + ex.getMessage() );
            isOk = false;
        }
        return isOk;
    }


    /**
     * Uploads to the FTP server on the same host as urlServer, into the "media/" directory, under
     * the file's own name. If urlServer is not a valid URL, it records an error in msgStatus but
     * still tries the default host, so a successful upload returns true with that error status
     * left in place.
     */
    private boolean uploadFileToProcess( File fileToSend, MsfMessageStatus msgStatus ) {
        // upload to vecsys FTP server
        String urlFtpServer = DEFAULT_URL_FTP_SERVER;

        try {
            // Only the host part of urlServer is kept; scheme, port and path are dropped.
            urlFtpServer = new URL( this.urlServer ).getHost();
        } catch (MalformedURLException e) {
            LOGGER.warn( "MsfRemoteAsr | Malformed url for FTP server : " + this.urlServer + " : " + e.getMessage() );
            msgStatus.setLevel( "error" );
            msgStatus.setStatus( "-1" );
            msgStatus.setMessage( "Malformed url for FTP server : " + this.urlServer );
        }

        HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();

        // The proxy is passed to the FTP client only when the default proxy says this host should
        // be proxied; otherwise null means a direct connection.
        boolean shouldBeProxied = httpProxy.shouldBeProxied( urlFtpServer );

        LOGGER.debug( "MsfRemoteAsr | urlServer = " + urlFtpServer + " - shouldBeProxied = " + shouldBeProxied );

        boolean isUploadOk = FTPClientUtils.store( fileToSend, "media/", fileToSend.getName(), urlFtpServer, username, password, true,
                shouldBeProxied ? httpProxy : null );

        if( !isUploadOk ) {
            LOGGER.error( "MsfRemoteAsr | Upload file on FTP server " + urlFtpServer + " [FAILED]" );
            msgStatus.setLevel( "error" );
            msgStatus.setStatus( "-1" );
            msgStatus.setMessage( "Upload file on FTP server failed." );
        }
        return isUploadOk;
    }



	/**
	 * Always returns false; the session for this service comes from the cookie set in callLogin.
	 */
	@Override
	public boolean generateAuthToken() {
		// useless for MSF
		return false;
	}
}
