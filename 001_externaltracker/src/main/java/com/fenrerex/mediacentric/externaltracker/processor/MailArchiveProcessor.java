/*
 * Unpacks a mail archive that has arrived as a media. The archive's local file is found from the
 * exposed path header, and its content is extracted into a sibling folder named "mailsFrom_"
 * followed by the archive name. Each extracted file goes to media_generic_processing as a new
 * child document that keeps the archive's mc_ headers. Extraction failures are logged and pushed
 * as a notification. A failure to notify is only logged, so process still returns normally.
 */
package com.fenrerex.mediacentric.externaltracker.processor;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.externaltracker.mailbox.MailArchiveExtractor;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelExecutionException;
import org.apache.camel.Exchange;
import org.apache.camel.ExchangePattern;
import org.apache.camel.impl.DefaultCamelContext;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.impl.DefaultMessage;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This processor handles mails' archive.
 * The goal of this processor is to extract files from a mail's archive
 * and send every single extracted file to the generic media processing.
 */
public class MailArchiveProcessor extends NotificationProcessor
{
	private static final Logger LOGGER = LoggerFactory.getLogger(MailArchiveProcessor.class);

    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange)
    {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception
	{
        String mediaExposePath = exchange.getIn().getHeader("mc_doc_media_exposed_path", "", String.class);
        //Retrieve initial archive
        File mediaLocalFile = PathUtils.getLocalPath(mediaExposePath);
        String archiveName = mediaLocalFile.getName();
        //calling class extracting archives, taking in parameter path of archive needed to extract
        MailArchiveExtractor mailArchiveExtractor = new MailArchiveExtractor();
        // Example: the archive /data/in/box.zip is extracted into /data/in/mailsFrom_box.zip.
        String destinationFolder = mediaLocalFile.getParentFile().getAbsolutePath() + "/mailsFrom_" + archiveName;
        try
        {
            // When the extractor returns null or an empty list, nothing is sent and no
            // notification is raised.
            List<File> files = mailArchiveExtractor.extractFilesFromArchive(mediaLocalFile, destinationFolder);
            if (files != null && !files.isEmpty())
            {
                processFiles(exchange.getIn(), files);
            }
        }
        catch (Exception ex)
        {
            LOGGER.error("Impossible d'extraire les mails " + mediaExposePath + " : ", ex);
            // This inner try keeps a CamelExecutionException from the notifier from escaping the
            // catch block.
            try {
                pushNotifierError("Failed to process mail archive", "Failed to extract mails from mail "
                	+ "archive " + mediaLocalFile.getName() + " : " + ex.getMessage());
            } catch (CamelExecutionException ex2) {
                LOGGER.error("Impossible de générer une notification : ", ex2);
            }
        }
    }

    /**
     * Sends one message per file; a null or empty list does nothing. Each file gets its own header
     * map, so values set for one file never reach another.
     */
    public void processFiles(final ReadOnlyMessageWrapper in, final List<File> fichiers)
    {
        if (fichiers != null && !fichiers.isEmpty())
        {
            for (File fichier : fichiers)
            {
                String mediaLocalPath = fichier.getAbsolutePath();
                Map<String, Object> newHeaders = new HashMap<>();
                // Only headers starting with mc_tech_ or mc_doc_ are copied from the archive's
                // message. Camel and transport headers are left behind.
                newHeaders.putAll(getMCHeaders(in.getHeaders()));
                //remove content_type header because the file is not an archive anymore
                newHeaders.remove("mc_doc_media_type");
                newHeaders.remove("mc_doc_content_type");
                newHeaders.put("mc_doc_media_local_path", mediaLocalPath);
                newHeaders.put("mc_doc_title", fichier.getName());
                // Each file is a document of its own uid, a child of the archive (as MailBoxSplitting sends attachments).
                newHeaders.put("mc_doc_father_uid", in.getHeader("mc_doc_uid", String.class));
                // The new uid comes from MongoTools, given an object holding the feed id, or -1
                // when that header is absent. The archive's uid becomes the father uid set just
                // above.
                newHeaders.put("mc_doc_uid", MongoTools.getMongoID(new MongoDBObject("mc_doc_feed_id", in.getHeader("mc_doc_feed_id", Integer.valueOf(-1), Integer.class)), true));
                // The exposed path is the local path with the LOCAL_BASE_REPOSITORY prefix
                // removed. For example, with base /repo, the path /repo/a/mail.eml becomes
                // /a/mail.eml. A path without that prefix is kept unchanged.
                String exposedPath = StringUtils.removeStart(mediaLocalPath, ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY);
                newHeaders.put("mc_doc_media_exposed_path", exposedPath);
                //Create a camel exchange wrapper needed to send a media view
                CamelContext camelContext = new DefaultCamelContext();
                DefaultMessage message = new DefaultMessage(camelContext);
                message.setExchange(new DefaultExchange(camelContext));
                AnswerMessageWrapper answerMsgWrapper = AnswerMessageWrapper.create(message);
                ReadOnlyExchangeWrapper readOnlyExchangeWrapper = ReadOnlyExchangeWrapper.create(message.getExchange());
                answerMsgWrapper.setBody(mediaLocalPath, String.class);
                answerMsgWrapper.setHeaders(newHeaders);
                MediaViewUtils.gereDefaultMediaview(readOnlyExchangeWrapper, answerMsgWrapper, PathUtils.getLocalPath(exposedPath));
                // InOnly, so the loop goes on to the next file without waiting for a reply.
                mProducer.sendBodyAndHeaders(CamelUtils.prepareEndpoint(false, "media_generic_processing"), ExchangePattern.InOnly, mediaLocalPath, newHeaders);
            }
        }
    }

    /**
     * Filters the headers by key prefix into a new map. For example, mc_doc_uid is kept while
     * CamelFileName is dropped.
     */
    private Map<String, Object> getMCHeaders(Map<String, Object> headers)
    {
        return headers.entrySet().stream()
                .filter(entry -> StringUtils.startsWithAny(entry.getKey(),
                        new CharSequence[] { "mc_tech_", "mc_doc_" }))
                .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }
}
