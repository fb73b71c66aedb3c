package com.fenrerex.mediacentric.mediaprocessing.text.translation.google;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.mediaprocessing.text.translation.FileTranslationRequest;
import com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator;
import com.google.api.gax.longrunning.OperationFuture;
import com.google.cloud.storage.Blob;
import com.google.cloud.storage.Bucket;
import com.google.cloud.storage.BucketInfo;
import com.google.cloud.storage.Storage;
import com.google.cloud.storage.StorageException;
import com.google.cloud.storage.StorageOptions;
import com.google.cloud.translate.Translate;
import com.google.cloud.translate.TranslateException;
import com.google.cloud.translate.TranslateOptions;
import com.google.cloud.translate.Translation;
import com.google.cloud.translate.v3.BatchTranslateMetadata;
import com.google.cloud.translate.v3.BatchTranslateResponse;
import com.google.cloud.translate.v3.BatchTranslateTextRequest;
import com.google.cloud.translate.v3.GcsDestination;
import com.google.cloud.translate.v3.GcsSource;
import com.google.cloud.translate.v3.InputConfig;
import com.google.cloud.translate.v3.LocationName;
import com.google.cloud.translate.v3.OutputConfig;
import com.google.cloud.translate.v3.TranslationServiceClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutionException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Google translation facility.
 *
 */
public class GoogleTranslator implements Translator {

  /** slf4j logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(GoogleTranslator.class);

  /**
   * Translator. Requires the environment variable GOOGLE_APPLICATION_CREDENTIALS to point to the json credentials file
   * loaked from Google console API
   */
  private Translate translator = TranslateOptions.getDefaultInstance().getService();

  /** async calls/results map. */
  private Map<GoogleFileTranslationRequest, OperationFuture> asyncRequests = new HashMap<>();

  /** async translations asked counter. */
  private int jobCounter;

  /** google project storage. */
  private Storage projectStorage = StorageOptions.getDefaultInstance().getService();

  /** project id, set by environment settings of project. */
  private String PROJECT_ID = ApplicationProperties.getInstance().getProperty("key.translation");

  /**
   * Instantiates a new google translator.
   */
  public GoogleTranslator() {

    // Counts the translateFile calls of this instance. Job ids, which also name the destination
    // buckets, are random, so bucket names do not repeat across instances.
    this.jobCounter = 1;

    String GOOGLE_APPLICATION_CREDENTIALS = System.getenv().get("GOOGLE_APPLICATION_CREDENTIALS");

    // A missing variable is only logged and construction still succeeds, so the problem shows up
    // at the first remote call.
    if (Objects.isNull(GOOGLE_APPLICATION_CREDENTIALS)) {
      LOGGER.error("var GOOGLE_APPLICATION_CREDENTIALS not set");
    }
    else {
      LOGGER.info("GOOGLE_APPLICATION_CREDENTIALS is set to {}", GOOGLE_APPLICATION_CREDENTIALS);
    }

    LOGGER.info("translation project id is: {}", PROJECT_ID);
  }

  /*
   * (non-Javadoc)
   *
   * @see com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator#translate(java.lang.String,
   * com.fenrerex.mediacentric.commons.language.LanguageISOCode, com.fenrerex.mediacentric.commons.language.LanguageISOCode)
   */
  @Override
  public String translate(final String q, final LanguageISOCode sourceLanguage, final LanguageISOCode targetLanguage) {

    LOGGER.debug("has to translate: {}", q);

    try {

      LOGGER.debug("translator: {}", translator.getOptions().toString());

      // TranslateException is unchecked and is rethrown as is, not wrapped in MediaCentricException.
      Translation translation = this.translator.translate(q,
          Translate.TranslateOption.sourceLanguage(sourceLanguage.getCode1()),
          Translate.TranslateOption.targetLanguage(targetLanguage.getCode1()));

      LOGGER.debug("text translated: {} ", translation.getTranslatedText());

      return translation.getTranslatedText();
    }
    catch (TranslateException e) {
      LOGGER.error(e.getMessage());
      throw e;
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator#translate(java.lang.String[],
   * com.fenrerex.mediacentric.commons.language.LanguageISOCode, com.fenrerex.mediacentric.commons.language.LanguageISOCode)
   */
  @Override
  public String[] translate(final String[] strings, final LanguageISOCode sourceLanguage,
      final LanguageISOCode targetLanguage) throws MediaCentricException {

    // One remote call per element, in order, so translations[i] belongs to strings[i]. A failure
    // on any element aborts the whole call and returns nothing partial.
    String[] translations = new String[strings.length];
    for (int i = 0; i < strings.length; i++) {
      translations[i] = translate(strings[i], sourceLanguage, targetLanguage);
    }

    return translations;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator#translate(java.util.Collection,
   * com.fenrerex.mediacentric.commons.language.LanguageISOCode, com.fenrerex.mediacentric.commons.language.LanguageISOCode)
   */
  @Override
  public Collection<String> translate(final Collection<String> strings, final LanguageISOCode sourceLanguage,
      final LanguageISOCode targetLanguage) throws MediaCentricException {
    ArrayList<String> translations = new ArrayList<>();

    // Results follow the collection's iteration order, one remote call per element.
    for (String string : strings) {
      translations.add(translate(string, sourceLanguage, targetLanguage));
    }

    return translations;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator#translate(java.util.Map,
   * com.fenrerex.mediacentric.commons.language.LanguageISOCode, com.fenrerex.mediacentric.commons.language.LanguageISOCode)
   */
  @Override
  public Map<Object, String> translate(final Map<Object, String> texts, final LanguageISOCode sourceLanguage,
      final LanguageISOCode targetLanguage) throws MediaCentricException {
    LOGGER.debug("GoogleTranslator: start ");
    // A null map is rejected. An empty map returns Collections.emptyMap(), which callers cannot
    // modify.
    if (texts == null) {
      throw new IllegalArgumentException("The specified map of texts to translate is null.");
    }
    int size = texts.size();
    if (size == 0) {
      LOGGER.debug("GoogleTranslator: empty map! ");
      return Collections.emptyMap();
    }

    // Split into an array for keys and texts
    Object[] keysArray = new Object[size];
    String[] textsArray = new String[size];
    int index = 0;

    // Keys and texts are filled in the same pass, so index i pairs a key with its text whatever
    // the map's iteration order.
    for (Iterator<Object> it = texts.keySet().iterator(); it.hasNext();) {
      Object key = it.next();
      keysArray[index] = key;
      textsArray[index] = texts.get(key);
      index++;
    }

    // Call translate
    String[] translatedTexts = translate(textsArray, sourceLanguage, targetLanguage);
    LOGGER.debug("GoogleTranslator | texts.size() = " + texts.size() + " translatedTexts.length = "
        + translatedTexts.length);
    int translatedSize = translatedTexts.length;

    // Build a map with result
    Map<Object, String> result = new HashMap<>(size);
    for (int i = 0; i < size; i++) {
      // The array overload in this class returns exactly size elements, so every key is kept. A
      // shorter result would drop the trailing keys.
      if (i < translatedSize) {
        result.put(keysArray[i], translatedTexts[i]);
      }
    }

    // Done
    return result;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator#translateFile(java.nio.file.Path,
   * java.nio.file.Path, com.fenrerex.mediacentric.commons.language.LanguageISOCode,
   * com.fenrerex.mediacentric.commons.language.LanguageISOCode)
   */
  @Override
  public FileTranslationRequest translateFile(final Path absolutePathToTranslate, final Path absolutePathToTranslated,
      final LanguageISOCode sourceLanguage, final LanguageISOCode targetLanguage) throws MediaCentricException {

    LOGGER.debug("GoogleTranslator has to translate file : {} from {} to {} into file {}", absolutePathToTranslate,
        sourceLanguage.getCode2b(), targetLanguage.getCode2b(), absolutePathToTranslated);

    // begin translation stage
    jobCounter++;
    GoogleFileTranslationRequest fileTranslationRequest =
        new GoogleFileTranslationRequest(UUID.randomUUID().toString().replace("-", ""), null);

    // The loop waits for the operation inside this block, so the operation finishes before the
    // client is closed.
    try (TranslationServiceClient client = TranslationServiceClient.create()) {

      //
      // 1 - store file to google cloud storage
      //

      LOGGER.debug(" STEP 1 : begin : store to GCS : {}", absolutePathToTranslate);
      // The object name is the file name, so uploading another file with the same name replaces
      // the earlier object.
      String fileToTranslateGCSname = storeToGoogleCloudStorage(absolutePathToTranslate);
      LOGGER.debug(" STEP 1 : completed : stored to GCS : {}", absolutePathToTranslate);

      //
      // 2 - create empty storage bucket dedicated to translated file
      //

      String bucketName = PROJECT_ID + "-" + fileTranslationRequest.getAsyncJobId();
      LOGGER.debug(" STEP 2 : begin : create empty destination bucket named {}", bucketName);
      // The bucket is emptied because its root is the output prefix and waitForAsyncResult
      // downloads any blob whose name contains "translations".
      Bucket emptyDest = getEmptyBucket(bucketName);
      fileTranslationRequest.setDestinationBucket(emptyDest);
      LOGGER.debug(" STEP 2 : end : created empty destination bucket named {}", bucketName);

      //
      // 3 - launch asynchronous translation
      //

      LOGGER.debug(" STEP 3 : begin : ask to translate ");

      // The region is fixed, whatever the project's own settings.
      LocationName parent = LocationName.of(PROJECT_ID, "us-central1");

      GcsSource gcsSource =
          GcsSource.newBuilder().setInputUri(getGcsFileName(fileToTranslateGCSname)).build();

      InputConfig inputConfig =
          InputConfig.newBuilder().setGcsSource(gcsSource).build();

      // The service writes its results under this prefix, the root of the bucket emptied in step
      // 2.
      GcsDestination gcsDestination =
          GcsDestination.newBuilder().setOutputUriPrefix("gs://" + bucketName + "/")
              .build();

      OutputConfig outputConfig =
          OutputConfig.newBuilder().setGcsDestination(gcsDestination).build();

      // build this request to ask async translation http-style
      BatchTranslateTextRequest request =
          BatchTranslateTextRequest.newBuilder().setParent(parent.toString())
              .setSourceLanguageCode(sourceLanguage.getCode1())
              .addTargetLanguageCodes(targetLanguage.getCode1())
              .addInputConfigs(inputConfig).setOutputConfig(outputConfig).build();

      OperationFuture<BatchTranslateResponse, BatchTranslateMetadata> future =
          client.batchTranslateTextAsync(request);

      // register this asynchronous call to manage retrieve result later

      fileTranslationRequest.setResultPath(absolutePathToTranslated.toString());
      // The map is keyed by this request object. waitForAsyncResult must receive the request
      // returned here, from this same instance.
      asyncRequests.put(fileTranslationRequest, future);

      // Polls every 10 seconds, so translateFile blocks until the batch job ends. An interrupt is
      // rethrown as MediaCentricException.
      while (!future.isDone()) {
        LOGGER.debug("Waiting for response...");
        Thread.sleep(10000);
      }

      LOGGER.debug(" STEP 3 : end : translate ");

    }
    catch (TranslateException | InterruptedException | IOException e) {
      LOGGER.error(e.getMessage());
      throw new MediaCentricException(e);
    }

    return fileTranslationRequest;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator#waitForAsyncResult(com.fenrerex.mediacentric.
   * mediaprocessing.text.translation.FileTranslationRequest)
   */
  @Override
  public File waitForAsyncResult(final FileTranslationRequest fileTranslationRequest) {

    LOGGER.debug("FileTranslationRequest : asynJobId = {}, resulPath = {}", fileTranslationRequest.getAsyncJobId(),
        fileTranslationRequest.getResultPath());

    // retrieve the async translation request
    OperationFuture<BatchTranslateResponse, BatchTranslateMetadata> future = asyncRequests.remove(fileTranslationRequest);

    // get the result path and create empty result file

    File outputFile = new File(fileTranslationRequest.getResultPath());

    try {

      // block until response available

      BatchTranslateResponse response = future.get();

      // Display progress.

      LOGGER.debug("Total Characters: {} ", response.getTotalCharacters());
      LOGGER.debug("Translated Characters: {} ", response.getTranslatedCharacters());

      // get result from google storage and save it in result file
      Files.deleteIfExists(outputFile.toPath());
      outputFile.createNewFile();
      // Assumes the request came from translateFile of this class, otherwise ClassCastException.
      Bucket destBucket = ((GoogleFileTranslationRequest) fileTranslationRequest).getDestinationBucket();

      Iterable<Blob> blobs =
          projectStorage.list(destBucket.getName(), Storage.BlobListOption.prefix("")).iterateAll();

      // Each match reopens and truncates the same file, so if several blobs match, only the last
      // one listed remains.
      for (Blob blob : blobs) {
        if (blob.getName().contains("translations")) {
          try (FileOutputStream outputStream = new FileOutputStream(outputFile)) {
            blob.downloadTo(outputStream);
          }
        }
      }

    }
    catch (InterruptedException | ExecutionException | IOException e) {
      // Errors are logged and no file is returned (null), as for the other translators.
      LOGGER.error(e.getMessage());
      return null;
    }

    return outputFile;
  }

  /*
   * (non-Javadoc)
   *
   * @see com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator#translateFileAvailable()
   */
  @Override
  public boolean translateFileAvailable() throws MediaCentricException {
    // Always true, so callers go through translateFile and then waitForAsyncResult.
    return true;
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator#getEngine()
   */
  @Override
  public String getEngine() throws MediaCentricException {
    return "Google Cloud Translation";
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator#getEngineVersion()
   */
  @Override
  public String getEngineVersion() throws MediaCentricException {
    return "";
  }

  /**
   * Helper : store the to-translate file in project bucket.
   * 
   * @param absolutePath
   *          absolute path to the to-translate file.
   * @return the name of file saved in google filesystem.
   * @throws IOException
   *           in case of any error durring file save
   */
  public String storeToGoogleCloudStorage(final Path absolutePath) throws IOException {

    LOGGER.debug("store to GCS {}", absolutePath.toString());

    // A bucket named exactly like the project id is expected to exist and receives every upload.
    Bucket projectBucket = projectStorage.get(PROJECT_ID);

    String fileToTranslateName = absolutePath.getFileName().toString();

    // Names without a dot get an extension from their content, for example "report" becomes
    // "report.html" or "report.txt". Names with any dot are kept unchanged.
    if (!fileToTranslateName.contains(".")) {
      if (FileUtils.isHtmlDocument(absolutePath)) fileToTranslateName += ".html";
      else fileToTranslateName += ".txt";
    }

    projectBucket.create(fileToTranslateName, Files.readAllBytes(absolutePath));

    return fileToTranslateName;
  }

  /**
   * Build gs://-styled "path" to a file stored in google cloud storage.
   * 
   * @param fileName
   *          the name of the file without bucket siffix
   * @return the full file "path" in google cloud storage
   */
  private String getGcsFileName(final String fileName) {
    return "gs://" + PROJECT_ID + "/" + fileName;
  }

  /**
   * Helper : use or create a dedicated bucket for a specific file
   * 
   * @param bucketName
   *          the bucketName.
   * @return fetched or created string bucket.
   */
  public Bucket getEmptyBucket(final String bucketName) {

    Bucket bucket = null;

    LOGGER.debug("inside getEmptyBucket 1 for {}", bucketName);

    try {

      // Any StorageException from get or from the listing below, not only a missing bucket, leads
      // to the create branch.
      bucket = projectStorage.get(bucketName);

      // clean bucket
      LOGGER.debug("Cleaning existing bucket {}", bucketName);
      Iterable<Blob> blobs =
          projectStorage.list(bucketName, Storage.BlobListOption.prefix("")).iterateAll();

      for (Blob blob : blobs) {

        // Deletes only if the blob generation is unchanged since listing. Otherwise the
        // StorageException lands in the catch below.
        blob.delete(Blob.BlobSourceOption.generationMatch());
      }
    }
    catch (StorageException e) {
      LOGGER.debug("Creating new bucket {}", bucketName);
      bucket = projectStorage.create(BucketInfo.of(bucketName));
    }

    LOGGER.debug("inside getEmptyBucket 2 for {}", bucketName);

    return bucket;
  }

  /*
   * (non-Javadoc)
   * 
   * @see
   * com.fenrerex.mediacentric.mediaprocessing.text.translation.Translator#canTranslateFile(java.nio.file.Path)
   */
  @Override
  public boolean canTranslateFile(final Path pathToTranslate) throws MediaCentricException {
    // The check runs on the original name and is case-sensitive, so "notes.TXT" or a dotless
    // plain-text file is refused unless its content is HTML.
    try {
      // getExtension returns the extension without its leading dot
      return FileUtils.isHtmlDocument(pathToTranslate)
          || FilenameUtils.getExtension(pathToTranslate.getFileName().toString()).equals("txt");
    }
    catch (IOException e) {
      LOGGER.error(e.getMessage());
      throw new MediaCentricException(e);
    }
  }
}
