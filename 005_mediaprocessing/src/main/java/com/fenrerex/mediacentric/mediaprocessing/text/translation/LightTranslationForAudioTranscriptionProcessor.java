/*
 * Translates the speech transcription of a media document as a notification processor step.
 * process looks up the detected document language in the language pairs parsed from the
 * lang.translation property to choose a target, then calls doTranslate. doTranslate either
 * rewrites the translation segments of the media view JSON, when the speech was updated, or
 * translates the ASR text file. The ASR file is translated line by line, or in the translator's
 * file mode, which may run as an async job tracked by a database record. On success the answer
 * carries the translated text, the engine and the target code, and a translated HTML view is
 * built. The pair map and the reverse target are fixed at construction, while the user id is reset
 * on every message that is not bypassed.
 */
package com.fenrerex.mediacentric.mediaprocessing.text.translation;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoProcessing;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.VecsysASRResultParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.camel.Exchange;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LightTranslationForAudioTranscriptionProcessor extends NotificationProcessor {

    /**
     * Langues cible par défaut de la traduction
     */
    private static final String TARGET_LANG_DEFAULT = "eng";

    private final Logger LOGGER = LoggerFactory.getLogger( LightTranslationForAudioTranscriptionProcessor.class );

    /**
     * Read from the bypass.translation property in the constructor; when true, process returns at
     * once with no headers, no user id update and no notification.
     */
    private boolean bypass = false;

    // fabrique pour avoir les code ISO
    private final LanguageISOCodeFactory languageISOCodeFactory;


    // Table des codes langues que l'on peut traduire (dans les deux sens) et leur cible de traduction
    private Map<LanguageISOCode, LanguageISOCode> lngTranslateFromTo;

    /**
     * Target used for a language that the pair map sends to itself, such as a bare "eng" entry. It
     * stays null when no reverse code is given or when initLanguagePairs returns false.
     */
    private LanguageISOCode translateReverse;

    private Translator translator;

    /**
     * With no reverse target, languages mapped to themselves are never translated, and process
     * then reports a failure if notification applies.
     */
    public LightTranslationForAudioTranscriptionProcessor( LanguageISOCodeFactory languageISOCodeFactory, Translator trsl ) {
        this( languageISOCodeFactory, trsl, null );
    }

    /**
     * Returns true only once the updated JSON file is written. It returns false when the media
     * view is empty, the speech map is empty, either segment list is empty, or the write fails.
     * The write still counts as success when no segment was translated.
     */
    private boolean doMediaViewSpeechTranslate( String uid, String mediaLocalPath, LanguageISOCode from, LanguageISOCode to ) throws Exception {

        boolean success = false;

        /* Récupération des données de reconnaissance vocale */
        Map<String, Object> mediaViewJsonMap = MediaViewUtils.loadMediaViewJson( mediaLocalPath, uid, true );

        // An empty map means no media view was loaded, so the method returns false without logging
        // anything.
        if ( !mediaViewJsonMap.isEmpty() ) {
            Map<String, Object> speechResultsMap = ( Map<String, Object> ) MediaViewUtils.getParameter( mediaViewJsonMap, "mc_doc_speech", Collections.emptyMap() );

            if ( speechResultsMap.isEmpty() ) {
                LOGGER.error( "Unable to get speech results for doc {}", uid );
            }
            else {
                List<Map<String, Object>> srcSegmentResultsList = ( List<Map<String, Object>> ) MediaViewUtils.getParameter( speechResultsMap, "mc_tech_source", Collections.emptyList() );
                // The translation list is read in parallel with the source list: segment i of one
                // matches segment i of the other. This relies on the translation list being at
                // least as long as the source list for every selected index.
                List<Map<String, Object>> trSegmentResultsList = ( List<Map<String, Object>> ) MediaViewUtils.getParameter( speechResultsMap, "translation", Collections.emptyList() );

                if ( srcSegmentResultsList.isEmpty() ) {
                    LOGGER.error( "Unable to get source speech segments for doc {}", uid );
                }
                else if ( trSegmentResultsList.isEmpty() ) {
                    LOGGER.warn( "There are no available traduction for document {}", uid );
                }
                else {
                    /* Récupération des segments à traduire */
                    Set<Integer> segmentsIdxToTranslate = new HashSet<>();
                    // Collects the indices of source segments whose original text is not blank.
                    // For example, original texts "a", " " and "b" give indices {0, 2}.
                    int segIdx = 0;
                    for ( Map<String, Object> srcSegment : srcSegmentResultsList ) {
                        String segOriginalText = MediaViewUtils.getParameter( srcSegment, "mc_doc_original_text" );
                        if ( StringUtils.isNotBlank( segOriginalText ) ) {
                            segmentsIdxToTranslate.add( segIdx );
                        }
                        segIdx += 1;
                    }

                    /* Traduction et intégration des résultats */
                    for ( Integer segIdxToTranslate : segmentsIdxToTranslate ) {
                        /* Segments de la transcription source */
                        Map<String, Object> srcSegmentToTranslate = srcSegmentResultsList.get( segIdxToTranslate );
                        // Segments are selected by mc_doc_original_text, but the text actually
                        // sent to the translator is mc_doc_text.
                        String segText = MediaViewUtils.getParameter( srcSegmentToTranslate, "mc_doc_text" );

                        /* Segments de la traduction */
                        Map<String, Object> trSegmentToTranslate = trSegmentResultsList.get( segIdxToTranslate );
                        // Starts from the existing translation, so if the translator throws, the
                        // old text is kept and written back unchanged.
                        String trSegText = MediaViewUtils.getParameter( trSegmentToTranslate, "mc_doc_text" );

                        /* Phase de traduction : des segments de la transcription source vers la traduction */
                        try {
                            trSegText = translator.translate( segText, from, to );
                            LOGGER.debug( "SPEECH UPDATE: segment to translate is {}, and gives: {}", segText, trSegText );
                        } catch ( MediaCentricException ex ) {
                            // A failure on one segment is only logged, and the loop goes on with
                            // the remaining segments.
                            LOGGER.warn( "Translation failed for document uid {} MediaView segment [{}]->{}: {}", new Object[] { uid, segIdxToTranslate, segText, ex.getMessage() } );
                            LOGGER.debug( "=>", ex );
                        }

                        /* Si traduction valide alors mise à jour de mediaViewJson */
                        if ( StringUtils.isNotBlank( trSegText ) ) {
                            LOGGER.debug( "We update translated segment N°{} for document {}", segIdxToTranslate, uid );
                            MediaViewUtils.putParameter( trSegmentToTranslate, "mc_doc_text", trSegText, true );
                        }
                    }

                    /* Ecriture du fichier MediaViewJson mis à jour */
                    try {
                        ObjectMapper mapper = new ObjectMapper();
                        File outputMediaFile = new File( mediaLocalPath );
                        // The result is written next to the media file under a new name, so the
                        // media view that was loaded is left untouched. For uid "42" the name is
                        // mediaview_42-updated.json.
                        String docDirectory = outputMediaFile.getParentFile().getAbsolutePath();
                        String mediaViewJsonFileName = String.format( "mediaview_%s-updated.json", uid );
                        File mediaviewJsonFile = new File( docDirectory + "/" + mediaViewJsonFileName );
                        mapper.writerWithDefaultPrettyPrinter().writeValue( mediaviewJsonFile, mediaViewJsonMap );
                        success = true;
                    } catch ( IOException ioe ) {
                        String errMsg = ioe.getMessage();
                        LOGGER.error( errMsg );
                        LOGGER.debug( "=>", ioe );
                    }
                }
            }
        }

        return success;
    }

    /**
     * Returns true on success and also when translation is skipped because there is no media path
     * or no ASR text file. It returns false on a translation failure, which process turns into an
     * error notification when notification applies.
     */
    private boolean doTranslate( ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer, LanguageISOCode from, LanguageISOCode to ) throws Exception {
        String mediaLocalPath = exchange.getIn().getHeader( "mc_doc_media_local_path", String.class );
        String uid = exchange.getIn().getHeader( "mc_doc_uid", StringUtils.EMPTY, String.class );
        Boolean speechUpdated = exchange.getIn().getHeader( "mc_tech_speech_updated", Boolean.FALSE, Boolean.class );

        boolean ok = false;
        if ( mediaLocalPath != null ) {

            // Only used to decide whether a duplicate-request warning is pushed to the user.
            String procRequest = exchange.getIn().getHeader( "mc_tech_proc_request", StringUtils.EMPTY, String.class );

            // Est-ce que le speech a été mis à jour ?
            if ( speechUpdated ) {
                // The media view path sets no answer headers and builds no translated HTML.
                ok = doMediaViewSpeechTranslate( uid, mediaLocalPath, from, to );
            }
            else {
                // Translate original ASR TXT format file
                File asrTxtFile = new File( PathUtils.getASRTxtPath( mediaLocalPath ) );
                File asrTxtTranslatedFile = new File( PathUtils.getASRTxtTranslatedPath( mediaLocalPath ) );
                if ( asrTxtFile.exists() ) {
                    // The translator's own capability chooses between file mode, where the whole
                    // cleaned file is translated, and line mode, where lines are translated as an
                    // array.
                    if ( translator.translateFileAvailable() ) {
                        // An existing record holding an async job id only triggers a log entry and
                        // an optional warning. The new translation still runs, and the record is
                        // reused and overwritten if the new request is async.
                        MongoProcessing processing = MediacentricDaoFactory.getProcessingDao().findByUidAndType( uid, "translation" );
                        if ( processing != null && !StringUtils.isEmpty( processing.getAsyncJobId() ) ) {
                            LOGGER.info( "An active translation processing request already exists for uid {} with async id= {}", uid, processing.getAsyncJobId() );

                            if ( StringUtils.isNotEmpty( this.getUserId() ) && StringUtils.isNotEmpty( procRequest ) ) {
                                this.pushNotifierWarning( "Document " + uid + " : translation processing request already exists",
                                        "An active translation processing request already exists for this document (job id = " + processing.getAsyncJobId() + ")",
                                        uid );
                            }
                        }
                        else {
                            LOGGER.debug( "No registered processing for uid {} proc {}", uid, "translation" );
                        }

                        try {

                            // The engine header is set before translating and set again on
                            // success.
                            answer.setHeader( "mc_doc_idx_translation_engine", translator.getEngine() );
                            LOGGER.debug( ":::::::: IDX_TRANSLATION_ENGINE for file= {}", translator.getEngine() );

                            // Tags matching <[^>]+> are stripped into a temporary file named after
                            // the ASR path plus ".nob.txt". For example, "<s>Bonjour</s>" becomes
                            // "Bonjour".
                            File cleanFile = new File( asrTxtFile.getAbsolutePath() + ".nob.txt" );
                            String trans = FileUtils.readFileToString( asrTxtFile, "UTF-8" );
                            FileUtils.writeStringToFile( cleanFile, trans.replaceAll( "<[^>]+>", "" ), "UTF-8" );

                            String resultPath = null;
                            try {
                                FileTranslationRequest fileTranslationRequest = translator.translateFile( cleanFile.toPath(), asrTxtTranslatedFile.toPath(), from, to );

                                LOGGER.debug( "AFTER translateFile async= {}", fileTranslationRequest.isAsync() );

                                if ( fileTranslationRequest.isAsync() ) {
                                    // wait for async result, store async job id in database for data recovery
                                    LOGGER.debug( "Store async job id {} for uid {}", fileTranslationRequest.getAsyncJobId(), uid );
                                    // Reusing the record found earlier makes the upsert replace it
                                    // instead of adding a second record for the same uid.
                                    if ( processing == null ) {
                                        processing = new MongoProcessing();
                                    }

                                    processing.setUid( uid );
                                    processing.setProcessingType( "translation" );
                                    processing.setAsyncJobId( fileTranslationRequest.getAsyncJobId() );
                                    if ( StringUtils.isNotEmpty( this.getUserId() ) ) {
                                        processing.setUserId( this.getUserId() );
                                    }
                                    processing.setProcessingState( "running" );
                                    // The record is stored as running before the blocking wait, so
                                    // it exists in the database for as long as the job is pending.
                                    MediacentricDaoFactory.getProcessingDao().upsert( processing );

                                    // blocking code
                                    File translatedFile = translator.waitForAsyncResult( fileTranslationRequest );
                                    // The record is deleted as soon as the wait returns, even when
                                    // no translated file came back, which leaves the result path
                                    // null.
                                    MediacentricDaoFactory.getProcessingDao().deleteById( processing.getId() );
                                    if ( translatedFile != null )
                                        resultPath = translatedFile.getPath();
                                }
                                else {
                                    // In sync mode the translator has already written the result,
                                    // and only its path is taken.
                                    resultPath = fileTranslationRequest.getResultPath();
                                    LOGGER.debug( "Translation done in sync mode for uid {} resultPath= {}", uid, resultPath );
                                }
                            } finally {
                                // The temporary tag-free file is removed whether translation
                                // succeeded, returned nothing or threw.
                                cleanFile.delete();
                            }

                            // A null or empty result path, for example after an async wait that
                            // returned no file, leaves ok false.
                            if ( StringUtils.isNotEmpty( resultPath ) ) {
                                LOGGER.debug( "Translation done for uid {} resultPath= {}", uid, resultPath );

                                File resultFile = new File( resultPath );
                                if ( resultFile.exists() ) {
                                    String translatedContent = FileUtils.readFileToString( resultFile, "UTF-8" );
                                    // The header holds the whole content of the result file, which
                                    // may be the async job's file rather than the ASR translated
                                    // path.
                                    answer.setHeader( "mc_doc_speech_translated", translatedContent );

                                    answer.setHeader( "mc_doc_idx_translation_engine", translator.getEngine() );
                                    answer.setHeader( "mc_doc_target_lang", to.getCode2b() );

                                    ok = true;
                                }
                                else {
                                    LOGGER.warn( "translation failed for uid {} path {}: {}", new Object[] { uid, resultPath, "file not found" } );
                                }
                            }
                            else {
                                LOGGER.warn( "translation failed for uid {} path {}: {}", new Object[] { uid, resultPath, "null or empty result path" } );
                            }
                        }
                        catch ( MediaCentricException ex ) {
                            LOGGER.warn( "translation failed for uid {} path {}: {}", new Object[] { uid, asrTxtFile.getPath(), ex.getMessage() } );
                            // The record is removed here on MediaCentricException, and otherwise
                            // as soon as the wait has ended.
                            if ( processing != null ) {
                                MediacentricDaoFactory.getProcessingDao().deleteById( processing.getId() );
                            }
                        }
                    }
                    else {
                        // Line mode: each line of the ASR file is stripped of tags, all lines are
                        // translated in one call, and the results are joined with "\n" and written
                        // to the translated path.
                        try {
                            Collection<String> lines = FileUtils.readLines( asrTxtFile, "UTF-8" );
                            // For example, lines "<a>Hi</a>" and "Bye" become the inputs "Hi" and
                            // "Bye".
                            String[] inputTexts = new String[lines.size()];
                            int n = 0;
                            for ( String l : lines ) {
                                inputTexts[n++] = l.replaceAll( "<[^>]+>", "" );
                            }

                            LOGGER.info( ":::::::: IDX_TRANSLATION_ENGINE= {}", translator.getEngine() );

                            String[] translatedTexts = translator.translate( inputTexts, from, to );
                            String result = StringUtils.join( translatedTexts, "\n" );
                            FileUtils.writeStringToFile( asrTxtTranslatedFile, result, "UTF-8" );

                            // Joining the result with "\n" and no separator appends one trailing
                            // newline to the header value.
                            answer.setHeader( "mc_doc_speech_translated", StringUtils.join( new String[] { result, "\n" } ) );
                            answer.setHeader( "mc_doc_idx_translation_engine", translator.getEngine() );
                            answer.setHeader( "mc_doc_target_lang", to.getCode2b() );

                            ok = true;
                        } catch ( MediaCentricException | IOException ex ) {
                            LOGGER.warn( "translation failed for uid {} path {}: {}", new Object[] { uid, asrTxtFile.getPath(), ex.getMessage() } );
                        }
                    }
                    // the translated units the HTML media view merges
                    if ( ok && asrTxtTranslatedFile.exists() ) {
                        // The HTML view is built only when the translated text exists at the ASR
                        // translated path, combining it with the ASR meta file.
                        new VecsysASRResultParser().toTranslatedHtml( asrTxtTranslatedFile, new File( PathUtils.getASRMetaPath( mediaLocalPath ) ),
                                new File( PathUtils.getASRHtmlTranslatedPath( mediaLocalPath ) ) );
                    }
                }
                else {
                    LOGGER.warn( "translation skipped for uid {} path {}: {}", new Object[] { uid, asrTxtFile.getPath(), "file not found" } );
                    // A missing ASR file counts as success, so process sends no error notification
                    // for it.
                    ok = true;
                }
            }
        }
        else {
            LOGGER.warn( "translation skipped for uid {}: {}", uid, "no media local path" );
            // A missing media path likewise counts as success and sends no error notification.
            ok = true;
        }
        return ok;
    }

    /**
     * Fills lngTranslateFromTo from lang.translation. For example, "fra-eng, deu" gives fra to
     * eng, and deu to eng with a warning. It returns false only when the property is blank or
     * contains nothing but delimiters, such as ",|". Malformed or unresolved pairs are skipped
     * while the result stays true, even if no pair is added.
     */
    private boolean initLanguagePairs() {
        boolean ok = true;
        //Récupération du String contenant les différentes paires de langues dédiée à la traduction
        String supportedLanguages = ApplicationProperties.getInstance().getProperty( "lang.translation" );
        if ( !StringUtils.isBlank( supportedLanguages ) ) {
            // Découpage de la chaine ayant pour délimiteurs ",", "|" et " " aprés suppression des espaces en trop
            // et récupération de chaque paires de langue, paires de la forme CODE2B-CODE2B (fra-eng par exemple)
            String[] pairesLangSupported = supportedLanguages.split( "[ ,|]+" );
            if ( pairesLangSupported.length > 0 ) {
                for ( String paireLang : pairesLangSupported ) {
                    // Découpage de la paire de langue et ajout dans la Map des langues supportées par la traduction
                    String[] lang = paireLang.split( "-" );
                    switch ( lang.length ) {
                        // cas ou aucune langue cible n'est spécifié
                        case 1: {
                            // On récupère le code ISO de la langue source
                            LanguageISOCode isoLngFrom = languageISOCodeFactory.getLanguageIsoCodeByTrigramm( lang[0] );
                            // A source code that does not resolve is dropped without a warning.
                            if ( !isoLngFrom.equals( LanguageISOCode.UNDEFINED ) ) {
                                // A bare entry falls back to "eng". A bare "eng" therefore maps
                                // eng to itself, which process handles through the reverse target.
                                LanguageISOCode isoLngTo = languageISOCodeFactory.getLanguageIsoCodeByTrigramm( TARGET_LANG_DEFAULT );

                                // On ajoute la paires dans la map contenant les langues supportées
                                lngTranslateFromTo.put( isoLngFrom, isoLngTo );

                                LOGGER.warn( "Problème lors du parsing du champ lang.translation de mediacentric.properties : Pas de la langue cible pour {} --> on utilise la langue cible par défaut ({}) !", lang[0], TARGET_LANG_DEFAULT );
                            }
                            break;
                        }
                        // Cas idéal: les deux langues sont spécifiés
                        case 2: {
                            LanguageISOCode isoLngFrom = languageISOCodeFactory.getLanguageIsoCodeByTrigramm( lang[0] );
                            LanguageISOCode isoLngTo = languageISOCodeFactory.getLanguageIsoCodeByTrigramm( lang[1] );

                            if ( !isoLngFrom.equals( LanguageISOCode.UNDEFINED ) && !isoLngTo.equals( LanguageISOCode.UNDEFINED ) ) {
                                // A later pair with the same source replaces an earlier one. For
                                // example, "fra-eng,fra-deu" leaves fra mapped to deu.
                                lngTranslateFromTo.put( isoLngFrom, isoLngTo );
                            }
                            break;
                        }
                        //Cas ou la paire de langue est mal formé
                        default:
                            // An entry such as "fra-eng-deu" splits into three parts and is
                            // skipped with this warning.
                            LOGGER.warn( "Problème lors du parsing du champ lang.translation de mediacentric.properties : la paire de langues {} est mal formée !", paireLang );
                    }
                }
            }
            else {
                LOGGER.warn( "Problème lors du parsing du champ lang.translation de mediacentric.properties : aucune paire de langues trouvées !" );
                ok = false;
            }
        }
        else {
            ok = false;
        }
        return ok;
    }

    @Override
    protected String getComponent() {
        return "Translation";
    }

    @Override
    protected AnswerMessageWrapper prepareAnswer( Exchange exchange ) {
        return CamelUtils.prepareAnswer( exchange, true, true, true, true );
    }

    /**
     * Constructeur. Ce processor a besoin d'une fabrique pour le code langue, d'un traducteur et, en option, de la langue
     * cible de la traduction inverse
     */
    public LightTranslationForAudioTranscriptionProcessor( LanguageISOCodeFactory languageISOCodeFactory, Translator trsl, String reverse ) {
        // The factory and the map must be set before initLanguagePairs runs, because it uses both.
        // The reverse target is resolved only if parsing returned true, and bypass is read in
        // either case.
        this.languageISOCodeFactory = languageISOCodeFactory;
        lngTranslateFromTo = new HashMap<>();
        translator = trsl;
        if ( initLanguagePairs() ) {
            if ( reverse == null )
                this.translateReverse = null;
            else
                this.translateReverse = this.languageISOCodeFactory.getLanguageIsoCodeByTrigramm( reverse );
        }
        bypass = Boolean.parseBoolean( ApplicationProperties.getInstance().getProperty( "bypass.translation", "false" ) );
    }

    /**
     * Returns the map that process reads, so changes made through it alter which languages are
     * translated.
     */
    public Map<LanguageISOCode, LanguageISOCode> getLngTranslateFromTo() {
        return lngTranslateFromTo;
    }

    @Override
    public void process( ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer ) throws Exception {
        // On récupère la langue du document
        String langPresumed = exchange.getIn().getHeader( "mc_doc_lang_hint", "und", String.class );
        // Language resolution order: mc_doc_lang, then mc_doc_lang_hint, then "und".
        String lang = exchange.getIn().getHeader( "mc_doc_lang", langPresumed, String.class );
        // "yue" is replaced by "chi" before the ISO lookup.
        if ( lang.equals( "yue" ) ) {
            // patch yue => chinois
            LOGGER.debug( "forcing YUE to CHI langCode" );
            lang = "chi";
        }

        // On récupère le code ISO de la langue
        LanguageISOCode lngDetected = languageISOCodeFactory.getLanguageIsoCodeByTrigramm( lang );
        String userId = exchange.getIn().getHeader( "mc_tech_user_id", String.class );
        String procRequest = exchange.getIn().getHeader( "mc_tech_proc_request", StringUtils.EMPTY, String.class );
        String uid = exchange.getIn().getHeader( "mc_doc_uid", StringUtils.EMPTY, String.class );

        // Users are notified only when a user id is present and the processing request is
        // "translation", compared ignoring case.
        boolean doNotify = StringUtils.isNotEmpty( userId ) && StringUtils.equalsIgnoreCase( procRequest, "translation" );

        boolean ok = false;

        if ( bypass ) {
            LOGGER.debug( "Bypassing Translate request for uid {} procRequest {} userId {}", new Object[] { uid, procRequest, userId } );
            return;
        }

        LOGGER.debug( "Translate request for uid {} procRequest {} userId {}", new Object[] { uid, procRequest, userId } );

        // the user of this message (none: no user), not that of the message before
        this.setUserId( userId );

        LanguageISOCode translateTo;
        // A defined language with no pair gives a null target. An undetected language gives
        // UNDEFINED, which equals the detected code and so takes the self-mapped branch below.
        if ( !lngDetected.equals( LanguageISOCode.UNDEFINED ) ) {
            translateTo = lngTranslateFromTo.get( lngDetected );
        }
        else {
            translateTo = LanguageISOCode.UNDEFINED;
        }

        if ( translateTo != null ) {

            // Self-mapped language: it is translated to translateReverse unless there is no
            // reverse target or the reverse target is the same language. In that case ok stays
            // false and an error is pushed if notification applies.
            if ( lngDetected.equals( translateTo ) ) {

                boolean noReverse = ( translateReverse == null ) || lngDetected.equals( translateReverse );

                if ( !noReverse ) {
                    if ( lngDetected.equals( translateTo ) ) {
                        LOGGER.debug( "TRAD: for uid {} lang={}", uid, lngDetected.getCode2b() );
                        ok = doTranslate( exchange, answer, lngDetected, translateReverse );
                    }
                }
            }
            else if ( lngTranslateFromTo.keySet().contains( lngDetected ) ) {
                // The language has a distinct target in the pair map, so the document is
                // translated from the detected language to that target.
                LOGGER.debug( "TRAD: for uid {} lang={}", uid, lngDetected.getCode2b() );
                ok = doTranslate( exchange, answer, lngDetected, translateTo );
            }

            // Also reached when no translation was attempted, because ok is still false.
            if ( doNotify && !ok ) {
                this.pushNotifierError( "Document " + uid + " : translation failed",
                        "Translation error",
                        uid );
            }
        }
        else {
            // No pair exists for a defined language. This is logged, and with notification enabled
            // the error names the unsupported source code.
            LOGGER.debug( "TRAD: for uid {} lang={} not available ! {}", new Object[] { uid, lngDetected.getCode2b(), procRequest } );

            if ( doNotify ) {
                this.pushNotifierError( "Document " + uid + " : translation failed",
                        "Failed to translate Document with uid " + uid + ": unsupported source language " + lngDetected.getCode2b(),
                        uid );
            }
        }
    }

}
