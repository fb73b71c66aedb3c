/*
 * Resolves a downloaded HTML page from the message headers, rewrites it on disk as Tika-normalised
 * HTML in which image sources are moved into alt attributes and link and anchor hrefs are emptied,
 * then reads the rewritten file back to put its extracted text in the mc_doc_content header. The
 * local path header wins over the exposed path header, which PathUtils turns into a local file.
 * Before the rewrite the original is renamed with a .bak suffix, and it is renamed back if the
 * write fails. I/O errors while reading or writing are logged and not rethrown.
 */
package com.fenrerex.mediacentric.webcrawler.utils;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.html.HtmlFulltextExtraction;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import org.apache.camel.Exchange;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.tika.detect.AutoDetectReader;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.html.HtmlParser;
import org.apache.tika.sax.ToHTMLContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This processor loads the HTML page and launch a clean process 
 * 
 */
public class WebPageCleanProcessor extends AbstractMediacentricProcessor {

	private static final transient Logger LOGGER = LoggerFactory.getLogger(WebPageCleanProcessor.class);
	
	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}
	
    @Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
    	// Stays null when both path headers are empty, which leads to the "NULL" branch at the end
    	// instead of any file access.
    	File mediaLocalFile = null;
    	// The "??" default only shows up in log messages.
    	String feedId = exchange.getIn().getHeader("mc_doc_feed_id", "??", String.class);

    	//TODO - Vérifier le chemin complet ?
    	String pathFromHeader = exchange.getIn().getHeader("mc_doc_media_local_path", "", String.class);
    	// The local path header takes precedence, and the exposed path is consulted only when it
    	// is empty.
    	if ( ! pathFromHeader.isEmpty() ) { 
        	mediaLocalFile = new File(pathFromHeader);
    	}
    	else {
    		pathFromHeader = exchange.getIn().getHeader("mc_doc_media_exposed_path", "", String.class);
    		if ( ! pathFromHeader.isEmpty() ) {
    			mediaLocalFile = PathUtils.getLocalPath(pathFromHeader);
    		}
    		else   {
    			LOGGER.error( "WebPageCleanProcessor | Feed " + feedId + " | "
    					+ "Erreur : le chemin d'acces a la page est vide (pas de MEDIA_LOCAL_PATH ni MEDIA_EXPOSED_PATH dans les headers)");
    		}
    	}

        // A null or missing file sets no header at all; the two else branches below only log which
        // case happened.
        if ( mediaLocalFile != null && mediaLocalFile.exists() ) {
            LOGGER.debug( "WebPageCleanProcessor | Feed " + feedId + " | Clean de la page web " + mediaLocalFile.getAbsolutePath() );
            
            try ( FileInputStream input = new FileInputStream(mediaLocalFile) )
            {
            	Metadata metadata = new Metadata();
                ToHTMLContentHandler toHTMLHandler = new ToHTMLContentHandler();
                // Tika parses the page and ToHTMLContentHandler serialises the result back to
                // markup, so the filter below works on Tika's output and not on the raw bytes.
                new HtmlParser().parse(input, toHTMLHandler, metadata, new ParseContext());
                
                String htmlCleaned = this.filterMediaSrcAndLinkHref(toHTMLHandler.toString());
                InputStream in = IOUtils.toInputStream(htmlCleaned);
        		String mediaLocalPath = mediaLocalFile.getAbsolutePath();
        		// For example, /data/page.html is backed up as /data/page.html.bak in the same
        		// directory.
        		File mediaLocalFileOriBak = new File(mediaLocalPath + ".bak");

            	// On renomme le fichier d'origine et d'archivage
    			boolean isRenamed = mediaLocalFile.renameTo(mediaLocalFileOriBak);
    			// The rename result is kept so the restore below is attempted only when a backup
    			// really exists.
    			try {
                	// The detected charset only feeds the debug log, because the file is always
                	// written as UTF-8; a TikaException raised here still skips the write and
                	// triggers the restore.
                	AutoDetectReader autoDetectReaderHtmlCleaned = new AutoDetectReader(in);
                	Charset currentCharset = autoDetectReaderHtmlCleaned.getCharset();
                    LOGGER.debug( "Found charset {}", currentCharset.name() );
                    
        			// Creates a new file at the original path, since the original was moved to the
        			// backup name.
        			FileUtils.writeStringToFile(new File(mediaLocalPath), htmlCleaned, "UTF-8");
    			}
    			catch (IOException | TikaException ex) {
    	            LOGGER.error( "WebPageCleanProcessor | Feed " + feedId + " | erreur lors de l'ecriture du fichier contenant le html propre... "
    	            		+ ": " + ex.getLocalizedMessage() );
    	            if ( isRenamed ) {
	            		boolean isRestored = mediaLocalFileOriBak.renameTo(new File(mediaLocalPath));
	            		if ( ! isRestored ) {
	            			LOGGER.error( "WebPageCleanProcessor | Feed " + feedId + " | Le fichier html " + mediaLocalPath + " d'origine n'a pas pu etre restaure..." );
	            		}
    	            }
    			}
            }
            catch (IOException ex) {
                LOGGER.error( "WebPageCleanProcessor | Feed " + feedId + " | erreur lors de la lecture du fichier " + mediaLocalFile.getPath() + " : " + ex.getLocalizedMessage() );
            }
            
            // Reopens the same path: this is the cleaned file after a successful write or the
            // restored original otherwise; if the restore failed the file is gone and the
            // resulting exception is logged below.
            try ( FileInputStream input = new FileInputStream(mediaLocalFile) )
            {
                LOGGER.debug("Cleaning mc_doc_content field");
            	// IOUtils.toString without a charset decodes with the platform default, even
            	// though the cleaned file was written as UTF-8.
            	HtmlFulltextExtraction extractor = new HtmlFulltextExtraction( IOUtils.toString(input) ); 
                String cleanContent = extractor.getTextContent(false).trim();
                answer.setHeader("mc_doc_content", cleanContent );
                LOGGER.debug("Cleaned mc_doc_content field");
            }
            catch (IOException ex) {
                LOGGER.error( "WebPageCleanProcessor | Feed " + feedId + " | erreur lors de la lecture du fichier " + mediaLocalFile.getPath() + " : " + ex.getLocalizedMessage() );
            }
        }
        else if ( mediaLocalFile == null ) {
            LOGGER.error( "WebPageCleanProcessor | Feed " + feedId + " | mediaLocalFile est NULL" );
        }
        else {
            LOGGER.error( "WebPageCleanProcessor | Feed " + feedId + " | mediaLocalFile " + mediaLocalFile.getPath() + " n'existe pas sur le dique." );        	
        }
    }

	/**
	 * Filtre qui permet de simplifier les contenus des attributs src de tag img et href de tag a & link 
	 * 
	 * @param htmlBuffer le contenu à "filtrer"
	 * @return le contenu filtré
	 */
    String filterMediaSrcAndLinkHref(String htmlBuffer) {
		// The patterns are case-sensitive and only match double-quoted values on tags written in
		// lowercase followed by a space. For example, <img class="x" src="a.jpg"> becomes <img
		// class="x"  alt="a.jpg">, and <a href="/p"> becomes <a  href="">. Because [^>]* is
		// greedy, only the last src or href in each tag is rewritten.
		return htmlBuffer.replaceAll("(<img [^>]*)src=(\"[^\"]*\")", "$1 alt=$2")
				.replaceAll("(<link [^>]*)href=(\"[^\"]*\")", "$1 href=\"\"")
				.replaceAll("(<a [^>]*)href=(\"[^\"]*\")", "$1 href=\"\"");
	}
}
