package com.fenrerex.mediacentric.mediaprocessing.audio.extract;

import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.shell.ProcessConsumer;
import com.fenrerex.mediacentric.commons.shell.Shell;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor in charge to convert one audio file type into wav audio file by avconv converter.
 *
 */
public class AvconvExtractAudio {

  private static final Logger LOGGER = LoggerFactory.getLogger(AvconvExtractAudio.class);
  
  public static final String COMMAND = "avconv";
  
  
	/**
	 * Convert an audio file into wav format with avconv command.
	 * Wav means a raw audio file without video. 
	 * 
	 * @param inputFilePath the audio file to convert
	 * @param ouputPath the path of the converted file
	 * @return the absolute path of the converted file, or the input path if both paths are the same
	 * @throws MediaCentricException if the conversion failed
	 */

	public static String extractAudio(String inputFilePath, String ouputPath) 
		throws MediaCentricException {
	    LOGGER.debug("AvconvExtractAudio | inputFilePath = " + inputFilePath);
		
		// paramètres, tests...
		if (inputFilePath == null || inputFilePath.isEmpty())
			throw new IllegalArgumentException("Input file path parameter to convert by " + COMMAND + " is null or empty");

		File fileToExtract = new File(inputFilePath);
		if (!fileToExtract.exists() || !fileToExtract.canRead())
			throw new IllegalArgumentException("Input file path parameter to convert by avconv not exist or not readable");
		
		Shell shell = new Shell();

		if(inputFilePath.equalsIgnoreCase(ouputPath)){
			LOGGER.debug("AvconvExtractAudio | c'est deja un wav... pas de besoin de conversion");
			return inputFilePath;
		}
	
		File ouputFile = new File(ouputPath);
		if (ouputFile.exists()) {
			ouputFile.delete();
		}		
		
		// Command parameter.
		String parameters;

		parameters = COMMAND
				  .concat(" -i \"")            //  -i = input
				  .concat(fileToExtract.getAbsolutePath()).concat("\"")
				  .concat(" -vn")              //  Disables video
				  .concat(" -y")               //  -y = overwrite existing file
				  .concat(" -ac 1")				//  one audio channel (mono)
				  .concat(" \"")            //  output file
				  .concat(ouputFile.getAbsolutePath()).concat("\"");

		LOGGER.debug("AvconvExtractAudio | parameters = " + parameters);

		ProcessConsumer pc = shell.command(parameters);
		int consume = 0;
		try {
			consume = pc.consume();
		} catch (IOException e) {
			LOGGER.error("The command {} did not succeed {}", parameters, e.getMessage());
			LOGGER.debug("", e);
		}

		if(consume != 0 || !ouputFile.exists()){
			throw new MediaCentricException("Command " + COMMAND + " extract on " + inputFilePath + " failed");
		}
		
		return ouputFile.getAbsolutePath();
	}
}
