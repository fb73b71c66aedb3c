/*
 * Downloads the full-size image behind a tweet photo link and describes it in the answer headers.
 * A twitter.com .../photo/... page is fetched and its og:image meta content replaces the URL; any
 * other URL is switched to its large variant by replacing name=small with name=large. The image is
 * fetched through a proxy chosen for that URL, saved as <name>_large.<ext> in the directory chosen
 * by MCHeaders, thumbnailed and hashed with MD5. mc_doc_collected_date is set before any check,
 * and mc_doc_valid starts false and becomes true only for a usable image.
 */
package com.fenrerex.mediacentric.webcrawler.image;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.camel.MCHeaders;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.HashingUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.ImageUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TwitterImageDownloader extends AbstractMediacentricProcessor {

  private static final Logger LOGGER = LoggerFactory.getLogger(TwitterImageDownloader.class);
  
  /**
   * Group 1 captures the og:image URL; the pattern needs exactly two spaces after "meta" and
   * double quotes around the content, while any single character may stand for the quotes around
   * og:image.
   */
  private static final Pattern IMG_URL_PATTERN = Pattern.compile("<meta  property=.og:image. content=\"([^\"]*)\">");

  /** Group 1 is the value of the "format" query parameter. */
  private static final Pattern FORMAT_PATTERN = Pattern.compile("[?&]format=([^&]*)");

  /*-------------------------------------------------------*/
  /*------------- AbstractMediacentricProcessor -----------*/
  /*-------------------------------------------------------*/

  @Override
  protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
    return CamelUtils.prepareAnswer(exchange, true, true, true, true);
  }

  @Override
  public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
    // Set first, so a disabled or failed download still records when the document was collected.
    answer.setHeader("mc_doc_collected_date", DateHelper.format(new Date(), DateHelper.W3C_FORMATTER));
    
    if (!exchange.getIn().getHeader("mc_tech_download_image", true, boolean.class)) {
        return;
    }

    String url = exchange.getIn().getHeader("mc_doc_link", "", String.class);
    if (url.matches("https?://twitter.com/.*/photo/[^/]*$")) {
      try {
        HttpProxy httpProxy = ProxyProvider.getInstance().getProxyForUrl(url);
        // load HTML
        String pageContent = DownloadUtils.simpleDownload(url, httpProxy).content;
        Matcher matcher = IMG_URL_PATTERN.matcher(pageContent);
        // With no og:image match, the page URL itself stays in url and is downloaded below as is.
        if (matcher.find()) {
          url = matcher.group(1);
          answer.setHeader("mc_doc_link", url);
        }
      } catch (IOException | MediaCentricException ex) {
        // A failed page fetch returns without a placeholder, leaving mc_doc_valid unset by this
        // processor.
        LOGGER.error("Failed to download url " + url, ex);
        return;
      }
    } else {
        // E.g. ...?format=jpg&name=small becomes ...?format=jpg&name=large; URLs without
        // name=small pass unchanged.
        url = url.replace("name=small", "name=large");
    }

    // download to local FS
    String dir = MCHeaders.getLocalDirPath(exchange, answer);
    // Takes the last path segment without its final extension. For example, ".../media/abc.jpg"
    // gives "abc" and "jpg", and the file is saved as "abc_large.jpg".
    // The query string is left out; without a dot, the extension comes from the format parameter.
    String lastSegment = StringUtils.substringAfterLast(url, "/").split("\\?")[0];
    String filename = StringUtils.substringBeforeLast(lastSegment, ".");
    filename = PathUtils.getNormalizedPath(filename);
    String extension = "";
    if (lastSegment.contains(".")) {
      extension = StringUtils.substringAfterLast(lastSegment, ".");
    } else {
      // For ".../media/abc?format=png&name=large" the last segment is "abc", so the extension
      // comes from format and the file is saved as "abc_large.png"; with neither a dot nor format
      // the extension stays empty.
      Matcher formatMatcher = FORMAT_PATTERN.matcher(url);
      if (formatMatcher.find()) {
        extension = formatMatcher.group(1);
      }
    }
    
    // Valid only once a usable image is downloaded (set below)
    answer.setHeader("mc_doc_valid", false);
    try {
      HttpProxy proxy = ProxyProvider.getInstance().getProxyForUrl(url);
      // The thumbnail below is named from filename alone, dropping the _large suffix and the
      // extension.
      File imageFile = DownloadUtils.downloadWithWGET(filename + "_large." + extension, dir, url, proxy);
      // A null or empty file leaves mc_doc_valid false with no placeholder; only an IOException
      // reaches the placeholder branch.
      if ( (imageFile != null) && (FileUtils.sizeOf(imageFile) > 0)) {
        String imageType = FileUtils.getContentType(imageFile.toPath());

        // Generic binary types such as application/octet-stream are deleted and leave every media
        // header unset.
        if (imageType.contains("octet") || imageType.contains("stream")) {
          boolean cleanSuccess = imageFile.delete();
          LOGGER.warn("The dowloaded image of type {} cannot be processed", imageType);
          if (!cleanSuccess) {
            LOGGER.warn("The image cannot be cleaned : {}", imageFile.getCanonicalPath());
          }
        } else {
          // preparing small pic
          File smallImg = new File(dir, filename + ".thumb");

          // generating small image from original picture
          ImageUtils.resizeImageWithHint(
              imageFile, smallImg, -1, 90);
          // adding path to the local image file
          answer.setHeader("mc_doc_media_local_path", imageFile.getAbsolutePath());
          answer.setHeader("mc_doc_media_view_path", PathUtils.getExposedPath(imageFile.getAbsolutePath()));
          
          // add associated resources
          answer.setHeader("mc_doc_image_path", PathUtils.getExposedPath(smallImg.getAbsolutePath()));

          // feeding the answer with hashes
          answer.setHeader("mc_doc_hash_md5", HashingUtils.md5Hex(imageFile));
          // Indicate data are valid
          answer.setHeader("mc_doc_valid", true);
          // feed answer with image content type
          answer.setHeader("mc_doc_content_type", imageType);
          // wa property : disable the processing of content text elements
          CamelUtils.safeSetHeader(answer, "mc_tech_no_texts", "true");
        }
      }
    } catch (IOException ex) {
      LOGGER.error("Failed to download image at " + url + " : " + ex.getMessage());
      // Cannot download image, indicate that data are not valid
      answer.setHeader("mc_doc_valid", false);

      // Any thumbnail path already on the incoming message, or an empty string, goes to
      // ImagePlaceHolder with the default image IMG_DEFAULT_MC and the target directory.
      String imgExposedPath = exchange.getIn().getHeader("mc_doc_image_path", "", String.class);
      ImagePlaceHolder.setImageExposedPathDefault(imgExposedPath,
          answer,
          PathUtils.getLocalPath(ApplicationProperties.getInstance().IMG_DEFAULT_MC),
          dir);
    }
  }

}
