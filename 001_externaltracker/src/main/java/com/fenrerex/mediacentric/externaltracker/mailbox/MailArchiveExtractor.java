package com.fenrerex.mediacentric.externaltracker.mailbox;

import com.auxilii.msgparser.Message;
import com.auxilii.msgparser.MsgParser;
import com.auxilii.msgparser.RecipientEntry;
import com.auxilii.msgparser.attachment.Attachment;
import com.auxilii.msgparser.attachment.FileAttachment;
import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.shell.Shell;
import com.pff.PSTAttachment;
import com.pff.PSTException;
import com.pff.PSTFile;
import com.pff.PSTFolder;
import com.pff.PSTMessage;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Address;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.ieugen.mboxiterator.MboxIterator;

public class MailArchiveExtractor {

    private static final Logger LOGGER = LoggerFactory.getLogger(MailArchiveExtractor.class);

    public static final String MUNPACK_USED = "munpack.used";

    /**
     * Permet de parser le fichier donné en fonction de son extension, et ajoute la provenance du fichier à son path
     * de sortie :
     * <ul>
     * <li>[name].pst pour des fichier de sortie de pst</li>
     * <li>[name].mbox pour des fichier de sortie de mbox</li>
     * <li>[name].eml pour des fichier de sortie de eml</li>
     * <li>[name].msg pour des fichier de sortie de msg</li>
     * </ul>
     * 
     * @param fichierSource fichier à traiter
     * @param repertoireCible repertoire d'extraction des données (les pièces jointes etc)
     * @return liste des fichiers extrait
     * @throws Exception
     */
    public List<File> extractFilesFromArchive(File fichierSource, String repertoireCible) throws Exception {
        List<File> fichierRecuperes = new ArrayList<>();
        if (fichierSource != null) {
            switch (FilenameUtils.getExtension(fichierSource.getName())) {
            case "mbox":
                fichierRecuperes = extractMboxFile(fichierSource, repertoireCible);
                break;
            case "pst":
                fichierRecuperes = extractPstFile(fichierSource, repertoireCible);
                break;
            case "eml":
                fichierRecuperes = extractEmlFile(fichierSource, repertoireCible);
                break;
            case "msg":
                fichierRecuperes = extractMsgFile(fichierSource, repertoireCible);
                break;
            default:
                break;
            }
        }
        return fichierRecuperes;
    }

    /**
     * Extraction des pièces jointes et emails d'un pst donné
     * 
     * @param fichierPst fichier pst
     * @param directory dossier de sortie
     * @return liste des fichiers extrait
     * @throws Exception
     */
    private List<File> extractPstFile(File fichierPst, String directory) throws Exception {

        List<File> fichierRecuperes = new ArrayList<>();
        PSTFile pstFile = new PSTFile(fichierPst);
        try {
            processFolder(pstFile.getRootFolder(), fichierRecuperes, directory + "[" + fichierPst.getName() + "]");
        } finally {
            pstFile.getFileHandle().close();
        }

        return fichierRecuperes;
    }

    /**
     * Extraction des pièces jointes et emails d'un pst donné, par itération sur les dossiers et sous dossiers
     * 
     * @param folder dossier source du pst
     * @param fichierRecuperes liste des fichiers extraits
     * @param directory dossier de sortie
     * @throws PSTException
     * @throws IOException
     */
    private void processFolder(PSTFolder folder, List<File> fichierRecuperes, String directory) throws PSTException, IOException {

        if (folder.hasSubfolders()) {
            Vector<PSTFolder> childFolders = folder.getSubFolders();
            for (PSTFolder childFolder : childFolders) {
                processFolder(childFolder, fichierRecuperes, directory);
            }
        }

        // go through the messages of the folder
        if (folder.getContentCount() > 0) {
            PSTMessage email = (PSTMessage) folder.getNextChild();
            while (email != null) {
                if (email.hasAttachments()) {
                    for (int i = 0; i < email.getNumberOfAttachments(); i++) {
                        PSTAttachment attach = email.getAttachment(i);
                        // extension last, as the mbox and msg attachments: the download filter reads it
                        File attachement = new File(directory + "Attachement_" + email.hashCode() + "_" + FilenameUtils.getName(attach.getFilename()));
                        try (InputStream attachmentStream = attach.getFileInputStream()) {
                            byte[] filebuffer = IOUtils.toByteArray(attachmentStream);
                            try (OutputStream out = new FileOutputStream(attachement)) {
                                out.write(filebuffer);
                                fichierRecuperes.add(attachement);
                            }
                        }
                    }
                }

                // ecriture du corps du mail (.txt: the download filter takes only known extensions)
                File file = new File(directory + "mail_" + String.valueOf(email.hashCode()) + ".txt");
                try (FileWriter fileWriter = new FileWriter(file, true)) {
                    fileWriter.write("Subject : " + email.getSubject());
                    fileWriter.append(System.getProperty("line.separator"));
                    fileWriter.write("Content : " + email.getBody());
                    fileWriter.flush();
                }
                fichierRecuperes.add(file);

                email = (PSTMessage) folder.getNextChild();
            }
        }
    }

    /**
     * Extraction des pièces jointes et emails d'un mbox donné
     * 
     * @param fichierMbox fichierMbox
     * @param directory dossier de sortie
     * @return liste des fichiers extrait
     * @throws Exception
     */

    private List<File> extractMboxFile(File fichierMbox, String directory) throws Exception {

        List<File> fichierRecuperes = new ArrayList<>();
        // open the file with UTF-8 encoding
        final CharsetEncoder ENCODER = Charset.forName("UTF-8").newEncoder();

        for (Iterator<CharBuffer> iter = MboxIterator.fromFile(fichierMbox).charset(ENCODER.charset()).build().iterator(); iter.hasNext();) {
            CharBuffer message = iter.next();
            // the iterator leaves the "\n" of a CRLF "From " line (a mailed mbox) before the headers: stripped, else none is read
            parseMessage(new ByteArrayInputStream(StringUtils.stripStart(message.toString(), null).getBytes(StandardCharsets.UTF_8)), directory + "[" + fichierMbox.getName() + "]",
                    fichierRecuperes);
        }

        return fichierRecuperes;
    }

    /**
     * Extraction du contenu d'un eml
     * 
     * @param fichierEml fichier eml
     * @param directory dossier de sortie
     * @return liste des fichiers extrait
     * @throws Exception
     */

    private List<File> extractEmlFile(File fichierEml, String directory) throws Exception {

        List<File> fichierRecuperes = new ArrayList<>();

        if (Boolean.parseBoolean(ApplicationProperties.getInstance().getProperty(MUNPACK_USED, "false"))) {
            munpackRFC822Extract(fichierEml.getParent(), fichierEml.getName(), fichierRecuperes);
        } else {
            try (InputStream emlStream = new FileInputStream(fichierEml)) {
                parseMessage(emlStream, directory + "[" + fichierEml.getName() + "]", fichierRecuperes);
            }
        }

        return fichierRecuperes;
    }

    /**
     * Extraction du contenu d'un msg (Outlook)
     * 
     * @param fichierMsg fichier msg
     * @param directory dossier de sortie
     * @return liste des fichiers extrait
     * @throws IOException
     */
    private List<File> extractMsgFile(File fichierMsg, String directory) throws IOException {
        List<File> fichierRecuperes = new ArrayList<>();

        if (Boolean.parseBoolean(ApplicationProperties.getInstance().getProperty(MUNPACK_USED, "false"))) {
            munpackRFC822Extract(fichierMsg.getParent(), fichierMsg.getName(), fichierRecuperes);
        } else {
            MsgParser msgp = new MsgParser();
            Message msg;

            msg = msgp.parseMsg(fichierMsg);
            String fromEmail = msg.getFromEmail();
            String toEmail = msg.getToEmail();
            String subject = msg.getSubject();
            // get the clean text form of email
            String content = msg.getBodyText();
            List<RecipientEntry> cc = msg.getCcRecipients();

            List<Attachment> atts = msg.getAttachments();
            for (Attachment att : atts) {
                if (att instanceof FileAttachment) {
                    FileAttachment fileAttachment = (FileAttachment) att;
                    File f = new File(directory + "attachment_" + FilenameUtils.getName(fileAttachment.getFilename()));
                    try (OutputStream out = new FileOutputStream(f)) {
                        IOUtils.write(fileAttachment.getData(), out);
                    }
                    fichierRecuperes.add(f);
                }
            }

            File file = new File(directory + "[" + fichierMsg.getName() + "]mail_" + msg.hashCode() + ".txt");
            try (FileWriter fileWriter = new FileWriter(file, true)) {
                fileWriter.write("Sujet : " + subject);
                fileWriter.append(System.getProperty("line.separator"));
                fileWriter.write("from : " + fromEmail);
                fileWriter.append(System.getProperty("line.separator"));
                fileWriter.write("to : " + toEmail);
                fileWriter.append(System.getProperty("line.separator"));
                for (RecipientEntry entry : cc)
                {
                    fileWriter.write("cc : " + entry.getToEmail());
                    fileWriter.append(System.getProperty("line.separator"));
                }
                fileWriter.write("corps  : " + content);
            }

            fichierRecuperes.add(file);
        }

        return fichierRecuperes;
    }

    /**
     * Extraction des attachements et du contenu d'un mail sous forme d'un fichier de format eml
     * 
     * @param inputStreamEml fichier eml
     * @param directory dossier de sortie
     * @param fichiersExtraits liste des fichiers extrait
     * @throws MessagingException
     * @throws IOException
     */
    private void parseMessage(InputStream inputStreamEml, String directory, List<File> fichiersExtraits) throws MessagingException, IOException {
        Properties props = System.getProperties();
        Session mailSession = Session.getDefaultInstance(props, null);
        MimeMessage message = new MimeMessage(mailSession, inputStreamEml);

        String subject = message.getSubject();
        String from = convertAddressesToString(message.getFrom());
        String to = convertAddressesToString(message.getRecipients(javax.mail.Message.RecipientType.TO));
        String cc = convertAddressesToString(message.getRecipients(javax.mail.Message.RecipientType.CC));
        String bcc = convertAddressesToString(message.getRecipients(javax.mail.Message.RecipientType.BCC));

        InputStream inputStream = null;
        if (StringUtils.startsWith(message.getContentType(), "multipart")) {
            MimeMultipart multiPart = (MimeMultipart) message.getContent();
            for (int i = 0; i < multiPart.getCount(); i++) {
                BodyPart bodyPart = multiPart.getBodyPart(i);

                if (bodyPart.getFileName() == null) {
                    inputStream = bodyPart.getInputStream();
                } else {
                    InputStream attachement = bodyPart.getInputStream();
                    File f = new File(directory + "attachment_" + i + "_" + FilenameUtils.getName(bodyPart.getFileName()));
                    try (OutputStream out = new FileOutputStream(f)) {
                        IOUtils.copy(attachement, out);
                    }
                    fichiersExtraits.add(f);
                }
            }
        } else {
            inputStream = message.getInputStream();
        }

        // ecriture du corps du mail (.txt: the download filter takes only known extensions)
        File file = new File(directory + "mail_" + message.hashCode() + ".txt");
        try (FileWriter fileWriter = new FileWriter(file, true)) {
            fileWriter.write("Sujet : " + subject);
            fileWriter.append(System.getProperty("line.separator"));
            fileWriter.write("from : " + from);
            fileWriter.append(System.getProperty("line.separator"));
            fileWriter.write("to : " + to);
            fileWriter.append(System.getProperty("line.separator"));
            fileWriter.write("cc : " + cc);
            fileWriter.append(System.getProperty("line.separator"));
            fileWriter.write("bcc : " + bcc);
            fileWriter.append(System.getProperty("line.separator"));
            if (inputStream != null) {
                fileWriter.write("corps  : " + IOUtils.toString(inputStream));
            }
            fileWriter.flush();
        }
        fichiersExtraits.add(file);
    }

    /**
     * Converti un tableau d'address mail en texte
     * 
     * @param addresses adresses à convertir
     * @return adresses séparées par "; "
     */
    private String convertAddressesToString(Address[] addresses) {
        StringBuilder result = new StringBuilder();
        if (addresses != null) {
            for (Address address : addresses) {
                String addressToAdd = address.toString().replaceAll("<", "").replaceAll(">", "");
                result.append(addressToAdd).append("; ");
            }

            int resultLength = result.length();
            if (resultLength > 1) {
                result.delete(resultLength - 2, resultLength);
            }
        }
        return result.toString();
    }

    /**
     * Extraction des fichiers et du contenu d'un mail (RFC822 format) par utilisation de la commande systeme
     * 
     * @param folderSource dossier source du fichier à extraire
     * @param fileSource nom du fichier à extraire
     * @param fichierRecuperes liste des fichiers extraits
     */
    private void munpackRFC822Extract(String folderSource, String fileSource, List<File> fichierRecuperes) {

        List<String> cmd = Arrays.asList("munpack", "-ft", "-C" + folderSource, fileSource);
        try {
            Shell.commandCall(cmd, null);
            // Tout fichier du dossier qui n'est pas une archive mail (eml, msg, pst, mbox) est considéré comme une
            // extraction
            FilenameFilter filenameFilter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    String lowercaseName = name.toLowerCase();
                    return !lowercaseName.endsWith(".eml") && !lowercaseName.endsWith(".mbox") && !lowercaseName.endsWith(".pst")
                            && !lowercaseName.endsWith(".msg");
                }
            };
            fichierRecuperes.addAll(Arrays.asList(new File(folderSource).listFiles(filenameFilter)));
        } catch (IOException e1) {
            LOGGER.error("Fail to launch fetcher with command : " + cmd, e1);
        }

    }
}
