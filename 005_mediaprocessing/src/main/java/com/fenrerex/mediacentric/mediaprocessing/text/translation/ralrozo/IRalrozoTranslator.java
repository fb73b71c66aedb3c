package com.fenrerex.mediacentric.mediaprocessing.text.translation.ralrozo;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.mediaprocessing.text.translation.FileTranslationRequest;

import java.io.File;
import java.nio.file.Path;

/**
 * Contract for the version-specific engines that RalrozoTranslator builds and delegates to. The
 * wrapper checks null input and the language pair before it calls translate.
 */
public interface IRalrozoTranslator 
{
    /**
     * Translates a sentences from a source language to a target one
     *
     * @param	texts	the texts to translate
     * @param	from	original language of the texts
     * @param	to	     the language in which the returned result should be translated
     * @return          translated texts 
     * @throws	MediaCentricException if the text could not be translated
     */
    String[] translate(String[] texts, LanguageISOCode from, LanguageISOCode to) throws MediaCentricException;

    /**
     * Translates a file from a source language to a target one
     */
    FileTranslationRequest translate(Path pathToTranslate, Path pathToTranslated, LanguageISOCode from, LanguageISOCode to) throws MediaCentricException;
    /**
     * Blocks until the request returned by the file translate completes. RalrozoTranslatorV7
     * returns null here.
     */
    File waitForAsyncResult(FileTranslationRequest fileTranslationRequest);
    
    /**
     * Test si la translation de fichier est disponible
     * @return
     */
    boolean translateFileAvailable();    
    
    /**
     * @return the name of the translation engine
     */
    String getEngine();
    
    /**
     * @return the version of the translation engine
     */
    String getVersion();
    
    /**
     * Check an async request (file)
     * @param requestId
     * @return (null == not done or task not found)
     */
    FileTranslationRequest checkAsyncRequest(String requestId);

}
