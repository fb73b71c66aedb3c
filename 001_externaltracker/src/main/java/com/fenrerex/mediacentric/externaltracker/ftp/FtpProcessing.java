/*
 * Camel processor that takes a file fetched by an FTP feed route and turns it into a document for
 * the downstream pipeline. It resolves the feed from the mc_doc_feed_id header and checks the file
 * name against an extension filter and against the feed root directory. It then fills the answer
 * headers (paths, link, dates, uid, processing flag), copies the file under the feed root and
 * deletes the local work file. A missing or unknown feed ends with mc_tech_abort_processing set
 * and an info notification sent to the external storage error endpoint through the injected
 * producer.
 */
package com.fenrerex.mediacentric.externaltracker.ftp;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.http.URLUtils;
import com.fenrerex.mediacentric.commons.io.DownloadFilenameFilter;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.FeedSettings;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.camel.component.file.GenericFile;
import org.apache.camel.impl.DefaultExchange;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FtpProcessing extends AbstractMediacentricProcessor {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(FtpProcessing.class);
		
	/**
	 * Source of Feed records, looked up by id for each processed file.
	 */
	private final DataManager dataManager;
	
	@Produce
    private ProducerTemplate producer;
	
    public FtpProcessing(DataManager dataManager){
    	this.dataManager = dataManager;
    }


    /**
     * Delegates answer construction to CamelUtils with all four flags set to true.
     */
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

    	Integer feedId = null;
    	MediaCentricException mcException = null;
    	Feed feed = null;
        // The id header may arrive as an Integer or a String; any other type leaves feedId null.
        Object idObj = exchange.getIn().getHeader("mc_doc_feed_id");
        final String camelFileName=exchange.getIn().getHeader("camelfilename","",String.class);

        if (idObj instanceof Integer)
            feedId = (Integer) idObj;
        else if (idObj instanceof String) {
            // A String is trimmed before parsing, so " 42 " gives 42, while "abc" falls back to
            // null and later produces the missing-feed error.
            try {
                feedId = Integer.valueOf(idObj.toString().trim());
            } catch (NumberFormatException e) {
                feedId = null;
            }
        }

        // Neither branch throws: the error is kept in mcException and reported at the end, after
        // the file branch below has been skipped because feed stays null.
        if (feedId == null) {
        	mcException=new MediaCentricException(String.format("Missing feed id, giving up processing of file %s",camelFileName));
        } else {
        	feed = dataManager.getFeed(feedId);
            if (feed == null) {
            	mcException=new MediaCentricException(String.format("No feed with id %d, giving up processing of file %s",feedId,camelFileName));
            } else
                CamelFeedsUtils.getInstance().pushFeedInHeaders(answer, feed);
        }
        
        DownloadFilenameFilter filterOnExt=new DownloadFilenameFilter();
        
        // A file is processed only when the feed resolved, the extension filter accepts its name
        // and isInsideDir confirms the target paths stay under the feed root; otherwise the
        // exchange is only flagged for abort.
        if (feed==null || !filterOnExt.accept(null,camelFileName)
        		|| !isInsideDir(answer.getHeader("mc_tech_feed_root_dir", String.class), camelFileName)){
        	LOGGER.warn("The file {} has been ignored",camelFileName);
        	answer.setHeader("mc_tech_abort_processing", true);
        } else {
	        // The file is stored inside a directory named after itself: with root /data/f and file
	        // a.pdf the directory is /data/f/a.pdf and the media path is /data/f/a.pdf/a.pdf.
	        Path directoryLocalPath = Paths.get(answer.getHeader("mc_tech_feed_root_dir", String.class), camelFileName);
	        Path localPath = Paths.get(directoryLocalPath.toString(), camelFileName);
	
	        answer.setHeader("mc_doc_directory_local_path", directoryLocalPath.toString());
	        answer.setHeader("mc_doc_media_local_path", localPath.toString());
	        answer.setHeader("mc_doc_media_exposed_path", PathUtils.getExposedPath(localPath.toString()));
	        // compute mc_doc_link
	        String username = URLUtils.getOptionFromUrl("username",feed.get(FeedSettingsEnum.CAMEL_OPTIONS)); 
	        // put username in doc_link if present
	        if (username != null && !username.isEmpty())
	        	answer.setHeader("mc_doc_link", StringUtils.replace(feed.getQuery(),"ftp://","ftp://"+username+"@").concat("/").concat(camelFileName));
	        else
	        	answer.setHeader("mc_doc_link", feed.getQuery().concat("/").concat(camelFileName));
	        if (feed.getLanguage()!=null)
	        	answer.setHeader("mc_doc_lang_hint", feed.getLanguage().getAlpha2bCode());
	      	// Collection date is the processing time, formatted with a literal Z in the pattern.
	      	answer.setHeader("mc_doc_collected_date",DateHelper.format(new Date(),"yyyy-MM-dd'T'HH:mm:ss'Z'"));
	      	answer.setHeader("mc_doc_file_name", camelFileName);
	      	// Valid document, with its own uid (a new Mongo id, as MailBoxSplitting gives each attachment)
	      	answer.setHeader("mc_doc_valid", true);
	      	answer.setHeader("mc_doc_uid", MongoTools.getMongoID(new MongoDBObject("mc_doc_feed_id", feedId), true));
	  		
	      	// The DO_PROCESSINGS feed setting is copied as is into mc_tech_do_processings; when
	      	// the setting is absent the header defaults to the string "true", so the file is
	      	// processed.
	      	FeedSettings feedSettingsDoProc=feed.getSetting(FeedSettingsEnum.DO_PROCESSINGS);
	      	if (feedSettingsDoProc!=null) {
	      		LOGGER.info("Pour le feed id "+feedId+" Key : "+feedSettingsDoProc.getFeedSettingsPK().getSKey()+" = "+feedSettingsDoProc.getSValue());
	    		answer.setHeader("mc_tech_do_processings", feedSettingsDoProc.getSValue());
	      	} else {
			    LOGGER.info("Pour le feed id "+feedId+" Pas de cl\u00e9 Key : "+"mc_tech_do_processings"+" => on traitera le fichier ! ");
	    		answer.setHeader("mc_tech_do_processings", "true");
	      	}
	
	        // Build a new body for the down stream processors, and user will use the local path to get to the document
	        answer.setBody(localPath.toString());
	        
	      	LOGGER.debug("FTP | try FtpProcessing for feed id "+feedId+" - file "+localPath);
	
	      	// get the local file
	      	File fileSrc = new File(exchange.getIn().getHeader("camelfilelocalworkpath","",String.class));
	      	
	      	// publication date
	      	answer.setHeader("mc_doc_publication_date", DateHelper.format(new Date(exchange.getIn().getHeader("camelfilelastmodified",Long.class)),"yyyy-MM-dd'T'HH:mm:ss'Z'"));
	
	      	// The copy has two sources: the CamelRemoteFileInputStream header when it is set, or
	      	// else the local work file. An IOException on either path is logged and turned into
	      	// the abort flag instead of propagating.
	      	try {
		        File fileDest = localPath.toFile();
		        // Creates the per-file directory before writing, since FileOutputStream cannot
		        // create missing parent directories.
		        FileUtils.ensureDirExists(fileDest.getParentFile());
						
		        LOGGER.debug("FTP | WAIT during copying file for feed id "+feedId+" - file "+localPath+" .... ");
		        // Check de la source
		        InputStream is = exchange.getIn().getHeader("CamelRemoteFileInputStream", null, InputStream.class);
		        if (is != null) {
		        	LOGGER.debug("FTP | Readfile FROM " + localPath + " inputStream header");
		        	// The stream is closed in finally whether or not the copy succeeds; the disk
		        	// usage request is sent only on this stream path.
		        	try(FileOutputStream fos = new FileOutputStream(fileDest)) {
		                IOUtils.copyLarge(is, fos);
		                // The recorded size is that of the file's parent directory, the per-file
		                // directory created above.
		                answer.setHeader("mc_doc_document_size", FileUtils.sizeOf(fileDest.getParentFile()));
		  	      		asyncRequestOnly(ApplicationProperties.getInstance().DISK_USAGE_URI, exchange, answer);
		            } finally {
		                is.close();
		            }
		        } else {
		            LOGGER.debug("FTP | Readfile FROM " + localPath + " File");
		            // An empty work-path header yields File(""), whose name is empty; the source
		            // is then taken from the GenericFile body instead.
		            if (fileSrc.getName().isEmpty())
		            	fileSrc=(File) exchange.getIn().getBody(GenericFile.class).getFile();
		            FileUtils.copyFile(fileSrc, fileDest);
		        }
		        
		        // Runs after either copy, so the stored file is in place when the media view is
		        // handled.
		        MediaViewUtils.gereDefaultMediaview(exchange, answer, localPath.toFile());
	        
	        } catch (IOException ex) {
	            LOGGER.error("FTP | FtpProcessing for feed id " + feedId + " - file " + localPath + " error : ", ex);
	            answer.setHeader("mc_tech_abort_processing", true);
        	} finally {
	        	LOGGER.debug("FTP | FtpProcessing for feed id " + feedId + " - absolutePath = exchange.getIn().getBody  " + exchange.getIn().getBody());
	        	// The source is deleted whenever it exists, even after a failed copy; this
	        	// includes a file taken from the GenericFile body.
	        	if(fileSrc.exists())
	        		fileSrc.delete();
	        }
        }
	    // Reached when the feed id is missing or unknown. The notification travels on a fresh
	    // exchange carrying the exception under EXCEPTION_CAUGHT; a send failure is only logged,
	    // and the abort flag set in the ignore branch above still holds.
	    if (mcException!=null) {
	    	// Send an error notification
	    	try {
	        	LOGGER.debug("FTP | FtpProcessing - "+mcException.getMessage()+" [IGNORED]");
	        	Exchange errorExchange = new DefaultExchange(exchange.getContext());
	            errorExchange.getOut().setHeader("mc_tech_module", "FTP");
	            errorExchange.getOut().setHeader("mc_tech__severity", "info");
	            errorExchange.getOut().setHeader("mc_doc_feed_id", feedId);
	            errorExchange.setProperty(Exchange.EXCEPTION_CAUGHT, mcException);
	            
	        	// envoie sur le endpoint d'erreur
	        	producer.send(CamelUtils.prepareEndpoint(false,"external_storage_error"), errorExchange);
		        answer.setHeader("mc_tech_abort_processing", true);
	    	} catch (Exception ex) {
	    		LOGGER.warn("FTP | FtpProcessing - Impossible d'envoyer une notification globale : "+ex.getMessage());
	    	}
    	}		
    }
    
    /**
     * Checks both the per-file directory and the file path built from it. With base /data/f and
     * "a.pdf" both resolve under /data/f and differ from it, so the result is true; "../x"
     * normalizes to /data/x and an empty name gives the base itself, so both give false.
     */
    private static boolean isInsideDir(String baseDir, String fileName) {
    	Path base = Paths.get(baseDir).toAbsolutePath().normalize();
    	Path directory = Paths.get(baseDir, fileName);
    	Path normalizedDirectory = directory.toAbsolutePath().normalize();
    	Path normalizedFile = Paths.get(directory.toString(), fileName).toAbsolutePath().normalize();
    	return normalizedDirectory.startsWith(base) && !normalizedDirectory.equals(base)
    			&& normalizedFile.startsWith(base) && !normalizedFile.equals(base);
    }
    
    @SuppressWarnings("unused")
	private String insertIntoMongo(Map<String, Object> pHeaders, String pFather_uid){
    	// Builds a document keyed by mc_doc_link with feed and publication fields taken from the
    	// headers, category FTP, and the parent uid only when one is given; the returned id comes
    	// from MongoTools.getMongoID.
    	MongoDBObject mongoDoc = new MongoDBObject("mc_doc_link", pHeaders.get("mc_doc_link"));
        mongoDoc.put("mc_doc_feed_id", pHeaders.get("mc_doc_feed_id"));
        mongoDoc.put("mc_doc_publication_id", pHeaders.get("mc_doc_publication_id"));
        mongoDoc.put("mc_doc_broadcaster_category", "FTP");
        mongoDoc.put("mc_doc_publication_unique_id", pHeaders.get("mc_doc_publication_unique_id"));
        if(pFather_uid != null)
            mongoDoc.put("mc_doc_father_uid", pFather_uid);
        
        return MongoTools.getMongoID(mongoDoc);
    }
    
    
    /**
     * Returns the text content of the first descendant element with the given tag, or an empty
     * string when the element is null or has no such descendant.
     */
    private String getvalueFromNode(Element pElement, String pNodeValue){
    	if(pElement==null)
    		return "";
    	
    	NodeList resultat=pElement.getElementsByTagName(pNodeValue);
    	
    	if( resultat!=null && resultat.getLength()>0){
    		Node currentNode=resultat.item(0);
    		
    		return currentNode.getTextContent();
    	} else
    		return "";
    	
    }
}
