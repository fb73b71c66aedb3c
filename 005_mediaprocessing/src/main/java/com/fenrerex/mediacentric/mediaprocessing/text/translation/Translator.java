package com.fenrerex.mediacentric.mediaprocessing.text.translation;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;

import java.io.File;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Map;

/**
 * Translator interface, for any kind of translation engine.
 */
public interface Translator {

  /**
   * Translates the given string from one language code to another.
   *
   * @param textToTranslate
   *          the text to translate
   * @param sourceLanguage
   *          the source language code
   * @param targetLanguage
   *          the target language code
   * @return the translated string
   * @throws MediaCentricException
   *           thrown if translation crashes
   */
  String translate(String textToTranslate, LanguageISOCode sourceLanguage, LanguageISOCode targetLanguage)
      throws MediaCentricException;

  /**
   * Translates the given strings from one language code to another.
   *
   * @param strings
   *          the strings to translate
   * @param sourceLanguage
   *          source language
   * @param targetLanguage
   *          target language
   * @return the translated strings
   * @throws MediaCentricException
   *           thrown if translation crashes
   */
  String[] translate(String[] strings, LanguageISOCode sourceLanguage, LanguageISOCode targetLanguage)
      throws MediaCentricException;

  /**
   * Translates the given strings from one language code to another.
   *
   * @param strings
   *          the original Strings to be translated
   * @param sourceLanguage
   *          the source language isocode
   * @param targetLanguage
   *          the target language isocode
   * @return the translated strings
   * @throws MediaCentricException
   *           thrown if translation crashes
   */
  Collection<String> translate(Collection<String> strings, LanguageISOCode sourceLanguage,
      LanguageISOCode targetLanguage) throws MediaCentricException;

  /**
   * Group translation of a map of string.
   * <p>
   * The original key value is used to map original strings and translated ones.
   *
   * @param stringsMap
   *          a map with original strings to translate
   * @param sourceLanguage
   *          the source language code
   * @param targetLanguage
   *          the target language code
   * @return a map with translated String
   * @throws MediaCentricException
   */
  Map<Object, String> translate(Map<Object, String> stringsMap, LanguageISOCode sourceLanguage,
      LanguageISOCode targetLanguage) throws MediaCentricException;

  /**
   * Translate a file using the implemented translator.
   *
   * @param absolutePathToTranslate
   *          the file to translate
   * @param absolutePathToTranslated
   *          the path to store the translated text
   * @param sourceLanguage
   *          the source language code
   * @param targetLanguage
   *          the target language code
   * @return file translation request
   * @throws MediaCentricException
   */
  FileTranslationRequest translateFile(Path absolutePathToTranslate, Path absolutePathToTranslated,
      LanguageISOCode sourceLanguage, LanguageISOCode targetLanguage) throws MediaCentricException;

  /**
   * Wait for an asynchronous file translation request response.
   * 
   * @param fileTranslationRequestd
   *          the translation request to wait for response from
   * @return the file with saved translated content
   */
  File waitForAsyncResult(FileTranslationRequest fileTranslationRequestd);

  /**
   * Tell if async call to translate a file is available.
   * 
   * @return true if must call "translateFile" method and "waitForAsyncResult" latter
   * @throws MediaCentricException
   */
  boolean translateFileAvailable() throws MediaCentricException;

  /**
   * This implementation of the translator cant be guaranteed to success while translating all kind of files.
   * 
   * @param pathToTranslate
   *          pathToTranslate a file to translate
   * @return true if this implementation is capable of translating it
   * @throws MediaCentricException
   *           thrown instead of IOException if it occur
   */
  boolean canTranslateFile(Path pathToTranslate) throws MediaCentricException;

  /**
   * The translation engine in use.
   * 
   * @return the translation engine in use.
   * @throws MediaCentricException
   */
  String getEngine() throws MediaCentricException;

  /**
   * Version of engine, for external software only.
   * 
   * @return the version of engine. for external software
   * @throws MediaCentricException
   */
  String getEngineVersion() throws MediaCentricException;

}
