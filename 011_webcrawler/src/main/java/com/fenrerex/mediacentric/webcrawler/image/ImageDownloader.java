/*
 * Stores an image for a document and describes it in the answer headers: the URL comes from the
 * incoming headers, and the file is either copied from an already cached local path or downloaded
 * through a proxy chosen from those headers. prepareAnswer builds the answer, then process reads
 * the read-only exchange and writes only to that answer. Download and the path, hash, content-type
 * and validity headers are skipped when mc_tech_download_image is false or a non-empty file
 * already exists at the target path. An absent or empty download sets mc_doc_valid to false and
 * hands the image headers to ImagePlaceHolder.
 */
package com.fenrerex.mediacentric.webcrawler.image;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.MCUtils;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.camel.MCHeaders;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.HashingUtils;
import com.fenrerex.mediacentric.commons.io.ImagePlaceHolder;
import com.fenrerex.mediacentric.commons.io.ImageUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.proxy.request.HeaderRequest;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ImageDownloader extends AbstractMediacentricProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ImageDownloader.class);

    /**
     * Pattern for the per-day folder name, so images from one feed stored on the same day share a
     * directory.
     */
    private final DateFormat SDF = new SimpleDateFormat("yyyyMMdd");

    /*-------------------------------------------------------*/
    /*------------- AbstractMediacentricProcessor -----------*/
    /*-------------------------------------------------------*/

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

        // retrieving URL of the picture to be downloaded
        String url = exchange.getIn().getHeader("mc_doc_download_url", String.class);
        // mc_doc_download_url wins; mc_doc_link is read only when the first header is absent
        // (null), not when it is an empty string.
        if(url == null) {
          url = exchange.getIn().getHeader("mc_doc_link", String.class);
        }
        // Null or empty URL flags the exchange with mc_tech_abort_processing and returns before
        // any other header is set here.
        if (StringUtils.isEmpty(url)) {
            LOGGER.error("Missing URL for image media");
            answer.setHeader("mc_tech_abort_processing", true);
            return;
        }
        
        
        // The empty-string default keeps cachedUrl non-null, so any non-empty value switches to
        // copying that local file instead of fetching over the network.
        String cachedUrl = exchange.getIn().getHeader("mc_tech_media_cached_local_path", "", String.class);
        Boolean cacheMode = !cachedUrl.isEmpty();
        
        
        if(cacheMode){
            LOGGER.info("remote image is already cached here : {}", cachedUrl);
        }
        
        

        // feeding answer with board information
        CamelUtils.safeSetHeader(
                answer, "mc_doc_publication_unique_id", MCUtils.getWebSitePublicationID(url));

        // extract the filename from the URL
        String filename = URLUtils.getFilenameFromUrl(url);

        // clean up the filename
        filename = PathUtils.getNormalizedPath(filename);

        String theDay = SDF.format(new Date());
        // Default directory is LOCAL_STORAGE followed by image/<feed id>/<yyyyMMdd>/, with "lost"
        // for a missing feed id; no separator is inserted after LOCAL_STORAGE itself.
        StringBuilder defaultUrlBuilder = new StringBuilder(ApplicationProperties.getInstance().LOCAL_STORAGE);
        defaultUrlBuilder.append("image").append(File.separator)
                         .append(Objects.toString(exchange.getIn().getHeader("mc_doc_feed_id"), "lost")).append(File.separator)
                         .append(theDay).append(File.separator) ;

        // MCHeaders picks the directory, receiving the path built above as its default.
        String dir = MCHeaders.getLocalDirPath(exchange, answer, defaultUrlBuilder.toString());

        LOGGER.debug("Image localDirPath = " + dir);

        // Marking the media as an image
        answer.setHeader("mc_doc_media_type", "image");

        // Building the image absolute path
        Path imagePath = Paths.get(dir, filename);

        // Checking if the image has to be downloaded
        boolean shouldDownload = exchange.getIn().getHeader("mc_tech_download_image", true, boolean.class);

        // Left unassigned when the download is skipped; every branch inside the condition below
        // assigns it before it is read.
        File imageFile;

        // A non-empty file already at the path counts as stored, so the same URL, feed and day is
        // not fetched twice, while a zero-length leftover is fetched again.
        if (shouldDownload && (!Files.exists(imagePath) || imagePath.toFile().length() <= 0)) {
          
         // Download the image
            if (cacheMode) {
                // get cache image file
                File sourceUrl = new File(cachedUrl);
                
                // create loal image file
                File targetUrl = imagePath.toFile();
                
                LOGGER.info("imageFile -> cache rewriting task : sourceUrl = {}, targetUrl = {}", sourceUrl.getAbsolutePath(), targetUrl.getAbsolutePath());
                // An IOException from this copy is not caught and leaves process, whereas network
                // failures below become a null file.
                FileUtils.copyFile(sourceUrl, targetUrl);
                imageFile = targetUrl;  
            } else {
                
                try {
                    // The proxy is selected from all incoming headers, not from the URL alone.
                    HttpProxy proxy = ProxyProvider.getInstance().getProxyByQuery(HeaderRequest.create(exchange.getIn().getHeaders(),true));
                
                    imageFile = DownloadUtils.downloadWithWGET(filename, dir, url, proxy);
                } catch (IOException ex) {
                    // Null sends the flow to the invalid branch that sets the placeholder image.
                    imageFile = null;
                    LOGGER.error("Failed to download image at " + url + " : " + ex.getMessage());
                }
            }
            
            // So the file was successfully downloaded, checking if it exists and has a non zero length
            if ( (imageFile != null) && (FileUtils.sizeOf(imageFile) > 0)) {
                // Compute image type and reject it if it is not relevant
                String imageType = FileUtils.getContentType(imageFile.toPath());

                // Types containing "octet" or "stream", such as application/octet-stream, are
                // treated as non-images: the file is deleted and no media or validity header is
                // set.
                if (imageType.contains("octet") || imageType.contains("stream")) {
                    boolean cleanSuccess = imageFile.delete();
                    LOGGER.warn("The dowloaded image of type {} cannot be processed", imageType);
                    if (!cleanSuccess) {
                        LOGGER.warn("The image cannot be cleaned : {}", imageFile.getCanonicalPath());
                    }
                } else {

                    String absolutePath;
                    try {
                        LOGGER.debug("---°°°--> " + exchange.getIn().getHeader("mc_doc_uid") + " decoded URL = " + URLDecoder.decode(imageFile.getAbsolutePath(), "UTF-8"));
                        // Percent escapes and plus signs in the stored path are decoded for the
                        // headers, e.g. img%201.jpg or img+1.jpg becomes "img 1.jpg"; the file on
                        // disk keeps its name.
                        absolutePath = URLDecoder.decode(imageFile.getAbsolutePath(), "UTF-8");
                    } catch (UnsupportedEncodingException ex) {
                        absolutePath = imageFile.getAbsolutePath();
                        LOGGER.warn("Doc id is " + exchange.getIn().getHeader("mc_doc_uid", "", String.class) + " - Impossible to decode imgAbsPath " + absolutePath);
                    }

                    // preparing small pic
                    File smallImg = new File(dir, filename + ".thumb");

                    // generating small image from original picture
                    ImageUtils.resizeImageWithHint(
                            imageFile, smallImg, -1, 90);

                    // adding path to the local image file
                    answer.setHeader("mc_doc_media_local_path", absolutePath);
                    // Local path and exposed path are both kept: the first for later file access,
                    // the second as produced by PathUtils.getExposedPath.
                    answer.setHeader("mc_doc_media_view_path", PathUtils.getExposedPath(absolutePath));

                    // add associated resources
                    answer.setHeader("mc_doc_image_path", PathUtils.getExposedPath(smallImg.getAbsolutePath()));

                    // feeding the answer with hashes
                    answer.setHeader("mc_doc_hash_sha1", HashingUtils.sha1Hex(imageFile));
                    // SHA-1 and MD5 are both computed over the full downloaded file.
                    answer.setHeader("mc_doc_hash_md5", HashingUtils.md5Hex(imageFile));
                    // Indicate data are valid
                    answer.setHeader("mc_doc_valid", true);
                    
                    // feed answer with image content type
                    answer.setHeader("mc_doc_content_type", imageType);
                    
                    // wa property : disable the processing of content text elements
                    CamelUtils.safeSetHeader(answer, "mc_tech_no_texts", "true");
                    
                    // Fix image local link
                    if (url.startsWith("file://")) {
                        answer.setHeader("mc_doc_link", ApplicationProperties.getInstance().WEB_SERVER + File.separator + PathUtils.getExposedPath(absolutePath));
                    }
                }
            } else {
                // Cannot download image, indicate that data are not valid


                answer.setHeader("mc_doc_valid",false);
                
                // Any thumbnail path already on the incoming message, or an empty string, is
                // passed to ImagePlaceHolder with the default image IMG_DEFAULT_MC and the target
                // directory.
                String imgExposedPath = exchange.getIn().getHeader("mc_doc_image_path","",String.class);

                ImagePlaceHolder.setImageExposedPathDefault(imgExposedPath,
                                                            answer,
                                                            PathUtils.getLocalPath(ApplicationProperties.getInstance().IMG_DEFAULT_MC),
                                                            dir);
            }
        }

    }
    
}
