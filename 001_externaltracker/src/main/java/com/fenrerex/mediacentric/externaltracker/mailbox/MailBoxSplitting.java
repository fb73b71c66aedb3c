/*
 * Turns a mail's file map into separate Camel messages. Key "content" holds the mail body, and the
 * other keys hold attachments. Attachments are walked recursively: archives and mail containers
 * are extracted and their entries handled in turn, while excluded or filtered files go to
 * quarantine with an info notification. Each remaining file is sent asynchronously as a child with
 * a new uid and the father's uid. The collected child uids are then joined into a header of the
 * mail-content message, which is sent synchronously to generic media processing after all children
 * have been sent. Failures while inspecting an attachment go to the external storage error
 * endpoint instead of being thrown.
 */
package com.fenrerex.mediacentric.externaltracker.mailbox;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.file.ArchiveUtils;
import com.fenrerex.mediacentric.commons.io.DownloadFilenameFilter;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ce Processeur a pour vocation de préparer les messages pour être routé sous Camel correctement.
 * 
 */
public class MailBoxSplitting extends AbstractMediacentricProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(MailBoxSplitting.class);

    /**
     * Injected by Camel and used for every send in this class, both the synchronous and the
     * asynchronous ones.
     */
    @Produce
    private ProducerTemplate producer;

    /**
     * Only used to look up the Feed for the mc_doc_feed_id header, which quarantine notifications
     * need.
     */
    private final DataManager dataManager;
    
    public MailBoxSplitting(final DataManager dataManager) {
        this.dataManager=dataManager;
    }
    
    @Override
    protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {

        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer) throws Exception {
        // The body is read as a map from key to absolute path. If the body is missing, or the map
        // is empty, nothing is sent.
        final Map<String, String> filenamesTab = (Map<String, String>) exchange.getIn().getBody(Map.class);
        // Falls back to an empty string and is only used in the skip log.
        String pubUniqueId = exchange.getIn().getHeader("mc_doc_publication_unique_id", StringUtils.EMPTY, String.class);

        if (filenamesTab == null || filenamesTab.isEmpty()) {
            LOGGER.info("MBX | ----------------- DMD DE TRAITEMENT DE " + pubUniqueId + " [SKIPPED]");
        } else {
            final String absFileNameContentMsg = filenamesTab.get("content");
            LOGGER.debug("[Jira 584 & Jira-770] On recupere un file name comme cela : {}", absFileNameContentMsg);
            // Without a "content" entry, the attachments are not processed either, and nothing is
            // sent.
            if((absFileNameContentMsg != null) && (!absFileNameContentMsg.isEmpty())) {

                // The incoming headers are copied so that the new exchange inherits all document
                // metadata without changing the original message.
                final Map<String, Object> newHeadersMsgContent = new HashMap<String, Object>();
                newHeadersMsgContent.putAll(exchange.getIn().getHeaders());

                newHeadersMsgContent.put("mc_doc_media_local_path", absFileNameContentMsg);
                newHeadersMsgContent.put("mc_doc_media_exposed_path",
                        PathUtils.getExposedPath(absFileNameContentMsg));


                // The body map is changed in place so that the mail content is not handled a
                // second time as an attachment child.
                filenamesTab.remove("content");
                String fatherUid = exchange.getIn().getHeader("mc_doc_uid", StringUtils.EMPTY, String.class);
                // Children are processed first so that their uids are known before the father is
                // sent. Because they are sent with asyncSend, they may be handled before or after
                // the father.
                List<String> childUidList = processChild(exchange, answer, filenamesTab, fatherUid, "");
                LOGGER.info("MBX | ----------------- DMD DE TRAITEMENT DE " + absFileNameContentMsg);
                newHeadersMsgContent.put("mc_doc_uid", fatherUid);
                // For example, children "a1" and "b2" give "a1\nb2", and no children give an empty
                // string.
                newHeadersMsgContent.put("mc_doc_children_uid",StringUtils.join(childUidList, "\n"));
                LOGGER.debug("MBX | ----------------- mc_doc_children_uid FOR " + absFileNameContentMsg + " : " +StringUtils.join(childUidList, "\n"));
                final Exchange newExchange = new DefaultExchange(exchange.getContext());
                newExchange.setPattern(ExchangePattern.InOnly);
                newExchange.getIn().setHeaders(newHeadersMsgContent);

                // MediaViewUtils writes into the new exchange's in message for this file, before
                // the body is set.
                MediaViewUtils.gereDefaultMediaview(ReadOnlyExchangeWrapper.create(newExchange), AnswerMessageWrapper.create(newExchange.getIn()),
                        new File(absFileNameContentMsg));

                newExchange.getIn().setBody(absFileNameContentMsg);
                // This is a blocking send, unlike the asyncSend used for children.
                producer.send(CamelUtils.prepareEndpoint(false, "media_generic_processing"), newExchange);
            } else {
                LOGGER.error("MBX | ----------------- Erreur lors de la recuperation du mail : pas de contenu de mail... --> On ne fait rien !");
            }
        }
    }

    /**
     * Returns the uids of every leaf file sent at this level and below. The suffix passed to a
     * recursive call is only the name of the innermost container; it is not added to the current
     * suffix.
     */
    private List<String> processChild(final ReadOnlyExchangeWrapper exchange, final AnswerMessageWrapper answer, final Map<String, String> filenamesTab, String fatherUid, final String pAddToTitle) {
        List<String> childUidList = new ArrayList<String>();
        String lAddToTitle = pAddToTitle;
        if(lAddToTitle==null) lAddToTitle = "";
        // This header may be absent. The feed lookup may then return null, and sendNotifOnError
        // handles a null feed.
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", Integer.class);
        Feed feed = dataManager.getFeed(feedId);
        // Nested maps are HashMaps, so their entries are handled in no fixed order.
        for(String key : filenamesTab.keySet()) {
            boolean isAnArchive = false;
            final String absFileName = filenamesTab.get(key);
            if (absFileName != null && !absFileName.isEmpty()) {
                LOGGER.debug("[Jira 584 & Jira-770] On a le file name suivant : {}", absFileName);
                final DownloadFilenameFilter filterOnExt = new DownloadFilenameFilter();
                final File archiveFile = new File(absFileName);
                String name = archiveFile.getName(); // on récupère le nom en lui même et pas le chemin
                // The filter is checked against the bare file name. Names it rejects go to the
                // quarantine branch below, which copies the file and keeps the original.
                if (filterOnExt.accept(null, name)) {
                    try {
                        final String contentType = FileUtils.getContentType(absFileName);
                        LOGGER.debug("MBX | processChild | for " + absFileName + " CONTENT_TYPE = " + contentType);
                        // The content type is matched by substring. For example,
                        // "application/x-7z-compressed" matches both "7z" and "compressed".
                        if(contentType.contains("tar") 
                                || contentType.contains("7z") 
                                || contentType.contains("rar")
                                || contentType.contains("zip")
                                || contentType.contains("compressed")) {

                            // These headers are written on the original message's answer, and each
                            // archive met during the walk overwrites them. The size given is that
                            // of the archive's parent directory.
                            answer.setHeader("mc_doc_media_local_path", absFileName);
                            answer.setHeader("mc_doc_document_size", FileUtils.sizeOf(archiveFile.getParentFile()));

                            ArchiveUtils arch = new ArchiveUtils(true);
                            Map<String, String> mapFilesInArch = arch.doExtractionArchive(archiveFile);
                            // The extracted entries are handled recursively, so an archive inside
                            // an archive is extracted as well.
                            childUidList.addAll(processChild(exchange, answer, mapFilesInArch, fatherUid, " [ " + name + " ]" ));
                            List<String> listFilePathExcluded = arch.getListFilePathExcluded();
                            if (listFilePathExcluded != null) {
                            	LOGGER.info("MBX | processChild | for " + absFileName + " : listFilenameExcluded.size() = " + listFilePathExcluded.size());
                            	for (String filePathExcluded : listFilePathExcluded) {
                            		File fileSrc = new File( filePathExcluded );
                            		if(fileSrc.exists()) {
                            			// Each excluded file is moved into a quarantine folder per
                            			// feed id. A notification is sent for every excluded path,
                            			// even one that no longer exists on disk.
                            			File dirDest =  new File(ApplicationProperties.getInstance().getProperty("quarantine.storage.dir") + "/" + feedId);
                            			FileUtils.moveFileToDirectory(fileSrc, dirDest, true);
                            		}
                            		sendNotifOnError(exchange, feed, feedId, "Le fichier " + fileSrc.getName() + " de l'archive " + name + " a été mis en quarantaine.");
                            	}
                            } else {
                            	LOGGER.info("MBX | processChild | for " + absFileName + " : Pas de fichier exclu.");
                            }
                            // The archive itself is deleted after extraction, and isAnArchive
                            // stops it from being sent as a child.
                            new File(absFileName).delete();
                            isAnArchive = true;

                            // Disk contents have changed through extraction and deletion, so the
                            // disk-usage endpoint is notified.
                            asyncRequestOnly(ApplicationProperties.getInstance().DISK_USAGE_URI, exchange, answer);
                        } else if (contentType.contains("message/rfc822") || contentType.contains("application/mbox") ||  "pst".equals(FilenameUtils.getExtension(absFileName)) || "msg".equals(FilenameUtils.getExtension(absFileName))) { // archive de mails : on extrait son contenu
                            answer.setHeader("mc_doc_media_local_path", absFileName);
                            answer.setHeader("mc_doc_document_size", FileUtils.sizeOf(archiveFile.getParentFile()));
                            MailArchiveExtractor mailArchiveExtractor = new MailArchiveExtractor();
                            // This joins the parent directory and the file name, so it equals the
                            // container's own absolute path.
                            String destinationFolder = archiveFile.getParentFile().getAbsolutePath() + "/" + name;
                            List<File> listFilesInEml = mailArchiveExtractor.extractFilesFromArchive(archiveFile, destinationFolder);
                            Map<String, String> mapFilesInEml = new HashMap<>();
                            // Keys are bare file names, so two extracted files with the same name
                            // leave one entry: the last one put wins.
                            listFilesInEml.stream().forEach(f -> mapFilesInEml.put(f.getName(), f.getAbsolutePath()));
                            childUidList.addAll(processChild(exchange, answer, mapFilesInEml, fatherUid,  " [ " + name + " ]" ));
                            new File(absFileName).delete();
                            isAnArchive = true;
                            asyncRequestOnly(ApplicationProperties.getInstance().DISK_USAGE_URI, exchange, answer);
                        }
                    } catch (IOException ex) {
                        String messageErr = "Impossible de trouver le content type de " + absFileName + " : " + ex.getLocalizedMessage();
                        LOGGER.warn("MBX | processChild | ----------------- " + messageErr);
                        sendNotifMessage(exchange, messageErr, ex, feedId);
                    } catch (Exception ex) {
                        String messageErr = "Impossible de décompresser le fichier " + absFileName + " : "+ ex.getLocalizedMessage();
                        LOGGER.warn("MBX | processChild | Warning : " + messageErr);
                        sendNotifMessage(exchange, messageErr, ex, feedId);
                    }
                    // Files that are not archives become child documents, and so do archives whose
                    // handling failed early.
                    if (!isAnArchive) {
                        final Map<String, Object> newHeaders = new HashMap<String, Object>();
                        newHeaders.putAll(exchange.getIn().getHeaders());
                        LOGGER.info("MBX | processChild | DMD DE TRAITEMENT (CHILD) DE " + absFileName);
                        String exposedPath = PathUtils.getExposedPath(absFileName);
                        newHeaders.put("mc_doc_media_local_path", absFileName);
                        newHeaders.put("mc_doc_media_exposed_path", exposedPath);
                        // For example, title "T" with a.pdf inside x.zip gives "T [ x.zip ] -
                        // a.pdf". A top-level b.pdf gives "T - b.pdf".
                        String title = exchange.getIn().getHeader("mc_doc_title", "", String.class)+lAddToTitle+" - "+new File(absFileName).getName();
                        newHeaders.put("mc_doc_title", title);
                        // A new uid is built from the feed id, which defaults to -1 when the
                        // header is missing.
                        String childUId = MongoTools.getMongoID(new MongoDBObject("mc_doc_feed_id", exchange.getIn().getHeader("mc_doc_feed_id", Integer.valueOf(-1), Integer.class)), true);
                        childUidList.add(childUId);
                        newHeaders.put("mc_doc_father_uid",fatherUid);
                        newHeaders.put("mc_doc_uid",childUId);
                        final Exchange newExchange = new DefaultExchange(exchange.getContext());
                        newExchange.setPattern(ExchangePattern.InOnly);
                        newExchange.getIn().setHeaders(newHeaders);
                        MediaViewUtils.gereDefaultMediaview(ReadOnlyExchangeWrapper.create(newExchange), AnswerMessageWrapper.create(newExchange.getIn()), new File(absFileName));
                        newExchange.getIn().setBody(absFileName);
                        LOGGER.debug("MBX | processChild | for " + absFileName + " BROACASTER_CATEGORY = " + newHeaders.get("mc_doc_broadcaster_category"));
                        producer.asyncSend(CamelUtils.prepareEndpoint(false, "media_generic_processing"), newExchange);
                    }
                } else {
                    try {
						LOGGER.debug("MBX | processChild | La piece jointe " + name + " fait partie des fichiers à ignorer [IGNORED]");
						File fileSrc =  new File(absFileName);
						if(fileSrc.exists()) {
							// The quarantine path is the quarantine directory, then the feed id,
							// then the file name. The parent folder is created before the copy.
							File fileDest =  new File(ApplicationProperties.getInstance().getProperty("quarantine.storage.dir") + "/"+feedId+"/"  + name);
							FileUtils.ensureDirExists(fileDest.getParentFile());
							FileUtils.copyFile(fileSrc, fileDest);
						}
						sendNotifOnError(exchange, feed, feedId, "La pièce jointe " + name + " a été mise en quarantaine.");
					} catch (IOException ex) {
						// Copy failures are caught here as well, although the message speaks of
						// the notification.
						LOGGER.warn("MBX | processChild | Impossible d'envoyer une notification globale : " + ex.getMessage());
					}
                }
            } else {
                LOGGER.debug("MBX | processChild | Un chemin lie a la cle " + key + " est null ou vide pour le feedid " + feedId + " !! ");
            }
        }
        return childUidList;
    }
   
    /**
     * Sends an info-severity notification to the external storage error endpoint. If the feed is
     * known, it goes in the body with stopRoute set to false; if not, only the feed id header is
     * set. The message is carried as a caught exception so the error handler can read it.
     */
    private void sendNotifOnError(final ReadOnlyExchangeWrapper exchange, Feed feed, Integer feedId,String exceptionMessage) {
        final Exchange errorExchange = new DefaultExchange(exchange.getContext());
        if(feed!=null) {
            errorExchange.getOut().setBody(feed, Feed.class);
            errorExchange.getOut().setHeader("mc_tech__stopRoute", false);
        }else {
            errorExchange.getOut().setHeader("mc_doc_feed_id", feedId);
        }
        errorExchange.getOut().setHeader("mc_tech__severity", "info");
        errorExchange.getOut().setHeader("mc_tech_module", "E-mail");
        errorExchange.setProperty(Exchange.EXCEPTION_CAUGHT, new MediaCentricException(exceptionMessage));
        producer.send(CamelUtils.prepareEndpoint(false, "external_storage_error"), errorExchange);
	}
    
    /**
     * Wraps the original exception as the cause and sets no severity header, unlike
     * sendNotifOnError.
     */
    private void sendNotifMessage(final ReadOnlyExchangeWrapper exchange, String messageErr, Exception ex, Integer feedId) {
        final Exchange errorExchange = new DefaultExchange(exchange.getContext());
        errorExchange.getOut().setHeader("mc_tech_module", "E-mail");
        errorExchange.getOut().setHeader("mc_doc_feed_id", feedId);
        errorExchange.setProperty(Exchange.EXCEPTION_CAUGHT, new MediaCentricException(messageErr, ex));
        producer.send(CamelUtils.prepareEndpoint(false, "external_storage_error"), errorExchange);
    }
    
}
