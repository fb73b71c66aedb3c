/*
 * Handles one crawled dark-web page message and reports every result as a header on the answer. It
 * works out the content domain and looks up the feed. For feeds created before a fixed cut-over
 * date, it scans stored documents in that domain for one with the same fingerprint. A missing feed
 * or a fingerprint match sets the abort header. Otherwise it assigns the publication id and uid,
 * creates a per-document directory under the feed root, and downloads the exposed HTML and, when
 * the feed enables it, the rasterized page, using client-certificate HTTPS through the default
 * proxy. A failed download is only logged, so the document is still marked valid.
 */
package com.fenrerex.mediacentric.webcrawler.darkwebclient;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.HashingUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.ImageUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationWebServiceProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.rest.utils.RestUtils;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.data.FeedDAO;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.mongodb.DBCursor;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;

import org.apache.camel.Exchange;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link NotificationWebServiceProcessor} for a dark searches documents
 * 
 *
 */
public class DarkSearchDocProcessor extends NotificationWebServiceProcessor {

  // Epoch seconds converted to milliseconds
  private static final Date CRAWLER_DARK_V2_ON_PROD_DATE = new Date(1614940343L * 1000L);
  
  /**
   * Remote repository root that replaceAll swaps for docsUrlsPrefix to form download URLs;
   * replaceAll reads it as a regular expression.
   */
  private static final String DARK_REPOSITORY_REMOTE_PATH = "/opt/fenrerex/data";
  private static final Logger LOGGER = LoggerFactory.getLogger(DarkSearchDocProcessor.class);
  public static final String DEFAULT_THUMBNAIL = ApplicationProperties.getInstance().REPOSITORY
      + "/img/default/defaultwebsite.thumb.jpg";
  private final String docsUrlsPrefix;
  /**
   * Null when no path was given or the file does not exist; passed as is to every HTTPS download.
   */
  private File clientCertificateFile;
  /**
   * Kept whenever a non-empty path was given, even if the certificate file was not found; null
   * otherwise.
   */
  private final String clientCertificatePwd;
  private final FeedDAO feedDAO;

  public DarkSearchDocProcessor(final FeedDAO feedDAO_, final String clientCertificateAbsPath, final String clientCertificatePwd_,
      final String docsUrlsPrefix_) {
    super();
    if (clientCertificateAbsPath != null && !clientCertificateAbsPath.isEmpty() ) {
      clientCertificateFile = new File(clientCertificateAbsPath);
      // A missing certificate only logs an error; construction goes on and downloads are then
      // given a null certificate file.
      if (!clientCertificateFile.exists()) {
          LOGGER.error("ClientCrawler | Le certificat {} est introuvable !", clientCertificateAbsPath);
          clientCertificateFile = null;
      }
      clientCertificatePwd = clientCertificatePwd_;
    }
    else {
      clientCertificateFile = null;
      clientCertificatePwd = null;
    }
    docsUrlsPrefix = docsUrlsPrefix_;
    feedDAO = feedDAO_;
  }

  @Override
  protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
    return CamelUtils.prepareAnswer(exchange, true, true, true, false);
  }

  @Override
  protected void pushDefaultHeaders(AnswerMessageWrapper answer) {
    // No default header specified
  }

  @Override
  public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
    // From Exchange
    String url = getMCHeader(exchange, "mc_doc_link", String.class);
    final String pubIdUnique = getMCHeader(exchange, "mc_doc_publication_unique_id", String.class);
    final String newFingerprint = getMCHeader(exchange, "mc_doc_hash_md5", String.class);

    // Fills answer headers from the URL, the broadcaster among them, which the next step drops
    // when it is the placeholder None.
    MCUtils.analyzeUrl(url, answer);
    // None will not be associated
    if (StringUtils.equalsIgnoreCase("None", answer.getHeader("mc_doc_broadcaster", String.class))) {
      answer.removeHeader("mc_doc_broadcaster");
    }
    boolean similarPageFound = false;
    final String domain = getMCHeader(exchange, "mc_doc_content_provider", String.class);
    final String contentDomain;
    // The provider header wins unless it is blank or 'none' in any letter case, and then the
    // domain comes from the URL. This value both selects the stored documents to compare and is
    // saved as the content provider.
    if (StringUtils.isBlank(domain) || "none".equalsIgnoreCase(domain)) {
        contentDomain = URLUtils.basicGetDomainName(url);
    }
    else {
        contentDomain = domain;
    }
    final Integer feedId = getMCHeader(exchange, "mc_doc_feed_id", Integer.class);
    // The feed is needed for the creation-date check and later for the screenshot setting; without
    // it the message is aborted below.
    final Feed feed = feedDAO.find(feedId);
    if (Objects.nonNull(feed)) {
      // Retrocompatibility with feeds created before the V2 crawler
      final Date feedCreationDate = feed.getCreationDate();
      // Only feeds created before the cut-over date run the fingerprint scan; newer feeds go
      // straight to storing the page.
      if (feedCreationDate.before(CRAWLER_DARK_V2_ON_PROD_DATE)) {
        LOGGER.debug("Searching for similar pages for {} / domain {}", url, contentDomain);
        // try-with-resources closes the cursor even when the loop ends early on a match.
        try (DBCursor dbCursor = MediacentricDaoFactory.getDocumentDao().findDocumentObjectsByContentProvider(contentDomain)) {
                if (dbCursor != null) {
                    LOGGER.debug("found {} existing documents within domain {}", dbCursor.size(), contentDomain);
                    // Stops at the first existing document in the same content domain whose
                    // fingerprint matches the new page's, ignoring case; a page without one matches
                    // none. The URL comparison below only changes which message is logged.
                    while (dbCursor.hasNext() && !similarPageFound) {
                        final MongoDBObject doc = new MongoDBObject(dbCursor.next());
                        final String existingFingerprint = doc.getString("mc_doc_hash_md5");
                        LOGGER.debug("compare with existing doc {} url {} with checksum {}  / domain = {}", doc.getId(), doc.getString("mc_doc_link"),
                                existingFingerprint, contentDomain);
                        if (StringUtils.isEmpty(existingFingerprint)) {
                          LOGGER.warn("GOT NULL FINGERPRINT for uid {}", doc.getId());
                        }
                        if (StringUtils.isNotEmpty(newFingerprint) && StringUtils.equalsIgnoreCase(existingFingerprint, newFingerprint)) {
                            if (StringUtils.equals(url, doc.getString("mc_doc_link"))) {
                              LOGGER.debug("doc uid {} already exists for checked url {}", doc.getId(), url);
                            } else {
                              LOGGER.debug("doc uid {} already exists with same fingerprint and url {}, checked url {}",
                                      doc.getId(), doc.getString("mc_doc_link"), url);
                            }
                            // Ending the loop here leads to the abort header at the bottom instead
                            // of a stored duplicate.
                            similarPageFound = true;
                        }
                    }
                }
        }
      }
    }
    else {
      // Returns at once, so nothing is created on disk for an unknown feed.
      LOGGER.warn("Missing feed id, giving up");
      answer.setHeader("mc_tech_abort_processing", true);
      return;
    }
    if (!similarPageFound) {
      final MongoDBObject mongoDoc = new MongoDBObject();
      // The publication id is the MD5 hex of the URL, so the same URL always yields the same
      // 32-character id.
      final String pubId = HashingUtils.md5Hex(url);
      mongoDoc.put("mc_doc_publication_id", pubId);
      answer.setHeader("mc_doc_publication_id", pubId);
      mongoDoc.put("mc_doc_link", url);
      mongoDoc.put("mc_doc_feed_id", feedId);
      if (StringUtils.isNotEmpty(newFingerprint)) {
          mongoDoc.put("mc_doc_hash_md5", newFingerprint);
      }
      mongoDoc.put("mc_doc_content_provider", contentDomain);
      mongoDoc.put("mc_doc_publication_unique_id", pubIdUnique);

      // A uid on the message means an existing document is updated. Otherwise one is derived from
      // mongoDoc, which serves here only for that derivation.
      String uid = getMCHeader(exchange, "mc_doc_uid", String.class);
      if (uid == null) {
        uid = MongoTools.getMongoID(mongoDoc);
        LOGGER.info("New doc with uid= {} for url {}", uid, url);
        answer.setHeader("mc_doc_uid", uid);
      } else {
        LOGGER.info("Update doc with uid= {} for url {}", uid, url);
      }
      // Precondition: the answer must carry the feed root dir header, because Paths.get throws
      // NullPointerException on a null string.
      final Path parentDirPath = Paths.get(answer.getHeader("mc_tech_feed_root_dir", String.class));
      // childPath throws IOException if the uid resolves outside the root or onto it, which stops
      // processing before any directory is made.
      final Path directoryLocalPath = childPath(parentDirPath, uid);

      if (!directoryLocalPath.toFile().exists()) {
          Files.createDirectories(directoryLocalPath);
      }
      answer.setHeader("mc_doc_directory_local_path", directoryLocalPath.toString());

      //Process Html
      final String docContent = exchange.getIn().getBody(String.class);
      // A blank body leaves any existing content header untouched.
      if (StringUtils.isNotBlank(docContent)) {
        answer.setHeader("mc_doc_content", docContent);
      }
      final String htmlFilePath = getMCHeader(exchange, "mc_doc_media_exposed_path", String.class);

      if (StringUtils.isNotBlank(htmlFilePath)) {
        // Only the last path element is kept, so the local copy lands directly in the document
        // directory.
        final String htmlFileName = Paths.get(htmlFilePath).getFileName().toString();
        // Every occurrence of the remote repository root becomes the HTTP prefix. For example
        // /opt/fenrerex/data/a/p.html becomes <prefix>/a/p.html.
        final String pageUrl = htmlFilePath.replaceAll(DARK_REPOSITORY_REMOTE_PATH, docsUrlsPrefix);
        try {
          // An IOException while fetching or saving skips the media headers but not the rest of
          // processing.
          final InputStream html = RestUtils.rGetSSL(pageUrl, new HashMap<>(), clientCertificateFile, clientCertificatePwd,
                  ProxyProvider.getInstance().getDefaultProxy());

          final File mediaLocalFile = childPath(directoryLocalPath, htmlFileName).toFile();

          FileUtils.copyInputStreamToFile(html, mediaLocalFile);
          answer.setHeader("mc_doc_media_local_path", mediaLocalFile.toString());
          String contentType = answer.getHeader("mc_doc_content_type", String.class);
          // A content type already on the answer is kept; it is guessed from the saved file only
          // when empty.
          if (StringUtils.isEmpty(contentType)) {
             contentType = FileUtils.getContentType(mediaLocalFile.toString());
             answer.setHeader("mc_doc_content_type", contentType);
          }
          if (!StringUtils.isEmpty(contentType)) {
            final String mediaType = MCUtils.getMediaTypeFromContentType(mediaLocalFile.toString(), contentType);
            answer.setHeader("mc_doc_media_type", mediaType);
          }
          else {
              LOGGER.warn("Strange: no content type for file {}, set media_type=text", mediaLocalFile);
              answer.setHeader("mc_doc_media_type", "text");
          }
          //Process web server exposed path
          answer.setHeader("mc_doc_media_view_path", PathUtils.getExposedPath(mediaLocalFile));
        } catch (IOException ex) {
          LOGGER.warn("Unable to get page at URL {}", pageUrl);
          LOGGER.debug("=>", ex);
        }
      }

      // parseBoolean ignores case, so only a setting of 'true' in any case enables screenshots; a
      // missing setting defaults to false.
      final Boolean getScreenshot = Boolean.parseBoolean(feed.getSettingSValue(FeedSettingsEnum.PROC_SCREENSHOT, "false"));
      final String screenshotFilePath = getMCHeader(exchange, "mc_doc_website_rasterized_path", String.class);

      if (getScreenshot && StringUtils.isNotBlank(screenshotFilePath)) {
        LOGGER.debug("Now, we try to get screenshot for doc {} => {}", uid, screenshotFilePath);
        final String screenshotFileName = Paths.get(screenshotFilePath).getFileName().toString();

        if (StringUtils.isNotBlank(screenshotFilePath)) {
          final String screenshotUrl = screenshotFilePath.replaceAll(DARK_REPOSITORY_REMOTE_PATH, docsUrlsPrefix);

          try {
            final InputStream screenshotInputStream = RestUtils.rGetSSL(screenshotUrl, new HashMap<>(), clientCertificateFile,
                                                                  clientCertificatePwd, ProxyProvider.getInstance().getDefaultProxy());
            final File mediaLocalFile = childPath(directoryLocalPath, screenshotFileName).toFile();

            FileUtils.copyInputStreamToFile(screenshotInputStream, mediaLocalFile);

            // Clean the filename by removing space and %20 characters
            final String cleanedFilename = StringUtils.strip(StringUtils.remove(StringUtils.remove(mediaLocalFile.getName(), " "), "%20"));
            // Example: a download saved as 'my shot%20a.png' gives outputBase dir/myshota, so the
            // crop is myshota_crop.png and the thumbnail myshota_thumb.png. The downloaded file
            // keeps its original name.
            final String outputBase = directoryLocalPath + "/" + FilenameUtils.removeExtension(cleanedFilename);
            final File cropOutputFile = new File(outputBase.concat("_crop.png"));
            final File resizeOutputFile = new File(outputBase.concat("_thumb.png"));
            // The thumbnail is resized from the cropped image, so the crop must be written first.
            ImageUtils.crop(mediaLocalFile, cropOutputFile);
            final int sizeKo = 90;
            ImageUtils.resizeImageWithHint(cropOutputFile, resizeOutputFile, -1, sizeKo);
            ImagePlaceHolder.setImageExposedPath(exchange.getIn(), answer, resizeOutputFile);
            //Process web server exposed path
            answer.setHeader("mc_doc_website_rasterized_path", PathUtils.getExposedPath(mediaLocalFile));
          } catch (IOException ex) {
            LOGGER.warn("Unable to get screenshot at URL {}", screenshotUrl);
            LOGGER.debug("=>", ex);
          }
        }
      }
      // Reached whenever no similar page was found, even if both downloads failed.
      answer.setHeader("mc_doc_valid", true);
    } else {
      // A fingerprint match aborts, so the duplicate page is not stored again.
      answer.setHeader("mc_tech_abort_processing", true);
    }
  }

  /**
   * Resolves name under baseDir and rejects results that leave it or equal it. Example: base /r
   * with name 'a' gives /r/a. '..' and 'a/../../x' normalise outside /r and '.' normalises to /r
   * itself, so each throws IOException. The unnormalised child path is what gets returned.
   */
  private static Path childPath(final Path baseDir, final String name) throws IOException {
    final Path child = Paths.get(baseDir.toString(), name);
    final Path base = baseDir.toAbsolutePath().normalize();
    final Path target = child.toAbsolutePath().normalize();
    if (target.equals(base) || !target.startsWith(base)) {
      throw new IOException("Invalid path name: " + name);
    }
    return child;
  }
}
