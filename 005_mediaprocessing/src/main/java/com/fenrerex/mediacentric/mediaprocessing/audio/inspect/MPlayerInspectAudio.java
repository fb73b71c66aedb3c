/*
 * Runs mplayer on the local file named by the mc_doc_media_local_path header in identify mode,
 * with null audio output and zero frames, and turns its ID_ lines into answer headers. process
 * checks the path, launches the command through Shell, reads the whole standard output as one
 * string, then scans it line by line. Only keys in INCLUDED_PROPERTIES are copied. The length
 * value is also parsed into mc_doc_duration when the incoming message has no duration yet.
 */
package com.fenrerex.mediacentric.mediaprocessing.audio.inspect;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.shell.ProcessConsumer;
import com.fenrerex.mediacentric.commons.shell.Shell;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.camel.Exchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MPlayerInspectAudio extends AbstractMediacentricProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(MPlayerInspectAudio.class);
    private static final String COMMAND = "mplayer";
	/**
	 * Header names as they look after the ID_ to mc_tech_idx_ rewrite and the _s suffix; any other
	 * property mplayer prints is dropped.
	 */
	private static final String[] INCLUDED_PROPERTIES = {
		"mc_tech_idx_audio_bitrate_s",
        "mc_tech_idx_audio_codec_s",
        "mc_tech_idx_length_s",
        "mc_tech_idx_audio_rate_s",
        "mc_tech_idx_audio_nch_s"
	};
	/**
	 * Set form of the whitelist, so each output line costs one hash lookup.
	 */
	private static final Set<String> INCLUDED_PARAMETERS = 
		new HashSet<>(Arrays.asList(INCLUDED_PROPERTIES)); 

    /**
     * {@inheritDoc}
     */
    @Override
    protected AnswerMessageWrapper prepareAnswer(final Exchange exchange) {
        return CamelUtils.prepareAnswer(exchange, true, true, true, true);
    }

    /**
     * Inspection d'un audio par MPlayer. 
     * 
     * @param pExchangeWrapper the incoming exchange
     * @param pAnswerMessageWrapper the answer receiving the audio properties
     * @throws Exception if MPlayer gives no output
     * @throws IllegalArgumentException if the media path is missing or the file can't be read
     */
    @Override
    public void process(final ReadOnlyExchangeWrapper pExchangeWrapper,
        final AnswerMessageWrapper pAnswerMessageWrapper) throws Exception {
        
        // Extraction des données locales à partir du header.
        String mediaToInspect = pExchangeWrapper.getIn().getHeader("mc_doc_media_local_path", String.class);
        // Null and empty paths are rejected before any file access.
        if (mediaToInspect == null || mediaToInspect.isEmpty()) {
            throw new IllegalArgumentException("MPlayerInspectAudio | Audio " +
            		"parameter to inspect by MPlayer is null or empty for " + mediaToInspect);
        }
        File fileMediaToInspect = new File(mediaToInspect);
        if (!fileMediaToInspect.exists() || !fileMediaToInspect .canRead()) {
            throw new IllegalArgumentException("MPlayerInspectAudio | File audio " + 
            		"parameter not found or can't read into inspect by MPlayer for " + mediaToInspect);
        }
        
        final Shell shell = new Shell();

        // identify the media without playing it
        final String parameters = " -ao null -frames 0 -identify "
            .concat("\"").concat(fileMediaToInspect.getAbsolutePath()).concat("\"");
        
        final ProcessConsumer pc = shell.command(COMMAND + parameters);
    	StringBuilder sbError = new StringBuilder(0);
        // The error builder is registered before consumeAsString reads the output.
        pc.error(sbError);
        
        // A duration already set upstream wins: the mplayer length is then only copied as
        // mc_tech_idx_length_s, never into mc_doc_duration.
        boolean hasDuration = false; 
        if (pExchangeWrapper.getIn().getHeader("mc_doc_duration") != null) {
        	hasDuration = true;
        }
        
        String consume = pc.consumeAsString();
        // Empty standard output means mplayer identified nothing, so the processor fails rather
        // than answer with no properties.
        if (consume == null || consume.isEmpty()) {
        	String msgErr = "MPlayerInspectAudio processor failed on " + fileMediaToInspect.getAbsolutePath() + " (exit code : "
        	+ consume + ") ";
        	throw new Exception(msgErr); 
        }

        // Tokenisation.
        String key;
        // Splitting on newline alone leaves a trailing carriage return in each token when the
        // output uses CRLF line ends.
        StringTokenizer stringTokenizer = new StringTokenizer(consume, "\n", false);
        while (stringTokenizer.hasMoreTokens()) {
            final String line = stringTokenizer.nextToken();
            // recherche des métadonnées.
            if (line.startsWith("ID_")) {
                final String[] split = line.split("=");
                // Lines with a second '=' or an empty value are skipped: split drops trailing
                // empty strings, so 'ID_X=' yields one element.
                if (split.length == 2) {
                	// Example: ID_AUDIO_BITRATE=128000 gives key mc_tech_idx_audio_bitrate_s;
                	// replace rewrites every ID_ occurrence in the name, not just the prefix.
                	key = split[0].replace("ID_", "mc_tech_".concat("idx_")).toLowerCase().concat("_s");
                	// mise a jour
                	if (INCLUDED_PARAMETERS.contains(key)) {
                		pAnswerMessageWrapper.setHeader(key, split[1]); 
                	}
                	// The length is parsed as a float, e.g. 183.45 gives 183.45f; unparsable text
                	// is logged and leaves the duration unset.
                	if (!hasDuration && key.equalsIgnoreCase("mc_tech_idx_length_s")) {
                		try {
                			pAnswerMessageWrapper.setHeader("mc_doc_duration", Float.parseFloat(split[1])); 
                		} catch (NumberFormatException ex) {
                			LOGGER.error("MPlayerInspectAudio | Impossible de recuperer la duree (" + split[1] + ") de l'audio "
                			+ fileMediaToInspect.getAbsolutePath() + " : " + ex.getLocalizedMessage(), ex);
                		}
                	}
                }
            }
        }
    }
}
