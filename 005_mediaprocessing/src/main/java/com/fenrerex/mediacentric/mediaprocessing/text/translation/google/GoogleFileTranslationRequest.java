package com.fenrerex.mediacentric.mediaprocessing.text.translation.google;

import com.fenrerex.mediacentric.mediaprocessing.text.translation.FileTranslationRequest;
import com.google.cloud.storage.Bucket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends basic translation request.
 *
 */
public class GoogleFileTranslationRequest extends FileTranslationRequest {

  /** destination bucket. */
  private Bucket destinationBucket;

  /** slf4j logger. */
  private static final Logger LOGGER = LoggerFactory.getLogger(GoogleFileTranslationRequest.class);

  /**
   * Instantiates a regular translation request.
   *
   * @param asyncJobId
   *          asyncJobId
   * @param resultPath
   *          resultPath
   */
  public GoogleFileTranslationRequest(final String asyncJobId, final String resultPath) {
    // resultPath may be null here. GoogleTranslator passes null and sets the path only once the
    // batch request is built.
    super(asyncJobId, resultPath);
    LOGGER.debug("New translation request asyncJobId = {}, resulPath = {}", asyncJobId, resultPath);
  }

  /**
   * Getter for destination bucket.
   *
   * @return the destinationBucket
   */
  public Bucket getDestinationBucket() {
    return this.destinationBucket;
  }

  /**
   * Sets the destinationBucket.
   *
   * @param destinationBucket
   *          the destinationBucket to set
   */
  public void setDestinationBucket(final Bucket destinationBucket) {
    // Must be set before waitForAsyncResult runs, which lists this bucket to find the translated
    // output.
    this.destinationBucket = destinationBucket;
  }
}
