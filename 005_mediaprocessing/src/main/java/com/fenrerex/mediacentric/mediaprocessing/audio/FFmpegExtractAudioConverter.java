/*
 * Extracts the audio track of a media file by running ffmpeg as an external process. process
 * resolves the input path from message headers and checks that the file exists, is non-empty and
 * is readable. It then builds the ffmpeg argument list for the configured format and writes the
 * output beside the input with a new extension. When ffmpeg exits with 0 and the output exists,
 * the output path is set as the "mc_doc_audio_local_path" answer header; otherwise it throws.
 */
package com.fenrerex.mediacentric.mediaprocessing.audio;

import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.camel.MCHeaders;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.camel.Exchange;
import org.apache.commons.io.FilenameUtils;

/**
 * Processor chargé d'extraire la piste audio d'une vidéo.
 */
public class FFmpegExtractAudioConverter extends AbstractMediacentricProcessor {

	private static final String COMMAND = "ffmpeg";
	/**
	 * Chooses the ffmpeg options and output extension. "wav" gives 16 kHz mono PCM, "cts" gives
	 * the first 20 seconds as PCM in a .wav file, "mp3" uses libmp3lame in mono, and any other
	 * value becomes the extension itself with -sameq.
	 */
	private String format = "wav";

	/**
	 * Constructeur.
	 */
	public FFmpegExtractAudioConverter() {
	}

	/**
	 * Constructeur.
	 */
	public FFmpegExtractAudioConverter(String format) {
		this.format = format;
	}

	@Override 
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	/**
	 * Extrait le flux audio d'un média.
	 * <ul>
	 * <li>Récupere le chemin absolu du média dans la propriété "header" "mc_doc_media_local_path"</li>
	 * <li>Constuit la pipeline ffmpeg</li>
	 * <li>Lance la ligne de commande système résultant</li>
	 * <li>Vérifie que le fichier résultat est bien present</li>
	 * </ul>
	 */
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer)
			throws Exception {

		// The headers are tried in order: mc_doc_media_local_path, then mc_doc_video_local_path,
		// then CamelFilePath. Each defaults to "", so an absent header and an empty one are
		// treated alike.
		String videoToExtract = exchange.getIn().getHeader("mc_doc_media_local_path", "", String.class);
		if (videoToExtract == null || videoToExtract.isEmpty()) {
			videoToExtract = exchange.getIn().getHeader("mc_doc_video_local_path", "", String.class);
		}
		if (videoToExtract == null || videoToExtract.isEmpty()) {
			videoToExtract = exchange.getIn().getHeader("CamelFilePath", "", String.class);
			if (videoToExtract == null || videoToExtract.isEmpty()) {
				throw new IllegalArgumentException("VIDEO_LOCAL_PATH header is null or empty");
			}
		}

		File fileVideoToExtract = new File(videoToExtract);

		if (!fileVideoToExtract.exists()) {
			throw new IllegalArgumentException("The file " + videoToExtract + " does not exist.");
		}

		// A zero-length file is rejected here, before ffmpeg is started.
		if (fileVideoToExtract.length() == 0) {
			throw new IllegalArgumentException("The file " + videoToExtract + " is empty.");
		}
		if (!fileVideoToExtract.canRead()) {
			throw new IllegalArgumentException("The file " + videoToExtract + " can not be read.");
		}

		File outputAudioFile;
		List<String> command = new ArrayList<String>();
		command.add(COMMAND);
		command.add("-i");
		command.add(fileVideoToExtract.getAbsolutePath());
		if ("wav".equalsIgnoreCase(format)) {
			// For example, /data/clip.mp4 becomes /data/clip.wav. The extension is swapped on the
			// path as given, not on the absolute path.
			outputAudioFile = new File(FilenameUtils.removeExtension(videoToExtract).concat(".wav"));
			command.addAll(Arrays.asList("-vn", "-acodec", "pcm_s16le", "-ar", "16000", "-ac", "1"));
		} else if ("cts".equalsIgnoreCase(format)) { // only the first 20 seconds
			outputAudioFile =new File(FilenameUtils.removeExtension(videoToExtract).concat(".wav"));
			// Unlike "wav", no -ac option is given, so the source channel count is kept. -t 20
			// with -ss 0 limits the output to the first 20 seconds.
			command.addAll(Arrays.asList("-vn", "-acodec", "pcm_s16le", "-ar", "16000", "-t", "20", "-ss", "0"));
		} else if ("mp3".equalsIgnoreCase(format)) {
			outputAudioFile =new File(FilenameUtils.removeExtension(videoToExtract).concat(".").concat(format));
			command.addAll(Arrays.asList("-acodec", "libmp3lame", "-vn", "-ac", "1"));
		} else {
			// The format string becomes the extension, so format "ogg" on /data/clip.mp4 writes
			// /data/clip.ogg.
			outputAudioFile =new File(FilenameUtils.removeExtension(videoToExtract).concat(".").concat(format));
			command.addAll(Arrays.asList("-vn", "-sameq", "-ac", "1"));
		}
		command.add(outputAudioFile.getAbsolutePath());

		// Each argument is wrapped in double quotes and joined with spaces. This string is only
		// used in the failure message; the process itself is started from the argument list.
		StringBuilder sb = new StringBuilder();
		for (String arg : command) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append('"').append(arg).append('"');
		}
		String commandLine = sb.toString();


		// The working directory for ffmpeg comes from the message headers through MCHeaders.
		String directoryLocalPath = MCHeaders.getLocalDirPath(exchange, answer);

		// Canonical paths catch an input that already has the target extension. For example,
		// /data/clip.wav with format "wav" would otherwise be deleted below and then used as its
		// own output.
		if (outputAudioFile.getCanonicalPath().equals(fileVideoToExtract.getCanonicalPath())) {
			throw new IllegalArgumentException("The file " + videoToExtract + " is both input and output.");
		}

		// On supprime le fichier issu des précédentes exécutions
		if (outputAudioFile.exists()) {
			// Removing earlier output makes the existence check after the run reflect only this
			// run.
			outputAudioFile.delete();
		}

		ProcessBuilder processBuilder = new ProcessBuilder(command);
		processBuilder.directory(new File(directoryLocalPath));
		// Merging stderr into stdout leaves a single stream to drain, so ffmpeg cannot block on a
		// full error pipe.
		processBuilder.redirectErrorStream(true);
		Process process = processBuilder.start();
		InputStream processOutput = process.getInputStream();
		try {
			byte[] buffer = new byte[4096];
			// The output is read to its end and discarded, only to keep the child process from
			// blocking.
			while (processOutput.read(buffer) != -1) {
				// output is not kept
			}
		} finally {
			processOutput.close();
		}

		int consume = process.waitFor();

		// Success needs both a zero exit code and an output file on disk.
		if (consume == 0 && outputAudioFile.exists()) {
			answer.setHeader("mc_doc_audio_local_path", outputAudioFile.getAbsolutePath());
		} else {
			String errMsg = "The audio extraction for the file" + videoToExtract + " failed : result code=" + consume
				+ " / commandLine=" + commandLine;

			throw new MediaCentricException(errMsg);
		}
	}
}
