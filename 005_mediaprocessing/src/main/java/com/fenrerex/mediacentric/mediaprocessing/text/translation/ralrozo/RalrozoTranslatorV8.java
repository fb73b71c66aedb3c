/*
 * Client for a remote translation REST service, with two paths. Text translation is synchronous:
 * each string is base64-encoded, sent in its own JSON POST, and the "output" fields of the reply
 * are collected. File translation is asynchronous. translate(Path, Path, ...) uploads the document
 * and returns a FileTranslationRequest holding the job's requestId. waitForAsyncResult then polls
 * the status endpoint until the job ends or a time limit fires, cancelling on timeout and
 * downloading the result on success. All endpoints come from one URI template, the wait limits
 * come from ApplicationProperties, and translation profiles per language direction are cached in
 * defaultProfiles.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.translation.ralrozo;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.io.Base64;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestEngine;
import com.fenrerex.mediacentric.commons.rest.utils.RestRequest;
import com.fenrerex.mediacentric.commons.rest.utils.RestResponse;
import com.fenrerex.mediacentric.commons.rest.utils.RestUtils;
import com.fenrerex.mediacentric.mediaprocessing.text.translation.FileTranslationRequest;
import com.fenrerex.mediacentric.mediaprocessing.text.translation.ralrozo.core.RalrozoTranslateRequestParam;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance state is set once in the constructors, except defaultProfiles, which fills up lazily,
 * and VERSION, which is static and can be rewritten by getServerUri.
 */
public class RalrozoTranslatorV8 implements IRalrozoTranslator {

    /**
     * <i>Logger</i> de la classe.
     */
    private static final transient Logger LOGGER = LoggerFactory.getLogger(RalrozoTranslatorV8.class);

    /**
     * version du ralrozo translator.
     */
    public static String VERSION = "v8";
    /**
     * REST server Uri for file translation.
     */
    private String serverUriFile = null;

    /**
     * REST server Uri for file translation status polling.
     */
    private String serverUriStatus = null;

    /**
     * REST server Uri for file translation result.
     */
    private String serverUriResult = null;

    /**
     * REST server Uri for file translation cancel.
     */
    private String serverUriCancel = null;

    /**
     * REST server Uri for text translation.
     */
    private String serverUriText = null;

    /**
     * REST server key translation.
     */
    private String keyTranslation = null;
    
    // async statuses
    public static class AsyncStatus  {
        /**
         * The numeric order matters: waitForAsyncResult keeps polling while the status is below
         * JOB_FINISHED. So INTERNAL_ERROR, JOB_PENDING and JOB_STARTED continue the loop, and
         * every other value ends it.
         */
        public static int INTERNAL_ERROR = -1;
        public static int JOB_PENDING = 0;
        public static int JOB_STARTED = 1;
        public static int JOB_FINISHED = 2;
        public static int JOB_CANCELLED = 3;
        public static int JOB_ERROR = 4;
        public static int JOB_NOTFOUND = 5;
    };
    
    // waiting conf    
    private int MAX_PROC_DURATION;
    /**
     * Upper bound in milliseconds on the whole wait, counted from the moment waitForAsyncResult
     * starts, whatever state the job is in.
     */
    private int MAX_ELAPSED;
    /**
     * Milliseconds slept before each status request, including the first one.
     */
    private int POLLING_PERIOD;
    
    /**
     * Si le texte traduit doit être décodé (base64).
     */
    private final boolean needDecode;

    /**
     * Constructeur.
     *
     * @param serverUri The URI of the REST API
     * @param needDecode Si le texte traduit doit être décodé
     */
    public RalrozoTranslatorV8(String serverUri, boolean needDecode) {
        // setMaxWait calls ApplicationProperties.getInstance() without a null check, so the
        // application properties must be loaded before any translator is built.
        this.needDecode = needDecode;
        // setup the server Uris from root
        setServerUris(serverUri);
        setMaxWait();
        LOGGER.info("translator URI = {}", serverUri);
    }

    /**
     * Constructeur.
     *
     * @param serverUri String
     * @param keyTranslation String
     * @param needDecode Specifie si le texte traduit doit etre decode
     */
    public RalrozoTranslatorV8(String serverUri, String keyTranslation, boolean needDecode) {
        // Used only as a fallback: getAppKey and translateREST prefer the "key.translation"
        // property when it is set.
        this.keyTranslation = keyTranslation;

        this.needDecode = needDecode;
        // setup the server Uris from root
        setServerUris(serverUri);
        setMaxWait();
        LOGGER.info("translator URI = {}", serverUri);
    }

    /**
     * Returns one translated string per output the service sends back, in request order. A null
     * input gives a single empty string, while an empty array gives an empty array.
     */
    @Override
    public String[] translate(String[] texts, LanguageISOCode sourceLanguage, LanguageISOCode targetLanguage)
            throws MediaCentricException {
        // No message to translate
        if (texts == null) {
            // Null and empty inputs deliberately differ: null yields a one-element array, so
            // callers indexing [0] still get a value.
            return new String[]{""};
        }
        int length = texts.length;
        if (length == 0) {
            return new String[0];
        }

        //Do the translation
        return translateREST(texts, sourceLanguage, targetLanguage);
    }


    /**
     * Only submits the job and returns its handle; nothing is written to the output path until the
     * handle is passed to waitForAsyncResult.
     */
    @Override
    public FileTranslationRequest translate(Path absolutePathToTranslate, Path absolutePathToTranslated,
            LanguageISOCode sourceLanguage, LanguageISOCode targetLanguage) throws MediaCentricException {


        if (absolutePathToTranslate == null) {
            throw new IllegalArgumentException("The specified path file to translate is null (via RalrozoV8).");
        }
        
        if ( absolutePathToTranslated == null) {
            // With no output path given, the result goes beside the source, e.g. /data/report.pdf
            // becomes /data/translated_report.pdf.
            absolutePathToTranslated = absolutePathToTranslate.resolveSibling("translated_" + absolutePathToTranslate.getFileName().toString());
        }

        //Do the translation
        return translateFileREST(absolutePathToTranslate, absolutePathToTranslated, sourceLanguage, targetLanguage);        
    }
    
    /**
     * Effectue la traduction d'un document via l'API Ralrozo REST
     *
     * @param sourcePath le chemin vers le document a traduire
     * @param translatedPath le chemin vers le document traduit
     * @param sourceLanguage code langue source
     * @param targetLanguage code langue cible
     * @return request message.
     *
     * @throws MediaCentricException
     */
    private FileTranslationRequest translateFileREST(Path sourcePath, Path translatedPath, LanguageISOCode sourceLanguage,
            LanguageISOCode targetLanguage) throws MediaCentricException {

        LOGGER.debug("RalrozoTranslatorV8 | translateFileREST pathToTranslated = " + translatedPath.toUri());

        // Stays null when the upload answers with any status other than 200; no exception is
        // raised in that case.
        FileTranslationRequest fileTranslationRequest = null;
        String appKey = getAppKey();

        try {
            // The detected content type is sent with the file body and also decides whether the
            // html format flag is added.
            String contentTypeToTranslate = FileUtils.getContentType(sourcePath);

            LOGGER.debug("RalrozoTranslatorV8 | translateFileREST send to ralrozo for " + sourcePath.toString()
                    + " content-type = " + contentTypeToTranslate);
            RestResponse response = null;
            
            Map<String, Object> queryParams = new HashMap<>();
            queryParams.put("key", appKey);
            queryParams.put("source", sourceLanguage.getCode1());
            queryParams.put("target", targetLanguage.getCode1());
            // A substring test, so both text/html and application/xhtml+xml select the html
            // format.
            if (contentTypeToTranslate.contains("html")) {
                queryParams.put("format", "html");
            }
            // With rawBody the file is the request body itself, and with async the 200 reply is
            // read for a requestId instead of a translated document.
            queryParams.put("rawBody", "true");
            
            queryParams.put("async","true");
            // check for custom profiles defined for this language pair
            String profile = getDefaultProfile(sourceLanguage, targetLanguage);
            // The profile comes from the per-direction cache, or from a
            // "translation.profile.<src>-<dst>" property on first use; when neither exists, no
            // profile parameter is sent.
            if (profile != null) {
                queryParams.put("profile", profile);
            }
            
            try {
                LOGGER.debug("Send POST {}", serverUriFile);
                RestRequest request = new RestRequest(URLUtils.escapeUrl(serverUriFile));
                request.setQueryParameters(queryParams);
                request.setInputFile(new File(sourcePath.toUri()), contentTypeToTranslate);
                response = RestEngine.getInstance().post(request);
                String  responseBody = response.getEntity();
                if (response.getStatus() == 200) {
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonContent = mapper.readTree(responseBody);
                    // findValue searches the whole reply tree, so the requestId may sit at any
                    // depth.
                    JsonNode node = jsonContent.findValue("requestId");
                    String requestId = node.textValue(); 
                    
                    LOGGER.debug("RalrozoTranslatorV8 | translateFileREST requestId = {}" ,requestId  );
  
                    // The handle pairs the job id with the output path; waitForAsyncResult later
                    // reads both back through getAsyncJobId and getResultPath.
                    fileTranslationRequest = new FileTranslationRequest( requestId, translatedPath.toString());
                }
            } catch (IOException ex) {
                // A non-null response means the POST returned but reading or parsing its body
                // failed, so its HTTP status is reported. The MediaCentricException thrown here is
                // wrapped again by the outer catch.
                if (response != null) {
                    LOGGER.error("RalrozoTranslatorV8 | translateFileREST Response from Ralrozo response.getStatusText = " + response.getStatusMessage());
                    throw new MediaCentricException("Response from Ralrozo status : " + response.getStatus());
                } else {
                    LOGGER.error("RalrozoTranslatorV8 | translateFileREST Response from Ralrozo response is null");
                    throw new MediaCentricException("Response from Ralrozo : null ");
                }
            }
        } catch (IOException | MediaCentricException ex) {
            // Also catches IOException from content-type detection, which happens before any
            // request is sent.
            LOGGER.error("RalrozoTranslatorV8 | translateFileREST Response : failed !!!! {}", ex.getMessage());
            throw new MediaCentricException("RalrozoTranslatorV8 - Request : failed !!!! ", ex);
        }

        return fileTranslationRequest;
    }
    
    /** Called by the async version once it received the request id
     *  wait for Ralrozo to finish the translation then get the result as file
     *  Return null if timeout reached without result
     * @param fileTranslationRequest
     * @return 
     */
    @Override
    public File waitForAsyncResult(FileTranslationRequest fileTranslationRequest) {
        // Returns the downloaded file only when the last poll reported JOB_FINISHED and the
        // download succeeded. Timeouts, job errors, unknown jobs, too many failed polls and
        // interruption all return null.
        File translatedFile = null;
                
        String appKey = getAppKey();        
        LOGGER.debug("IN waitForAsyncResult");
        // wait for completion
        int status = AsyncStatus.JOB_PENDING;
        
        // Total budget of failed polls for the whole wait. It is decremented at the top of each
        // iteration that follows an INTERNAL_ERROR and is never reset, so the tenth failed poll
        // ends the wait even if successful polls came in between.
        int maxFailed = 10;
        // tstart stays null until a poll first reports JOB_STARTED, so MAX_PROC_DURATION does not
        // count time spent queued. tsub is the start of the wait and drives MAX_ELAPSED.
        Date tstart = null;
        Date tsub = new Date();
        try {
            do {
                 // The break leaves status at INTERNAL_ERROR, so no download is attempted.
                 if ( status == AsyncStatus.INTERNAL_ERROR && --maxFailed == 0) {
                     // max poll failed
                     break;
                }

                // processing duration counts from the first time the job is seen started
                if ( status == AsyncStatus.JOB_STARTED && tstart == null ) {
                    // Set at the top of the iteration after the poll, so processing time is
                    // measured from up to one polling period after the job really started.
                    tstart = new Date();
                }
                
                Date now = new Date();
                // Whichever limit expires first wins. With the defaults (1200 s elapsed, 600 s
                // processing), a job that waits 900 s before starting is cut at 1200 s, because
                // its processing limit would only fall at 1500 s. Limits are checked once per
                // poll, so the real wait can overrun by about one polling period plus the request
                // time.
                if (now.getTime() - tsub.getTime() > MAX_ELAPSED || 
                    tstart != null && now.getTime() - tstart.getTime() > MAX_PROC_DURATION ) {
                    // time limit reached
                    // cancel the job and quit
                    LOGGER.error("Time limit reached for requestId {}, cancelling job" , fileTranslationRequest.getAsyncJobId());
                    // The cancel outcome is only logged; the job counts as cancelled here whether
                    // or not the server accepted it.
                    cancelTranslation(appKey, fileTranslationRequest.getAsyncJobId());
                    status = AsyncStatus.JOB_CANCELLED;
                    break;
                }
                LOGGER.debug("Sleep for {} ms" , POLLING_PERIOD );
                // Sleeping before polling means even an already-finished job costs at least one
                // POLLING_PERIOD.
                Thread.sleep(POLLING_PERIOD);
                status = pollTranslationStatus(appKey, fileTranslationRequest.getAsyncJobId());
            } while (status < AsyncStatus.JOB_FINISHED);
        } catch (InterruptedException ex) {
            // interrupted
            LOGGER.debug("Got interrupted exception : {}",  ex.getMessage());                
            // Restores the interrupt flag for callers. The last status is still below JOB_FINISHED
            // here, so the method returns null.
            Thread.currentThread().interrupt();
        }
         LOGGER.debug("AFTER WAIT status = {}" , status );                

        // JOB_ERROR, JOB_CANCELLED, JOB_NOTFOUND and INTERNAL_ERROR all skip the download.
        if ( status == AsyncStatus.JOB_FINISHED) {
            LOGGER.debug("AFTER WAIT status = OK"  , status );  
            // Writes to the path recorded when the job was submitted; returns null on a non-200
            // answer or an I/O failure.
            translatedFile = getTranslationResult(appKey, fileTranslationRequest.getAsyncJobId(), fileTranslationRequest.getResultPath());
            if (translatedFile != null) {
             LOGGER.debug("RalrozoTranslatorV8 | translateFileREST Result AbsolutePath = " + translatedFile.getAbsolutePath());
            } else {
                LOGGER.warn("NUll translated file !!");
            }
        }
        else {
             LOGGER.debug("AFTER WAIT status = NOK  {}" , status );                
        }
            
        return translatedFile;
    }

    /**
     * Vérifie le statut de traduction d'un document.
     * 
     * @param keyRalrozo
     * @param requestId
     * @return 
     */
    private int pollTranslationStatus(String  keyRalrozo,  String requestId) {
        
        // INTERNAL_ERROR is the value returned on an I/O error, on an HTTP status other than 200
        // or 404, on an unknown status string, or on a status field that is neither string nor
        // boolean.
        int ret = AsyncStatus.INTERNAL_ERROR; // internal error
        try {

            Map<String, Object> queryString = new HashMap<>();
            queryString.put("key", keyRalrozo);
            queryString.put("requestId", requestId);
            
            // GET ralrozo/translation/file/status?key=aaa&requestId=21209f58-8aed-4c4d-88f6-5650b9329e7a
            StringBuilder sb = new StringBuilder(serverUriStatus);  	                         
            sb.append("?key=").append(keyRalrozo);
            sb.append("&requestId=").append(requestId);
            
            LOGGER.debug("POLL url =  {} requestId = {}" , serverUriStatus, requestId);
            RestRequest request = new RestRequest(sb.toString());
            RestResponse response = RestEngine.getInstance().get(request);
          
            // Only a 404 maps to JOB_NOTFOUND, which checkAsyncRequest uses to reject unknown
            // request ids.
            switch (response.getStatus()) {
                case 200:
                    ObjectMapper mapper = new ObjectMapper();
                    JsonNode jsonContent = mapper.readTree(response.getEntity());
                    JsonNode node = jsonContent.findValue("status");
                    String progress = "";
                    LOGGER.debug("Ralrozo Response OK  status type = {} " , node.getNodeType().name());
                    if ( node.getNodeType().equals(JsonNodeType.STRING) ) {
                        String status = node.textValue();
                        // Compared case-insensitively. "pending" maps to JOB_STARTED, not
                        // JOB_PENDING, so it also starts the processing-duration clock in
                        // waitForAsyncResult; only "registered" and "import" count as queued.
                        switch ( status.toLowerCase()) {
                            case "finished":
                                ret = AsyncStatus.JOB_FINISHED;
                                break;
                            case "error":
                                ret = AsyncStatus.JOB_ERROR;
                               break;
                            case "registered":
                            case "import":
                                ret = AsyncStatus.JOB_PENDING;
                               break;
                            case "started":
                            case "pending":
                                ret = AsyncStatus.JOB_STARTED;
                                JsonNode curSteps = jsonContent.findValue("finishedSteps");
                                JsonNode totalStep = jsonContent.findValue("totalSteps");
                                if ( curSteps != null && totalStep != null && totalStep.asInt() != 0) {
                                    // Integer percentage, e.g. finishedSteps 3 of totalSteps 8
                                    // gives 300 / 8 = 37, logged as "progress = 37 %". The zero
                                    // check prevents a division by zero.
                                    progress = String.format("progress = %d %%", curSteps.asInt()* 100 / totalStep.asInt());
                                }
                                break;
                            default:
                               ret = AsyncStatus.INTERNAL_ERROR;
                               break;
                        }
                    } else if ( node.getNodeType().equals(JsonNodeType.BOOLEAN)) {
                        // Boolean status form: true means finished, and false means the job
                        // failed.
                        boolean ok = node.asBoolean();
                        ret = ok ? AsyncStatus.JOB_FINISHED : AsyncStatus.JOB_ERROR;
                        
                    }
       
                    LOGGER.debug("polling for requestId {}  status =\u00a0{} {}", requestId, ret, progress );
                    break;
               case 404:
                    ret = AsyncStatus.JOB_NOTFOUND;
                    break;
                default:
                    LOGGER.error("poll failed for requestId {} with code {}, response is {}", requestId, response.getStatus(), response.getEntity() );
                    break;
            }
            
            
        } catch (IOException ex) {
            // fatal error
          LOGGER.error("pollTranslationStatus : got exception for requestId {} : ", requestId,ex.getMessage());
        }
        
        return ret;
    }
    
    
     /**
     * retrieve translation result
     * @param keyRalrozo
     * @param requestId
     * @param pathToTranslated
     */    
    private File getTranslationResult(String  keyRalrozo,  String requestId, String pathToTranslated) {
        File translatedFile = null;
        try {
            Map<String, Object> queryString = new HashMap<>();
            queryString.put("key", keyRalrozo);
            queryString.put("requestId", requestId);
            
            // GET ralrozo/translation/file/result?key=aaa&requestId=21209f58-8aed-4c4d-88f6-5650b9329e7a
          StringBuilder sb = new StringBuilder(serverUriResult);  	
            sb.append("?key=").append(keyRalrozo);
            sb.append("&requestId=").append(requestId);
	     
            // The result is read as bytes, so a binary document (pdf, docx) is written as sent.
            HttpURLConnection connection = (HttpURLConnection) new URL(sb.toString()).openConnection();
            // On any other status no file is created and null is returned; the code and message
            // are only logged.
            if ( connection.getResponseCode() == 200) {
                translatedFile =  new File(pathToTranslated)                ;
                // The body is copied to pathToTranslated, replacing the File reference built from
                // the stored string path.
                FileUtils.copyInputStreamToFile(connection.getInputStream(), translatedFile);
            } else {
                LOGGER.error("get result failed for requestId {} with status {} {}", requestId, connection.getResponseCode(),
                        connection.getResponseMessage());
            }
            
        } catch (IOException ex) {
            // Any I/O failure while connecting or copying yields null, after logging the request
            // id.
            LOGGER.error("pollTranslationStatus : got exception for requestId {} : ", requestId,ex.getMessage());
        }
        return translatedFile;
    }
    

    
    /**
     * cancel translation
     * @param keyRalrozo
     * @param requestId
     */
    private void cancelTranslation(String  keyRalrozo,  String requestId) {
            Map<String, Object> queryString = new HashMap<>();
            queryString.put("key", keyRalrozo);
            queryString.put("requestId", requestId);
            
            // POST ralrozo/translation/file/cancel?key=aaa&requestId=21209f58-8aed-4c4d-88f6-5650b9329e7a
            StringBuilder sb = new StringBuilder(serverUriCancel);
            sb.append("?key=").append(keyRalrozo);
            sb.append("&requestId=").append(requestId);

           RestRequest request = new RestRequest(sb.toString());
            RestResponse response = RestEngine.getInstance().post(request);
            // The outcome is only logged; callers get no signal and treat the job as cancelled
            // either way.
            if ( response.getStatus() == 200) {
                LOGGER.info("Request {} cancelled",requestId);                
            } else {
                LOGGER.error("cancel failed for requestId {}", requestId );                
            }
           
    }
         
    
    /**
     * Effectue la traduction via l'API Ralrozo REST
     *
     * @param texts textes à traduire
     * @param sourceLanguage code langue source
     * @param targetLanguage code langue cible
     * @return textes traduits.
     *
     * @throws MediaCentricException
     */
    private String[] translateREST(String[] texts, LanguageISOCode sourceLanguage,
            LanguageISOCode targetLanguage) throws MediaCentricException {
        
        // One POST is made per input string. The reply array is built from every "output" field
        // found, so its length matches texts only when each reply carries exactly one output and
        // no per-output error.
        ArrayList<String> translatedTexts = new ArrayList<>();
        
        LOGGER.trace("IN translateREST nb {}\u00a0from {} to {} ", texts.length, sourceLanguage.getCode2b(), targetLanguage.getCode2b());
        RalrozoTranslateRequestParam paramEntry = new RalrozoTranslateRequestParam();
        String keyRalrozo = null;
        
        // Setup request parameters
        if (ApplicationProperties.getInstance() != null) {
            // The "key.translation" property overrides the key given to the constructor, the same
            // precedence getAppKey applies.
            keyRalrozo = ApplicationProperties.getInstance().getProperty("key.translation");
        }
        if (keyRalrozo == null && keyTranslation != null) {
            keyRalrozo = keyTranslation;
        }
        LOGGER.trace("RalrozoTranslatorV8 | translateREST keyRalrozo set = " + (keyRalrozo != null));
        paramEntry.setKey(keyRalrozo);
        paramEntry.setSource(sourceLanguage.getCode1());
        paramEntry.setTarget(targetLanguage.getCode1());
        // Inputs are always sent base64-encoded; replies are decoded only when needDecode is set,
        // so it must match how the service encodes outputs.
        paramEntry.setEncoding("base64");
        String profile = getDefaultProfile(sourceLanguage, targetLanguage);
        if (profile != null) {
            // The same profile applies to every string, since the request parameters object is
            // built once and only its inputs change per loop.
            paramEntry.setProfile(profile);
        }
        // Send each string to translate to ralrozo
        for (String text : texts) {
            ArrayList<String> inputs = new ArrayList<>();
            // The list is replaced each time, so each request carries exactly one text.
            inputs.add(Base64.encode(text));
            paramEntry.setInputs(inputs);
            try {
                LOGGER.trace("RalrozoTranslatorV8 | translateREST Json send to ralrozo = " + paramEntry.toJsonString());
                // The default proxy is used unless it reports that the text endpoint should bypass
                // it, in which case the call goes direct.
                HttpProxy httpProxy = ProxyProvider.getInstance().getDefaultProxy();
                if (!httpProxy.shouldBeProxied(serverUriText)) {
                    httpProxy = HttpProxy.NO_PROXY;
                }
                String jsonResponse = RestUtils.rPost(serverUriText, paramEntry.toJsonString(), httpProxy);
                // REQUEST_FAILED is the rPost marker for a failed call. The exception escapes the
                // loop, so texts after the failing one are not translated and earlier results are
                // discarded.
                if (StringUtils.equals(jsonResponse, RestUtils.REQUEST_FAILED)) {
                    throw new MediaCentricException("Failed to connect to ralrozo translator at uri " + serverUriText);
                }

                // An empty reply adds nothing for that text and raises no error, which shortens
                // the result array.
                if (StringUtils.isNotEmpty(jsonResponse)) {
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        JsonNode jsonContent = mapper.readTree(jsonResponse);
                        // findValue searches nested objects too, so a text-valued "error" inside
                        // an output element also triggers the throw below. An object-valued error
                        // has an empty asText and falls through to the per-output handling.
                        JsonNode errorNode = jsonContent.findValue("error");
                        String errorMsg = "";
                        if (errorNode != null) {
                            errorMsg = errorNode.asText();
                        }
                        if (errorMsg != null && !errorMsg.isEmpty()) {
                            LOGGER.error("RalrozoTranslatorV8 | translateREST Response from Ralrozo = " + jsonResponse);
                            throw new MediaCentricException("Response from Ralrozo : " + errorMsg);
                        }

                        // Warnings are only logged and do not stop the translation.
                        JsonNode warningNode = jsonContent.findValue("warning");
                        if (warningNode != null) {
                            String warningMsg = warningNode.asText();
                            if (warningMsg != null && !warningMsg.isEmpty()) {
                                LOGGER.warn("RalrozoTranslatorV8 | translateREST Response from Ralrozo = " + warningMsg);
                            }
                        }

                        // Found at any depth. elements() walks the items of an array, or the field
                        // values if the node is an object.
                        JsonNode outputsNode = jsonContent.findValue("outputs");
                        if (outputsNode != null) {
                            LOGGER.trace("RalrozoTranslatorV8 | translateREST parseResponse outputsNode isArray = " + outputsNode.isArray());
                            Iterator<JsonNode> iterOutput = outputsNode.elements();
                            while (iterOutput.hasNext()) {//For each Outputs
                                JsonNode outputNode = iterOutput.next();
                                Iterator<String> itKeys = outputNode.fieldNames();
                                while (itKeys.hasNext()) { // for each field of the output
                                    String key = itKeys.next();
                                    if ("error".equals(key)) {
                                        String msg = "No details";
                                        // A plain error value is used as is. An object error is
                                        // reported through its msg and details fields, e.g.
                                        // {"error":{"msg":"X","details":"Y"}} is logged as "X: Y".
                                        // In both cases nothing is added to the results.
                                        if (outputNode.get(key).isValueNode()) {
                                            msg = outputNode.get(key).textValue();
                                        } else {
                                            JsonNode msgNode = outputNode.findValue("msg");
                                            if (msgNode != null) {
                                                msg = msgNode.textValue();
                                                msgNode = outputNode.findValue("details");
                                                if (msgNode != null) {
                                                    msg = msg + ": " + msgNode.textValue();
                                                }
                                            }
                                        }
                                        LOGGER.error("RalrozoTranslatorV8 | translateREST Response output msg error from ralrozo : " + msg);
                                    } else if ("output".equals(key)) {
                                        String translatedText;
                                        if (this.needDecode) {
                                            // Decodes the base64 output back to the translated
                                            // string before it is stored.
                                            translatedText = Base64.decode(outputNode.findValue(key).textValue());
                                        } else {
                                            translatedText = outputNode.findValue(key).textValue();
                                        }
                                        LOGGER.trace("RalrozoTranslatorV8 | translateREST Response from ralrozo, translated text = " + translatedText);
                                        translatedTexts.add(translatedText);
                                    }
                                }
                            }
                        } else {
                            LOGGER.warn("RalrozoTranslatorV8 | translateREST Response from Ralrozo : Pas de champ Outputs...JSOn recu : " + jsonResponse);
                        }

                    } catch (IOException ex) {
                        LOGGER.error("RalrozoTranslatorV8 | translateREST Response : Json reader error for  " + jsonResponse, ex);
                        throw new MediaCentricException("Response : Json reader error for " + jsonResponse, ex);
                    }
                }
                LOGGER.debug("RalrozoTranslatorV8 | translateREST Response : translatedTexts.size()  " + translatedTexts.size());

            } catch (JsonProcessingException ex) {
                LOGGER.error("RalrozoTranslatorV8 | translateREST Response : Json generation error for " + paramEntry.toString(), ex);
                throw new MediaCentricException("RalrozoTranslatorV8 | Request : Json generation error for " + paramEntry.toString(), ex);
            }
        }

        // Order follows the requests, then the outputs inside each reply.
        return translatedTexts.toArray(new String[translatedTexts.size()]);
    }

    @Override
    public String getEngine() {
        // Fixed engine label, independent of VERSION.
        return "Enterprise Server 8";
    }

    /**
     * La version.
     *
     * @return La version
     */
    @Override
    public String getVersion() {
        return VERSION;
    }

    @Override
    public boolean translateFileAvailable() {
        return true;
    }

    /**
     * Return server Uri according hostname and port
     *
     * @param version version du serveur
     * @param host hostname
     * @param port port
     * @return server Uri
     */
    public static String getServerUri(String version, String host, String port) {
        // Overwrites the static VERSION shared by every instance, as a side effect of building a
        // URI.
        VERSION = version;
        if (host.startsWith("http")) {
            //host is a full url, the port is not used

            return String.format("%s/translation/{type}/translate", host);
        } else {
            return String.format("http://%s:%s/translation/{type}/translate", host, port);
        }
    }
    
    /**
     * checkAsyncRequest
     * @param requestId
     * @return 
     */
    @Override
    public FileTranslationRequest checkAsyncRequest(String requestId) {
        // Only a 404 makes the id unknown. Any other outcome, including poll failures and job
        // errors, still returns a handle.
        if ( pollTranslationStatus(getAppKey(), requestId) == AsyncStatus.JOB_NOTFOUND) {
                return null;
        }
        // The handle carries an empty result path, so it identifies the job but does not say where
        // a download should go.
        return  new FileTranslationRequest(requestId,"");
    }

    
    /**
     * setup the server Uris (file, status, result, cancel, text) from the basic uri
     * where {type} is replaced by file or text
     * @param serverUri 
     */
    private void setServerUris(String serverUri) {
        serverUriFile = serverUri.replace("{type}", "file");
        serverUriStatus = serverUriFile.replaceFirst("translate(?!.*translate)", "status");
        serverUriResult = serverUriFile.replaceFirst("translate(?!.*translate)", "result");
        serverUriCancel = serverUriFile.replaceFirst("translate(?!.*translate)", "cancel");
        serverUriText = serverUri.replace("{type}", "text");
    }
    
    /**
     * Initialise various wait parameters
     */
    private void setMaxWait() {
        // Values are read as whole numbers and a non-numeric value throws from the constructor.
        // Defaults: 1200 s becomes 1,200,000 ms, 600 s becomes 600,000 ms, and the polling period
        // of 2000 is already in milliseconds.
        String val = ApplicationProperties.getInstance().getProperty("translation.maxElapsed", "1200");
        MAX_ELAPSED = Integer.parseInt(val) * 1000; // in seconds
        val = ApplicationProperties.getInstance().getProperty("translation.maxProcessingDuration", "600");
        MAX_PROC_DURATION = Integer.parseInt(val) *1000; // in seconds
        val = ApplicationProperties.getInstance().getProperty("translation.pollingPeriod", "2000");
        POLLING_PERIOD = Integer.parseInt(val); // in milliseconds       
    }
    
    /**
     * Gets the application key
     * @return 
     */
    private String getAppKey() {
        // Same precedence as in translateREST: the property first, then the key given to the
        // constructor, otherwise null.
        String appKey = null;
        // Setup request parameters
        if (ApplicationProperties.getInstance() != null) {
            appKey = ApplicationProperties.getInstance().getProperty("key.translation");
        }
        if (appKey == null && keyTranslation != null) {
            appKey = keyTranslation;
        }
        return appKey;
    }
    
    /**
     * Setup various language related parameters such as custom profiles if needed
     * @param directions 
     */
    public void initLanguages(Map<LanguageISOCode, LanguageISOCode> directions) {
        // Preloads profiles for the given source-to-target pairs, keyed by three-letter codes such
        // as "eng-fra". Pairs without a property stay unloaded and are looked up again on first
        // use.
        LOGGER.info("Load languages specific parameters for ralrozo {}", VERSION);
        // if conf property is translation.profile.eng-fra -> Delphes#fra-eng, explicitly set the profile
        directions.entrySet().stream().forEach((e) -> {
            String from = e.getKey().getCode2b();
            String to   = e.getValue().getCode2b();
            if (ApplicationProperties.getInstance() != null) {
                String profile =  ApplicationProperties.getInstance().getProperty(String.format("translation.profile.%s", getDirection(from, to)) );
                if (profile != null) {
                    LOGGER.info("Set default translation profile for {}-{} : {}", from, to, profile);
                    // Stored under the same direction key that getDefaultProfile later reads.
                    defaultProfiles.put(getDirection(from, to), profile);
                }
            }
        });            
    }
    // default profiles for each direction
    private final Map<String, String> defaultProfiles = new HashMap<>();

    /** Profile of a direction: set by initLanguages, else read from translation.profile.<direction>. */
    private String getDefaultProfile(LanguageISOCode from, LanguageISOCode to) {
        // computeIfAbsent stores nothing when the property is missing, so a direction without a
        // profile re-reads ApplicationProperties on every call.
        return defaultProfiles.computeIfAbsent(getDirection(from.getCode2b(), to.getCode2b()),
                direction -> ApplicationProperties.getInstance().getProperty("translation.profile." + direction));
    }

    private String getDirection(String from, String to) {
        // Builds keys like "eng-fra", shared by the cache and the "translation.profile." property
        // names.
        return String.format("%s-%s", from, to);
        
    }


}
