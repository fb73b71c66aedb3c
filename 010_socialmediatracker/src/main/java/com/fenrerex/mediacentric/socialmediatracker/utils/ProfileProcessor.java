/*
 * Receives a serialized affiliation, optionally makes sure its profile image and a small thumbnail
 * exist on disk, then sends a create-or-update request for it and answers with the affiliation's
 * key and JSON. process selects an HTTP proxy from the message headers, parses the body into a
 * Neo4jAffiliation and, unless a header disables it, calls downloadProfileImage. That method fills
 * the image file from a cached copy inside the image repository, otherwise from a download, and
 * falls back to a default image on failure. The image paths it writes into the affiliation are
 * carried by both the update request and the answer.
 */
package com.fenrerex.mediacentric.socialmediatracker.utils;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.download.DownloadUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.HttpProxy;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.ImageUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.commons.proxy.ProxyProvider;
import com.fenrerex.mediacentric.commons.proxy.request.HeaderRequest;
import com.fenrerex.mediacentric.coredb.neo4j.Neo4jAffiliation;
import com.fenrerex.mediacentric.coredb.processor.AffiliationsProcessor;

import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.camel.Exchange;
import org.apache.http.NameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileProcessor extends AbstractMediacentricProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProfileProcessor.class);

    /**
     * Check that a cached image path lies inside the image repository.
     * @param path cached image path
     * @return true if the path resolves inside the image repository
     */
    private static boolean isInImageRepository(String path) {
        try {
            // Both paths are made absolute and normalized before comparison, so ".." segments are
            // resolved: with repository /img, "/img/a/b.png" passes but "/img/../etc/b.png"
            // becomes "/etc/b.png" and fails. Path.startsWith compares whole name elements, so
            // "/img2/b.png" is not inside "/img".
            final Path base = Paths.get(ApplicationProperties.getInstance().IMG_REPOSITORY).toAbsolutePath().normalize();
            return Paths.get(path).toAbsolutePath().normalize().startsWith(base);
        } catch (InvalidPathException ex) {
            // A string that cannot be turned into a path counts as outside the repository.
            return false;
        }
    }
    
    /**
     * Synchronous download of profile image.
     * This function may initiate the download and block until download is ok. 
     * Function has 2 major effects:
     *  -update Affiliation with image path ;
     *  -ensure the file exist at path returned in affiliation (after function processing).
     * @param affiliation
     * @param httpProxy 
     */
    private void downloadProfileImage(Neo4jAffiliation affiliation, HttpProxy httpProxy){
        final String profileImgUrl = affiliation.getProfileImgUrl();
        if(StringUtils.isBlank(profileImgUrl)){
            LOGGER.debug("No profile url found");
            return;
        }
        final String cachedImgUrl = affiliation.getCachedProfileImg();
        // A null path means the affiliation gives no local location for this URL, and the method
        // then leaves the affiliation unchanged.
        final String profileImgPath = affiliation.getImagePathForUrl(profileImgUrl);
        if(profileImgPath!=null) {
            File imgFile = new File(profileImgPath);
            // The thumbnail sits beside the image with an "s_" prefix: for /img/x/123.jpg it is
            // /img/x/s_123.jpg.
            File thumbImgPath = Paths.get(imgFile.getParent(), "s_"+imgFile.getName()).toFile();
            boolean useDefault = false;
            // An image already on disk is reused as is; only its thumbnail may still be rebuilt
            // below.
            if(!imgFile.exists()){
                //image is not downloaded. First download or copy new profile image
                if(StringUtils.isNotEmpty(cachedImgUrl) && !isInImageRepository(cachedImgUrl)) {
                    LOGGER.warn("Cached profile image {} is outside the image repository and is ignored", cachedImgUrl);
                }
                // A cached copy is used only when it is non-empty and inside the repository; any
                // other cached path falls through to a download from the profile URL.
                if(StringUtils.isNotEmpty(cachedImgUrl) && isInImageRepository(cachedImgUrl)) {
                    try {
                        FileUtils.copyFile(new File(cachedImgUrl), imgFile);
                    } catch (IOException ex) {
                        LOGGER.warn("Failed to copy profile image {} from cached file {} : {}", imgFile, cachedImgUrl, ex.getMessage());
                        useDefault = true;
                    }
                } else {
                    try {
                        LOGGER.debug("Downloading profile img url "+profileImgUrl+" to "+profileImgPath+" with proxy "+httpProxy.getHostChain());
                        DownloadUtils.simpleDownload(profileImgUrl, imgFile, httpProxy, new NameValuePair[0]);
                    } catch (IOException | MediaCentricException ex) {
                        LOGGER.warn("Download failed for "+profileImgUrl+". Default profile image will be used.", ex);
                        // Removes a partly written file so that a later call does not find it and
                        // take it for a complete image.
                        if(imgFile.exists())
                            imgFile.delete();
                        useDefault = true;
                    }
                }
                //copy or download failed. Use default profile image instead
                if (useDefault) {
                    // Prefers a broadcaster-specific default, e.g. broadcaster "VK" gives
                    // default/default_profile_vk.png. It falls back to default/default_profile.png
                    // when that file is absent.
                    File defaultFile = Paths.get(ApplicationProperties.getInstance().IMG_REPOSITORY, "default", "default_profile_"+affiliation.getBroadcaster().toLowerCase()+".png").toFile();
                    if (!defaultFile.exists()) {
                        defaultFile = Paths.get(ApplicationProperties.getInstance().IMG_REPOSITORY, "default", "default_profile.png").toFile();
                    }
                    try {
                        FileUtils.copyFile(defaultFile, imgFile);
                    } catch (IOException ex) {
                        LOGGER.error("Failed to copy default file {} to {}: {}", defaultFile, imgFile, ex.getMessage());
                        // Clearing the file skips the thumbnail step and the profile-image update
                        // below, so no image paths are set on the affiliation.
                        imgFile = null;
                    }
                }
            }
            // Holds both for an image that was already present and for one just copied or
            // downloaded.
            if (imgFile!=null && imgFile.exists()) {
                if(!thumbImgPath.exists()){
                    //thumb is missing. Regenerate it.
                    final File downloaded = new File(imgFile.getPath());
                    LOGGER.debug("make small image for affiliation {}", affiliation.getAffiliationKey());
                    try {
                        // Any failure here is only logged; the branch below then uses the full
                        // image as its own thumbnail.
                        ImageUtils.resizeImageWithHint(downloaded, thumbImgPath, -1, 90);
                    } catch (Exception ex) {
                        LOGGER.warn("Resize failed for "+downloaded+". Default profile image will be used.", ex);
                    }
                }

                if(thumbImgPath.exists()){
                    //thumb is available. this is the nominal case.
                    affiliation.setProfileImages(imgFile.toPath(), thumbImgPath.toPath());
                }
                else {
                    //thumb not available. Use the full image as thumb.
                    affiliation.setProfileImages(imgFile.toPath(), imgFile.toPath());
                }
            }
        }
    }
    
    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange inputExchange) {
        return CamelUtils.prepareAnswer(inputExchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        final ReadOnlyMessageWrapper msg = exchange.getIn();
        // The proxy is chosen before the body check, so it is looked up even for messages that are
        // then skipped.
        HttpProxy httpProxy = ProxyProvider.getInstance().getProxyByQuery(HeaderRequest.create(msg.getHeaders(), true));
        if (StringUtils.isBlank(msg.getBody(String.class))){
            LOGGER.debug("NO BODY");
            return;
        }
        // Defaults to -1 when the message has no feed id header.
        final Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);

        Neo4jAffiliation affiliation = new Neo4jAffiliation();
        affiliation.fromJson(msg.getBody(String.class));
        LOGGER.debug("RECEIVED affiliation: {}", affiliation.getAffiliationKey());
        //check if image must be downloaded here (doDownload = true), or is downloaded by another process (doDownload = false)
        boolean doDownload = Boolean.parseBoolean(
                exchange.getIn().getHeader("mc_tech_download_image", "true", String.class)
        );
        // Boolean.parseBoolean yields true only for "true" in any letter case. A missing header
        // therefore downloads, while any other value, such as "yes", skips downloadProfileImage
        // and keeps the image fields from the body.
        if (doDownload)
            downloadProfileImage(affiliation, httpProxy);
        
        // Sent after the image step, so the request carries the image paths set by
        // downloadProfileImage; it goes out through the processor's mProducer.
        AffiliationsProcessor.sendMeCreateOrUpdateRequest(affiliation, feedId, mProducer);
        answer.setHeader("mc_doc_uid", affiliation.getAffiliationKey());
        answer.setBody(affiliation.toJson());
    }
    
}
