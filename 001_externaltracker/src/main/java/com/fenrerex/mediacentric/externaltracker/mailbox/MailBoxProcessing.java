/*
 * Turns a mail arriving on a Camel exchange into files on disk and a set of document headers for a
 * known feed. process looks up the feed from the mc_doc_feed_id header, builds the title, dates,
 * sender, recipients and a functional key of "mail_" plus the MD5 hex of the message id, then asks
 * MongoDB for a document with that key and feed. Only mails with no match are written out: first
 * the Camel attachments, then the body, which is dispatched on its runtime type to getMultiParts
 * (a recursive walk of nested multiparts), gereUndeliveredMimeMultipart (report mails) or a plain
 * write. getTextFromPart and getHtmlContentImgBase64 serve as helpers. All writers share one
 * content-file stream, the filenamesTab map of logical keys to paths, and an outIsWriting flag
 * that sends only the first body-like part into the content file. The answer carries the merged
 * headers, with filenamesTab as its body; if the feed is missing, an error exchange is sent
 * instead and processing is flagged to abort.
 */
package com.fenrerex.mediacentric.externaltracker.mailbox;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.StringUtils;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.html.HtmlUtils;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.HashingUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.mongodb.DBObject;
import com.sun.mail.dsn.DeliveryStatus;
import com.sun.mail.imap.IMAPMessage;
import com.sun.mail.pop3.POP3Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimeUtility;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Camel processor built on the commons base class: prepareAnswer creates the answer wrapper and
 * process fills its headers and body from the incoming exchange.
 */
public class MailBoxProcessing extends AbstractMediacentricProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(MailBoxProcessing.class);

    /**
     * Taken once per processor instance from the CamelFeedsUtils singleton; it is used only to
     * turn the incoming feed id into a Feed.
     */
    private final DataManager dataManager = CamelFeedsUtils.getInstance().getDataManager();
    // Type par defaut des imagettes
    private static final String MAIL_DEFAULT_IMG = Paths.get(ApplicationProperties.getInstance().LOCAL_PATH_REPOSITORY,
            "img",
            "entities",
            "medium",
            "email.png").toString();

    @Produce
    private ProducerTemplate producer;

    /**
     * All answer construction is delegated to CamelUtils.prepareAnswer, with all four of its flags
     * set to true.
     */
    @Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchangeIn) {
        return CamelUtils.prepareAnswer(exchangeIn, true, true, true, true);
    }

    /**
     * Reads the incoming mail, writes each of its parts under the feed root directory in a folder
     * named after the functional key, and answers with document headers plus a map from logical
     * part keys to file paths. A mail that is already stored is not written again; its existing
     * MongoDB id is reused.
     */
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
        LOGGER.debug(" MBX | MailBoxProcessing [START], instance = " + this);
        // Collects the answer headers; the incoming headers are merged into it last, so any
        // incoming header with the same name replaces a value computed here.
        HashMap<String, Object> headers = new HashMap<>();
        // Maps logical keys such as att_N, img_N, bp_... and content to absolute file paths; this
        // map becomes the answer body, and it stays empty when the mail was already processed.
        Map<String, String> filenamesTab = new HashMap();
        // State shared with getMultiParts; its only key, outIsWriting, records whether some part
        // has already been written into the content file.
        HashMap<String, Object> infos = new HashMap<>();
        // receiving infos
        FileOutputStream out = null;
        // we received the feed id for get others infos from database
        Integer feedId = exchange.getIn().getHeader("mc_doc_feed_id", -1, Integer.class);
        // Used only in the POP3 branch, to tell a single-part body from a multipart one.
        String contentType = exchange.getIn().getHeader(Exchange.CONTENT_TYPE, "", String.class);
        // A missing header gives an empty string, so every mail without a message-id gets the same
        // functional key and is treated as already processed after the first one.
        String message_id = exchange.getIn().getHeader("message-id", "", String.class);

        // Retrieving feed
        Feed feed = dataManager.getFeed(feedId);
        // With no feed, nothing is written; the else branch reports the error and aborts.
        if (feed != null) {

            // Fills the feed headers, including mc_tech_feed_root_dir, which is read further down
            // to build the mail directory.
            CamelFeedsUtils.getInstance().pushFeedInHeaders(headers, feed);

            // MIME encoded-words in the subject are decoded; a missing subject gives "No subject".
            headers.put("mc_doc_title", MimeUtility.decodeText(exchange.getIn().getHeader("subject", "No subject", String.class)));
            String dateReception = exchange.getIn().getHeader("date", "", String.class);
            // S'il y a une date envoyée par le serveur on la prend sinon date de collecte
            Date pubDate = new Date();
            // Without a Date header the collection time is kept, and a Date header that cannot be
            // parsed also falls back to it, with only an error logged.
            if (!dateReception.isEmpty()) {
                try {
                    pubDate = DateHelper.parseDate(dateReception, DateHelper.MAILBOX_FORMATTERS);
                } catch (ParseException ex) {
                    LOGGER.error("MBX | ********** Unable to parse mc_doc_publication_date : " + ex);
                }
            }
            // The pattern writes a literal Z suffix; the time zone used comes from
            // DateHelper.format.
            headers.put("mc_doc_publication_date", DateHelper.format(pubDate, "yyyy-MM-dd'T'HH:mm:ss'Z'"));

            headers.put("mc_doc_collected_date", DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
            //Le noPubUniqueId (mc_doc_publication_unique_id) est une cle fonctionnelle.
            String pubUniqueId = "mail_" + HashingUtils.md5Hex(message_id);
            LOGGER.debug("New mail with id {}  pubDate {}  pubUid {} ", message_id, DateHelper.format(pubDate, "yyyy-MM-dd'T'HH:mm:ss'Z'"), pubUniqueId);
            headers.put("mc_doc_publication_unique_id", pubUniqueId);
            // The sender is stored decoded, in the form it appears in the From header.
            headers.put("mc_doc_content_provider", MimeUtility.decodeText(exchange.getIn().getHeader("from", "", String.class)));
            // To and CC are joined with a comma and a space; for example, To "a@x" with CC "b@y"
            // gives "a@x, b@y", and an empty CC leaves To unchanged.
            String recipients = MimeUtility.decodeText(exchange.getIn().getHeader("to", "", String.class));
            String cc = MimeUtility.decodeText(exchange.getIn().getHeader("CC", "", String.class));
            if (!cc.isEmpty()) {
                recipients = recipients + ", " + cc;
            }
            headers.put("mc_doc_recipient", recipients);
            // chemin complet du fichier email, with the separator the file names are appended after
            String directoryLocalPath = Paths.get((String) headers.get("mc_tech_feed_root_dir"), pubUniqueId).toString() + File.separator;
            // The path ends with the file separator, so every writer below appends a file name to
            // it by plain concatenation.
            headers.put("mc_doc_directory_local_path", directoryLocalPath);

            // Recuperation du document concerne avec cle fonctionnelle (pubUniqueId & mc_doc_feed_id)
            DBObject searchBy = new MongoDBObject("mc_doc_publication_unique_id", pubUniqueId);
            // The lookup key combines the mail hash and the feed id, so the same mail collected by
            // two feeds gives two separate documents.
            searchBy.put("mc_doc_feed_id", feed.getFeedId());
            // Either the id of the existing document or a freshly computed one; it is published as
            // mc_doc_uid in both cases.
            String uid;//   retrieve the most recent document that matches by the published unique id of the given document.
            // The most recent match decides; any older duplicates are not looked at.
            Map<String, Object> mongoDoc = MediacentricDaoFactory.getDocumentDao().findMostRecentDocument(searchBy);

            // A known mail skips all file writing but still produces the full set of headers and
            // an answer with an empty file map.
            if (mongoDoc != null) {
                uid = String.valueOf(mongoDoc.get("_id"));
                LOGGER.debug("MBX | ********** mailCompPath = " + mongoDoc.get(CamelUtils.cleanKeyPrefix("mc_doc_media_local_path", true, false)) + " déjà traité, uid = {}[IGNORED]", uid);
            } else {
                // On determine l'id du document dans MongoDB
                uid = MongoTools.getMongoID(searchBy);
                LOGGER.debug("MBX | ----------------- new mail uid {}  for pubUid {} ", uid, pubUniqueId);
                // The directory is created before any attachment or content file is opened inside
                // it.
                File mailFile = new File(directoryLocalPath);
                FileUtils.ensureDirExists(mailFile);

                // RECUPERATION DU CONTENU --------------------------------------------------------
                LOGGER.debug("MBX | ********** mailCompPath = " + directoryLocalPath);

                // Compose path for content, attachment...
                String msgContentPath = directoryLocalPath + "mail_" + pubUniqueId + ".txt";
                // Cas de mails avec attachment
                Map<String, DataHandler> attachments = exchange.getIn().getAttachments();
                // Attachments that Camel has already extracted from the mail are saved first; the
                // body handling further down skips parts whose file name already exists on disk.
                if (!attachments.isEmpty()) {
                    // i is incremented only after a successful write, so the att_ keys stay
                    // contiguous over the attachments that were saved.
                    int i = 1;
                    for (String name : attachments.keySet()) {
                        try {
                            DataHandler dh = attachments.get(name);
                            LOGGER.debug("MBX | **********  dh.getName() = " + dh.getName());
                            String filename;
                            // The map key serves as a fallback when the data handler has no name
                            // of its own.
                            if (dh.getName() == null) {
                                filename = name;
                            } else {
                                // Decodage des noms de fichier encodes MIME
                                filename = MimeUtility.decodeText(dh.getName());
                            }
                            // Path separators are replaced so the name stays a single component
                            // inside the mail directory.
                            filename = toFileName(filename);
                            // Each attachment is read fully into memory before it is written.
                            byte[] data = exchange.getContext().getTypeConverter().convertTo(byte[].class, dh.getInputStream());
                            LOGGER.debug("MBX | TENTATIVE d'enregistrement de la piece jointe dans : " + directoryLocalPath + filename);
                            // Two attachments whose names map to the same file name write to the
                            // same path, and the later one replaces the earlier file.
                            out = new FileOutputStream(directoryLocalPath + filename);
                            out.write(data);
                            out.flush();
                            filenamesTab.put("att_" + i, directoryLocalPath + filename);
                            i++;
                        } catch (IOException ex) {
                            LOGGER.error("MBX | Piece jointe impossible a traiter : ", ex);
                        } finally {
                            // out is shared with the content write below and is closed after every
                            // attachment, whether or not the write succeeded.
                            IOUtils.closeQuietly(out);
                        }
                    }
                } else {
                    LOGGER.debug("MBX | MailBoxProcessing - Pas de piece jointe dans le IN --> en POP3 il peut y en avoir dans le body sous forme de string...");
                }

                // Ecriture du contenu du mail
                try {
                    // The content file is opened before the dispatch on body type, so it exists
                    // even when no branch writes to it; for example, an IMAP body that is not
                    // multipart/report leaves it empty.
                    out = new FileOutputStream(msgContentPath);
                    // Branch order matters: the IMAP and POP3 types are checked before
                    // MimeMultipart, and anything else falls through to a String conversion.
                    if (exchange.getIn().getBody() instanceof IMAPMessage) {
                        // cas des mails en Undeliverable
                        IMAPMessage msgMail = exchange.getIn().getBody(IMAPMessage.class);
                        LOGGER.warn("MBX | *** (IMAPMEssage) msgMail contentType = " + msgMail.getContentType());

                        if (msgMail.getContentType().startsWith("multipart/report")) {
                            LOGGER.warn("MBX | *** (IMAPMEssage) de type UNDELIVERED MAIL ");
                            // A report body is expected to have MimeMultipart content;
                            // gereUndeliveredMimeMultipart writes its first part into out and the
                            // other parts into files.
                            MimeMultipart mmMail = (MimeMultipart) msgMail.getContent();
                            gereUndeliveredMimeMultipart(mmMail, directoryLocalPath, out, filenamesTab);
                        }
                    } else if (exchange.getIn().getBody() instanceof POP3Message) {
                        // cas des mails non multipart en POP3
                        if (!contentType.startsWith("multipart") && !contentType.contains("boundary")) {
                            // Only single-part POP3 mails are written here, with the content cast
                            // to String; a multipart POP3 body writes nothing to the content file.
                            POP3Message msgMail = (POP3Message) exchange.getIn().getBody(POP3Message.class);
                            LOGGER.warn("MBX | *** (POP3Message) msgMail (NOT MULTIPART) contentType = " + msgMail.getContentType());
                            out.write(((String) msgMail.getContent()).getBytes());
                        }
                    } else if (exchange.getIn().getBody() instanceof MimeMultipart) {
                        // Covers mails whose body Camel delivers as a MimeMultipart: report mails
                        // are routed to the bounce handler, and every other mail is walked part by
                        // part.
                        MimeMultipart msgMail = exchange.getIn().getBody(MimeMultipart.class);
                        LOGGER.info("MBX | *** (MimeMultipart) msgMail contentType = " + msgMail.getContentType());
                        if (msgMail.getContentType().startsWith("multipart/report")) {
                            gereUndeliveredMimeMultipart(msgMail, directoryLocalPath, out, filenamesTab);
                        } else {
                            LOGGER.info("MBX | *** (MimeMultipart) msgMail getCount = " + msgMail.getCount());
                            if (msgMail.getCount() > 0) {
                                // Reset before the walk, so the first non-container part found, at
                                // any depth, becomes the mail body.
                                infos.put("outIsWriting", false);
                                // Running index used to build unique bp_ and img_ names; it
                                // advances once per part, once per extracted inline image, and by
                                // the value returned from each nested walk.
                                Integer indiceAtt = 0;
                                for (int i = 0; i < msgMail.getCount(); i++) {
                                    BodyPart pi = msgMail.getBodyPart(i);
                                    String contentTypePart = pi.getContentType();
                                    LOGGER.debug("MBX | *** (MimeMultipart) msgMail part(" + i + ") getContentType = " + contentTypePart);
                                    // getMultiParts returns an absolute index that already
                                    // includes the value passed in, and here it is added on top of
                                    // that value; for example, starting at 1 with two leaf
                                    // subparts it returns 3, so indiceAtt becomes 4 and then 5
                                    // after the increment at the end of the loop.
                                    if (pi.getContent() instanceof MimeMultipart) {
                                        indiceAtt += getMultiParts(exchange, out, pi, indiceAtt, directoryLocalPath, filenamesTab, infos);
                                    } else {
                                        LOGGER.debug("MBX | *** (MimeMultipart) msgMail part(" + i + ") pi.getContent() NOT INSTANCE OF MimeMultipart | outIsWriting = " + infos.get("outIsWriting"));
                                        try (InputStream is = pi.getInputStream()) {

                                            byte[] data;

                                            // An HTML part is stored with its tags escaped by
                                            // HtmlUtils, and the data-URI images in its raw text
                                            // are saved as separate files.
                                            if (pi.getContentType().contains("text/html")) {
                                                // si le contentType est text/html
                                                String dataStr = exchange.getContext().getTypeConverter().convertTo(String.class, is);
                                                // Extraction des images encodees base64
                                                // transformation de dataStr pour htmlParsingUtils
                                                data = HtmlUtils.escapeTags(dataStr).getBytes();

                                                // Each extracted base64 payload is decoded to
                                                // img_<indiceAtt> in the mail directory, and the
                                                // index is bumped so that later names do not
                                                // collide.
                                                List<String> tabImgInLineB64 = this.getHtmlContentImgBase64(dataStr);
                                                for (String imgInLineB64 : tabImgInLineB64) {
                                                    LOGGER.debug("MBX | ****************** imgInLine (" + indiceAtt + ") = " + imgInLineB64);

                                                    // getParent drops the trailing separator of the mail
                                                    // directory, which is why a slash is added back
                                                    // here.
                                                    String imgInLineName = new File(msgContentPath).getParent() + "/img_" + indiceAtt;
                                                    try (FileOutputStream fosImgInLine = new FileOutputStream(imgInLineName)) {
                                                        fosImgInLine.write(Base64.decodeBase64(imgInLineB64));
                                                        fosImgInLine.flush();
                                                        filenamesTab.put("img_" + indiceAtt, imgInLineName);
                                                        indiceAtt++;
                                                    }
                                                }
                                            } else {
                                                // Non-HTML parts are kept as their raw decoded
                                                // bytes.
                                                data = exchange.getContext().getTypeConverter().convertTo(byte[].class, is);
                                            }

                                            // Only the first leaf part goes into the content file;
                                            // later ones are saved as separate files so the body
                                            // is never concatenated.
                                            if (!((Boolean) infos.get("outIsWriting"))) {
                                                out.write(data);
                                                out.flush();
                                                infos.put("outIsWriting", true);
                                            } else {
                                                // si la partie a un nom de fichier
                                                if (pi.getFileName() != null && !pi.getFileName().isEmpty()) {
                                                    LOGGER.debug("MBX | *** (MimeMultipart) msgMail part(" + i + ") on a deja un corps de mail --> Oulalala  et on a pi.getFileName() = " + MimeUtility.decodeText(pi.getFileName()));
                                                    String filename = toFileName(MimeUtility.decodeText(pi.getFileName()));
                                                    File filePj = new File(directoryLocalPath + filename);
                                                    if (filePj.exists()) {
                                                        LOGGER.debug("MBX | *** (MimeMultipart) msgMail (bp_" + indiceAtt + " _ " + i + ")  la pj " + filename + " a deja ete recuperee precedemment !");
                                                    } else {
                                                        try (FileOutputStream fos = new FileOutputStream(directoryLocalPath + filename)) {
                                                            fos.write(data);
                                                            fos.flush();
                                                        }
                                                        filenamesTab.put("bp_" + indiceAtt + "_" + i, directoryLocalPath + filename);
                                                    }
                                                } else {
                                                    // An unnamed extra part gets a generated name; for
                                                    // example, indiceAtt 2 at part index 2 gives bp_2_2,
                                                    // or bp_2_2.html for an HTML part.
                                                    String filename = "bp_" + indiceAtt + "_" + i;
                                                    LOGGER.debug("MBX | *** (MimeMultipart) msgMail part(" + i + ") on a deja un corps de mail --> Oulalala  et on a filename = " + filename);
                                                    // si le contentType est text/html
                                                    if (pi.getContentType().contains("text/html")) {
                                                        filename += ".html";
                                                    }
                                                    try (FileOutputStream fos = new FileOutputStream(directoryLocalPath + filename)) {
                                                        fos.write(data);
                                                        fos.flush();
                                                    }
                                                    filenamesTab.put("bp_" + indiceAtt + "_" + i, directoryLocalPath + filename);
                                                }
                                            }
                                        }
                                    }
                                    // Every top-level part advances the index, containers
                                    // included.
                                    indiceAtt++;
                                }
                            }
                        }
                    } else // autres cas : corps lu en String
                    {
                        // Fallback for any other body type: Camel converts it to a String, which
                        // is written with the platform default charset.
                        String msgMail = exchange.getIn().getBody(String.class);
                        LOGGER.info("MBX | *** (STRING) msgMail = " + msgMail);
                        out.write(msgMail.getBytes());
                    }
                    // The content key is recorded only when no IOException occurred; after a
                    // failure the answer has no content entry.
                    filenamesTab.put("content", msgContentPath);
                    out.flush();
                    // Closing here and again quietly in finally is harmless, because a second
                    // close on a closed FileOutputStream does nothing.
                    out.close();
                } catch (IOException ex) {
                    // A failure is logged and processing continues, so the answer is still sent
                    // with whatever files were written.
                    LOGGER.error("MBX | Contenu du mail impossible a traiter : ", ex);
                } finally {
                    IOUtils.closeQuietly(out);
                }
            }
            // These headers are set for both new and already known mails.
            headers.put("mc_doc_uid", uid);
            headers.put("mc_doc_valid", true);
            // Every mail document uses the same default email thumbnail from the local repository.
            headers.put("mc_doc_image_path", MAIL_DEFAULT_IMG);

            // The incoming headers are merged last, and message-id is then dropped from the
            // answer.
            headers.putAll(exchange.getIn().getHeaders());
            headers.remove("message-id");
            answer.setHeaders(headers);

            // The body is the file map; it may be empty, or hold only the content key.
            answer.setBody(filenamesTab);
            LOGGER.debug("MBX | MailBoxProcessing [END]");
        } else {
            /*stop processing*/
            Exchange error = new DefaultExchange(exchange.getContext());
            final Message errorOut = error.getOut();
            errorOut.setHeader("mc_tech_module", "E-mail");
            error.getOut().setHeader("mc_doc_feed_id", feedId);
            error.setProperty(Exchange.EXCEPTION_CAUGHT, new MediaCentricException("Ce feed n'existe plus en bdd (mysql)."));
            error.getOut().setBody("Le feed " + feedId + " n'existe plus en bdd", String.class);
            producer.send(CamelUtils.prepareEndpoint(false, "external_storage_error"), error);
            // The caller is told to stop; no headers or body are set on the answer in this branch.
            answer.setHeader("mc_tech_abort_processing", true);

        }
    }

    /**
     * Finds base64 data-URI images in raw HTML and returns their payloads in document order. The
     * text is split on every "img" substring, and each chunk after the first is prefixed with
     * "img" again and matched against the src pattern; the group captured after "base64," is kept
     * when it is non-empty. Chunk 0 is skipped because it holds the text before the first "img";
     * an "img" inside other words also starts a chunk, which then simply fails to match.
     */
    private List<String> getHtmlContentImgBase64(String partMailHtml) throws IOException {
        List<String> listContentBase64 = new ArrayList();
        // Extraction des images encodees base64
        String[] tabImgInLine = partMailHtml.split("img");

        for (int imgI = 1; imgI < tabImgInLine.length; imgI++) {
            String imgInLine = tabImgInLine[imgI];
            LOGGER.debug("MBX | getHtmlContentImgBase64 | ****************** imgInLine (" + imgI + ") = " + imgInLine);
            String contentBase64 = StringUtils.findGroup(Pattern.compile("img src=\".*data.*base64,(.*)\" "), "img" + imgInLine);
            if (contentBase64 != null && !contentBase64.isEmpty()) {
                listContentBase64.add(contentBase64);
            }
        }
        return listContentBase64;
    }

    /**
     * Turns a name taken from a mail into a single file name component.
     */
    private static String toFileName(String name) {
        // Replaces forward and back slashes with underscores, so "a/b\c.pdf" becomes "a_b_c.pdf";
        // null is returned unchanged.
        return name == null ? null : name.replace('/', '_').replace('\\', '_');
    }

    /**
     * Recursive method to recover pj in MimeMultiParts contained in MimeMultiParts...
     */
    private Integer getMultiParts(ReadOnlyExchangeWrapper exchange, FileOutputStream out, BodyPart pi,
            Integer indiceAtt, String mailCompPath, Map<String, String> filenamesTab, Map<String, Object> infos) throws MessagingException, IOException {
        // The part's data source is re-parsed as a new MimeMultipart to reach its subparts.
        DataHandler dhi = pi.getDataHandler();
        LOGGER.debug("MBX | getMultiParts | *** (MimeMultipart) msgMail getDataHandler() = " + dhi + " name = " + dhi.getName());
        MimeMultipart mm = new MimeMultipart(dhi.getDataSource());
        LOGGER.debug("MBX | getMultiParts | *** (MimeMultipart) msgMail from datasource, mm.getCount() = " + mm.getCount());

        // Each subpart is handled in one of three ways: saved under its file name, saved under its
        // Content-ID, or treated as body text, which goes to the content stream if it is the first
        // and to a bp_ file otherwise.
        for (int j = 0; j < mm.getCount(); j++) {
            MimeBodyPart mmpj = (MimeBodyPart) mm.getBodyPart(j);
            if (mmpj.getContent() instanceof MimeMultipart) {
                // The nested parts are handled first. The container part itself then still goes
                // through the filename, content-id and body checks below. This level's counter
                // continues from the index returned by the recursive call.
                indiceAtt = getMultiParts(exchange, out, mmpj, indiceAtt, mailCompPath, filenamesTab, infos);
            }
            // The stream is opened for every subpart, containers included, and closed after that
            // subpart is handled.
            try (InputStream is = mmpj.getInputStream()) {
                LOGGER.debug("MBX | getMultiParts | *** (MimeMultipart) msgMail (" + indiceAtt + ") from datasource, mmp" + j + ".getContentID() = " + mmpj.getContentID() + " - mmp" + j + ".getFileName() = " + mmpj.getFileName() + " - mmp" + j + ".getContentType() = " + mmpj.getContentType());
                boolean doSauv = true;
                // A subpart whose decoded file name already exists in the mail directory is
                // skipped, because it was saved earlier through the Camel attachments or a
                // previous branch.
                if (mmpj.getFileName() != null) {
                    File filePj = new File(mailCompPath + toFileName(MimeUtility.decodeText(mmpj.getFileName())));
                    if (filePj.exists()) {
                        LOGGER.debug("MBX | getMultiParts | *** (MimeMultipart) msgMail (" + indiceAtt + ") from datasource, mmp" + j + " la pj " + MimeUtility.decodeText(mmpj.getFileName())
                                + " a deja ete recuperee precedemment !");
                        doSauv = false;
                    }
                }
                if (doSauv) {
                    // Named subparts are written like attachments and keyed bp_<indiceAtt>_<j>.
                    if (mmpj.getFileName() != null) {
                        LOGGER.debug("MBX | getMultiParts | *** (MimeMultipart) msgMail (" + indiceAtt + ") from datasource, mmp" + j + " avec filename --> Ecriture comme si c'etait une pj !");
                        String filename = toFileName(MimeUtility.decodeText(mmpj.getFileName()));
                        try (FileOutputStream fos = new FileOutputStream(mailCompPath + filename)) {
                            byte[] data = exchange.getContext().getTypeConverter().convertTo(byte[].class, is);
                            fos.write(data);
                            fos.flush();
                        }
                        filenamesTab.put("bp_" + indiceAtt + "_" + j, mailCompPath + filename);
                    } else if (mmpj.getContentID() != null && !mmpj.getContentID().isEmpty()) {
                        String contentId;
                        if (mmpj.getContentID().equalsIgnoreCase("<>")) {
                            contentId = "bp_" + indiceAtt + "_" + j;
                        } else {
                            contentId = toFileName(mmpj.getContentID().replace("<", "").replace(">", ""));
                        }
                        LOGGER.debug("MBX | getMultiParts | *** (MimeMultipart) msgMail (" + indiceAtt + ") from datasource, mmp" + j + " contentId extrait/constitué = " + contentId);
                        // An id that is left empty after the brackets are stripped is logged and
                        // its subpart is not saved.
                        if (!contentId.isEmpty()) {
                            try (FileOutputStream fos = new FileOutputStream(mailCompPath + contentId)) {
                                byte[] data = exchange.getContext().getTypeConverter().convertTo(byte[].class, is);
                                fos.write(data);
                                fos.flush();
                            }
                            filenamesTab.put("bp_" + indiceAtt, mailCompPath + contentId);
                        } else {
                            LOGGER.debug("MBX | getMultiParts | *** (MimeMultipart) msgMail (" + indiceAtt + ") from datasource, mmp" + j + " [IGNORED] ");
                        }
                    } else {
                        // A subpart with neither a file name nor a Content-ID is treated as body
                        // text.
                        LOGGER.debug("MBX | getMultiParts | *** (MimeMultipart) msgMail (" + indiceAtt + ") from datasource, mmp" + j + " content-type : " + mmpj.getContentType() + " Sans contentId et sans filename ! outIsWriting = " + infos.get("outIsWriting"));
                        // The first such subpart in the whole mail goes into the shared content
                        // stream; the flag lives in infos, so it holds across recursion levels and
                        // the caller's loop.
                        if (!((Boolean) infos.get("outIsWriting"))) {
                            byte[] data;
                            // 1er cas -> on prend le html
                            if (mmpj.getContentType().contains("text/html")) {
                                LOGGER.debug("MBX | getMultiParts | ****************** CAS TEXT/HTML");
                                String dataStr = exchange.getContext().getTypeConverter().convertTo(String.class, is);

                                // Extraction des images encodees base64
                                // transformation de dataStr pour htmlParsingUtils
                                data = HtmlUtils.escapeTags(dataStr).getBytes();

                                // Inline images found here are keyed bp_<indiceAtt>, whereas
                                // process uses img_ keys for the same kind of image; each image
                                // advances the index.
                                List<String> tabImgInLineB64 = this.getHtmlContentImgBase64(dataStr);
                                for (String imgInLineB64 : tabImgInLineB64) {
                                    LOGGER.debug("MBX | getMultiParts | ****************** imgInLine (" + indiceAtt + ") = " + imgInLineB64);

                                    String imgInLineName = mailCompPath + "img_" + indiceAtt;
                                    try (FileOutputStream fosImgInLine = new FileOutputStream(imgInLineName)) {
                                        fosImgInLine.write(Base64.decodeBase64(imgInLineB64));
                                        fosImgInLine.flush();
                                        filenamesTab.put("bp_" + indiceAtt, imgInLineName);
                                        indiceAtt++;
                                    }
                                }
                            } else { // 2eme cas -> on prend les bytes
                                LOGGER.debug("MBX | getMultiParts | ****************** CAS TEXT/PLAIN ou AUTRE");
                                data = exchange.getContext().getTypeConverter().convertTo(byte[].class, is);
                            }

                            out.write(data);
                            out.flush();
                            // From here on, body-like subparts go to their own files instead of
                            // the content file.
                            infos.put("outIsWriting", true);
                        } else {
                            // Later body-like subparts get generated names; an HTML one keeps the
                            // .txt and gains .html, so indiceAtt 4 at subpart 1 gives
                            // bp_4_1.txt.html.
                            String filename = "bp_" + indiceAtt + "_" + j + ".txt";
                            // si le contentType est text/html, personnalisé les noms de fichier
                            if (mmpj.getContentType().contains("text/html")) {
                                filename += ".html";
                            }
                            try (FileOutputStream fos = new FileOutputStream(mailCompPath + filename)) {
                                byte[] data = exchange.getContext().getTypeConverter().convertTo(byte[].class, is);
                                fos.write(data);
                                fos.flush();
                            }
                            filenamesTab.put("bp_" + indiceAtt + "_" + j, mailCompPath + filename);
                        }
                    }
                }
            }
            // Each subpart advances the index once, after any advance made by the recursive call
            // or by image extraction.
            indiceAtt++;
        }
        // The returned value is the next free index, counting from the value passed in rather than
        // from zero.
        return indiceAtt;
    }

    /**
     * Handles a report mail such as a bounce: part 0 is the readable notice and is written to out,
     * and every later part is saved as a file in the mail directory. An embedded message whose
     * content is a multipart is handled by recursing with that message's own .eml stream as out,
     * so its text lands in that file and its attachments go to the same directory and file map.
     */
    private void gereUndeliveredMimeMultipart(MimeMultipart mmMail, String mailCompPath, FileOutputStream out, Map<String, String> filenamesTab) throws MessagingException, IOException {

        LOGGER.debug("MBX | *** (MimeMultipart) mmMail nbPart = " + mmMail.getCount());

        if (mmMail.getCount() > 0) {
            LOGGER.debug("MBX | ********** PART 0 **********");
            Part p = mmMail.getBodyPart(0);

            LOGGER.debug("MBX | ********** MIMETYPE = " + p.getContentType() + " **********");
            if (p.isMimeType("multipart/alternative")
                    || p.isMimeType("multipart/mixed")
                    || p.isMimeType("multipart/*")) {
                // When no text can be extracted, nothing is written, but the stream is still
                // flushed.
                String text = getTextFromPart(p);
                if (text != null) {
                    out.write(text.getBytes());
                }
                out.flush();
            } else {
                LOGGER.debug("MBX | ********** CONTENT = " + p.getContent() + " **********");
                // A part 0 that is not multipart has its content cast to String, as a text part
                // would give.
                out.write(((String) p.getContent()).getBytes());
                out.flush();
            }

            if (mmMail.getCount() > 1) {
                /*Write PJs*/
                for (int i = 1; i < mmMail.getCount(); i++) {
                    Part pj = mmMail.getBodyPart(i);

                    LOGGER.info("MBX | ********** PART " + i + "********** PJ getContentType : " + pj.getContentType());
                    /*Is Attachement is also an email..*/
                    if (pj.getContentType().startsWith("message/")) {
                        if ("message/rfc822".equalsIgnoreCase(pj.getContentType())) {
                            MimeBodyPart nestedPart = (MimeBodyPart) pj;
                            MimeMessage nestedMsg = (MimeMessage) nestedPart.getContent();

                            // An embedded message with plain string content is copied as-is into a
                            // .eml file.
                            if (nestedMsg.getContent() instanceof String) {//si c'est une string ça part comme ça
                                LOGGER.info("MBX | ********** PART " + i + "********** PJ nestedMsg (String) : " + nestedMsg.getContent());
                                FileOutputStream outIntern = null;
                                try {
                                    // The file name comes from the decoded subject, for example
                                    // "Hello" gives Hello.eml; with no subject, part index 2 gives
                                    // pj_2.eml.
                                    String filenamePJ = nestedMsg.getSubject() == null ? null : MimeUtility.decodeText(nestedMsg.getSubject());
                                    if (filenamePJ == null || filenamePJ.isEmpty()) {
                                        filenamePJ = "pj_" + i + ".eml";
                                    } else {
                                        filenamePJ = filenamePJ + ".eml";
                                    }
                                    outIntern = new FileOutputStream(mailCompPath + toFileName(filenamePJ));
                                    outIntern.write(((String) nestedMsg.getContent()).getBytes());
                                    outIntern.flush();
                                } catch (IOException ex) {
                                    LOGGER.warn("MBX | Problème d'écritue d'une des PJ undeliveryStatus : " + ex.getMessage());
                                } finally {
                                    IOUtils.closeQuietly(outIntern);
                                }

                            } else {
                                // A multipart embedded message goes back through this same method
                                // with its own output stream.
                                MimeMultipart nestedMsgMultipart = (MimeMultipart) nestedMsg.getContent();

                                FileOutputStream outIntern = null;
                                try {
                                    String filenamePJ = nestedMsg.getSubject() == null ? null : MimeUtility.decodeText(nestedMsg.getSubject());
                                    if (filenamePJ == null || filenamePJ.isEmpty()) {
                                        filenamePJ = "pj_" + i + ".eml";
                                    } else {
                                        filenamePJ = filenamePJ + ".eml";
                                    }
                                    outIntern = new FileOutputStream(mailCompPath + toFileName(filenamePJ));
                                    this.gereUndeliveredMimeMultipart(nestedMsgMultipart, mailCompPath, outIntern, filenamesTab);
                                    outIntern.flush();
                                } catch (IOException ex) {
                                    LOGGER.warn("MBX | Problème d'écritue d'une des PJ undeliveryStatus : " + ex.getMessage());
                                } finally {
                                    IOUtils.closeQuietly(outIntern);
                                }
                            }
                        } else if ("message/delivery-status".equalsIgnoreCase(pj.getContentType())) {
                            // The delivery report is written by DeliveryStatus.writeTo under a
                            // fixed name, so a second report in the same mail replaces the first
                            // file.
                            MimeBodyPart nestedMsg = (MimeBodyPart) pj;
                            DeliveryStatus delivStatus = (DeliveryStatus) nestedMsg.getContent();
                            FileOutputStream outIntern = null;
                            try {
                                if (delivStatus != null) {
                                    outIntern = new FileOutputStream(mailCompPath + "undeliveryStatus.txt");
                                    delivStatus.writeTo(outIntern);
                                    outIntern.flush();
                                } else {
                                    LOGGER.warn("MBX | undeliveryStatus is null.... ");
                                }
                            } catch (IOException ex) {
                                LOGGER.warn("MBX | Problème d'écritue d'une des PJ undeliveryStatus : " + ex.getMessage());
                            } finally {
                                IOUtils.closeQuietly(outIntern);
                            }
                        } else {
                            LOGGER.debug("MBX | ********** PJ contentType " + pj.getContentType() + "  inattendue... content = " + pj.getContent());
                        }
                    } else {// sinon simple PJ
                        LOGGER.debug("MBX | ********** read PJ content  ....  ");
                        // The name is the text that findGroup captures after "name=" in the
                        // Content-Type value, or empty when there is none.
                        String filenamePJ = StringUtils.findGroup(Pattern.compile("name=(.*)"), pj.getContentType(), "");
                        LOGGER.debug("MBX | ********** 1- PJ filename = " + filenamePJ);
                        if (filenamePJ.isEmpty()) {
                            // Unnamed parts all fall back to "pj", so they share one path while
                            // keeping distinct bp_<i> keys.
                            filenamePJ = "pj";
                        }
                        filenamePJ = toFileName(filenamePJ);
                        try (FileOutputStream outIntern = new FileOutputStream(mailCompPath + filenamePJ)) {
                            // The part's input stream is read, with its transfer encoding
                            // decoded.
                            outIntern.write(IOUtils.toByteArray(pj.getInputStream()));
                            outIntern.flush();
                            // Simple attachments are keyed by their part index alone.
                            filenamesTab.put("bp_" + i, mailCompPath + filenamePJ);
                        } catch (IOException ex) {
                            LOGGER.warn("MBX | Problème d'écritue de la PIECE JOINTE : " + ex.getMessage());
                        }

                    }
                }
            }
        }
    }

    private String getTextFromPart(Part p) throws MessagingException, IOException {
        String text;
        if (p.isMimeType("text/*")) {
            text = (String) p.getContent();
            LOGGER.debug("MBX | getText for text/* : s = " + text);
            return text;
        }

        if (p.isMimeType("multipart/alternative") || p.isMimeType("multipart/mixed")) {
            // prefer html text over plain text
            Multipart mp = (Multipart) p.getContent();
            text = null;
            for (int i = 0; i < mp.getCount(); i++) {
                Part bp = mp.getBodyPart(i);
                // Only the first plain part is kept, and the loop continues so that an HTML part
                // further on can still replace it.
                if (bp.isMimeType("text/plain")) {
                    if (text == null) {
                        text = this.getTextFromPart(bp);
                    }
                    continue;
                } else if (bp.isMimeType("text/html")) {
                    String s = this.getTextFromPart(bp);
                    if (s != null) {
                        LOGGER.debug("MBX | getText for multipart/alternative - text/html : s = " + s);
                        return s;
                    }
                } else {
                    String s = this.getTextFromPart(bp);
                    LOGGER.debug("MBX | getText for multipart/alternative - NI text/html NI text/plain : s = " + s);
                    return s;
                }
            }
            LOGGER.debug("MBX | getText for multipart/alternative - text/plain : text = " + text);
            return text;
        } else if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String s = this.getTextFromPart(mp.getBodyPart(i));
                if (s != null) {
                    LOGGER.debug("getText for multipart/* : s = " + s);
                    return s;
                }
            }
        }

        // Reached for parts that are neither text nor multipart, and for multiparts where no part
        // yields text.
        return null;
    }
}
