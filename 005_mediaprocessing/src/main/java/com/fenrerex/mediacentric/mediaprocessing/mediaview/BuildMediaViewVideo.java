/*
 * Renders a media view by filling placeholders in an HTML template and writing the result to the
 * media view path. process picks the basic, video or audio template and fills in the uid, titles,
 * an audio waveform and the media link. Unless the view is basic, it also adds descriptions, a
 * video summary merged with overlay texts, a faces pane, and either ASR speech or an in-progress
 * notice. It then adds the metadata list and language attributes. The written file is finally
 * passed to MediaViewUtils.gereMediaview together with the answer.
 */
package com.fenrerex.mediacentric.mediaprocessing.mediaview;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.file.MediaFile;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.language.LanguageISOCode;
import com.fenrerex.mediacentric.commons.language.LanguageISOCodeFactory;
import com.fenrerex.mediacentric.commons.processor.message.AbstractMediacentricProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyMessageWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoProcessing;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.VecsysASRResultParser;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Paths;
import java.util.Map;

import org.apache.camel.Exchange;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.text.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Deprecated
public class BuildMediaViewVideo extends AbstractMediacentricProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(BuildMediaViewVideo.class);

	// Size limit for title value
	private static int MAX_TITLE_LEN = 300;

	// Geometry used to generate waveform
	private static String WAVEFORM_GEOMETRY = "640x100";
	/**
	 * The first colour is used for mono waveforms and both are used for stereo. The same array
	 * also colours speakers in mergeAudioResults.
	 */
	private static String[] defaultColors = { "#80bfff", "#c2c2a3" };


	public static final String[] DATE_PROPERTIES = new String[] {
			"mc_doc_publication_date"
	};

	/**
	 * Only these headers, in this order, appear in the metadata list, and only when their value is
	 * non-null.
	 */
	public static final String[] META_PROPERTIES = new String[] {
			//Doc
			"mc_doc_broadcaster", "mc_doc_information_context", "mc_doc_feed_name",

			// User
			"mc_doc_user_name", "mc_doc_user_account",

			// Media
			"mc_doc_file_size", "mc_doc_meta_asr_type"
	};

	private final LanguageISOCodeFactory languageISOCodeFactory;

	/**
	 * The template paths are resolved against LOCAL_PATH_REPOSITORY when the instance is created.
	 * A template is checked for existence only when process selects it.
	 */
	private final String audioMediaviewModel = Paths.get(ApplicationProperties.getInstance().LOCAL_PATH_REPOSITORY,
			"mediaview", "mediaviewModel_audio.html").toString();

	/**
	 * When true, the basic template is used whatever the media type, and the whole non-basic
	 * section of process is skipped.
	 */
	private boolean basic = false; // basic mediaview

	private final String basicMediaviewModel = Paths.get(ApplicationProperties.getInstance().LOCAL_PATH_REPOSITORY,
			"mediaview", "mediaviewModel_basic.html").toString();

	private final String videoMediaviewModel = Paths.get(ApplicationProperties.getInstance().LOCAL_PATH_REPOSITORY,
			"mediaview", "mediaviewModel.html").toString();

	public BuildMediaViewVideo(LanguageISOCodeFactory languageISOCodeFactory, boolean basic) {
		this.languageISOCodeFactory = languageISOCodeFactory;
		this.basic = basic;
	}

	public BuildMediaViewVideo(LanguageISOCodeFactory languageISOCodeFactory) {
		this.languageISOCodeFactory = languageISOCodeFactory;
		this.basic = false;
	}

	/**
	 * Encodes a '#' as %23 unless it directly follows a quote character. For example,
	 * href="clip#1.mp4" becomes href="clip%231.mp4", while href="#top" is left alone. A '#' at the
	 * very start of the string has no preceding character, so it is not matched.
	 */
	private String escapeLink(String elt) {
		return elt.replaceAll("([^\"'])#", "$1%23");
	}

	/**
	 * Orders digit strings as numbers without parsing them, assuming no leading zeros: a shorter
	 * string sorts first, so "9" comes before "10". Strings of equal length are compared character
	 * by character.
	 */
	private static int compareIds(String id1, String id2) {
		if (id1.length() != id2.length()) {
			return Integer.compare(id1.length(), id2.length());
		}
		return id1.compareTo(id2);
	}

	/**
	 * Returns the template with any speaker, speech and translation placeholders filled in. A step
	 * whose input file is missing leaves its placeholder untouched.
	 */
	private String mergeAudioResults(ReadOnlyMessageWrapper in, String mediaPlayerContent, String mediaLocalPath) {
		String uid = in.getHeader("mc_doc_uid", "", String.class);

		String speakerMapping = in.getHeader("mc_doc_speaker_mapping", String.class);
		Map<String, String> speakersMap = null;

		// Load speakers
		File asrResultFile = new File(PathUtils.getASRResultPath(mediaLocalPath));
		VecsysASRResultParser parser = new VecsysASRResultParser();
		// The speaker mapping is read only when a raw ASR result exists, because speakers come
		// only from that file.
		if (asrResultFile.exists()) {

			if (StringUtils.isNotEmpty(speakerMapping)) {
				try {
					ObjectMapper mapper = new ObjectMapper();
					LOGGER.debug("Set speaker map from  {}",speakerMapping);
					speakersMap = mapper.readValue(speakerMapping, Map.class);
				} catch (IOException ex) {
					// If the JSON cannot be parsed, speakersMap stays null and speakers are
					// rendered without the mapping.
					LOGGER.error("failed to map JSON body to Map entity", ex);
				}
			}

			// read ASR result for speakers segments
			if (speakersMap != null)
				parser.setSpeakersMap(speakersMap);

			StringBuilder cssBuffer = new StringBuilder();
			StringBuilder speakersList = new StringBuilder();
			parser.getHtmlSpeakers(asrResultFile,cssBuffer,speakersList, defaultColors);
			mediaPlayerContent = mediaPlayerContent.replace("<!--speakersCssSection-->", cssBuffer.toString());
			mediaPlayerContent = mediaPlayerContent.replace("<!--speakersListSection-->", speakersList.toString());
		}

		// The speech: of the ASR result, or the captions of a YouTube video (no ASR result)
		String speechPath = PathUtils.getASRHtmlPath(mediaLocalPath);
		File speechFile = new File(speechPath);
		// This step does not depend on the raw ASR result, so speech can be merged without it.
		// Translated segments are tried only when the source speech file exists.
		if (speechFile.exists()) {
			//------------------------ Merge ASR Speech parts
			try {

				LOGGER.debug("Loading speech segments from {}", speechFile.toString());
				String speechSegments = parser.loadSpeechSegments(speechFile);
				mediaPlayerContent = mediaPlayerContent.replace("<!--audioUnitSection-->", speechSegments);

				// Merge translated segments
				File transHtmlFile = new File(PathUtils.getASRHtmlTranslatedPath(mediaLocalPath));
				if (transHtmlFile.exists()) {
					LOGGER.debug("Loading translated segments from {}", transHtmlFile.toString());
					speechSegments = parser.loadSpeechSegments(transHtmlFile);
					mediaPlayerContent = mediaPlayerContent.replace("<!--transUnitSection-->", speechSegments);
				} else {
					LOGGER.debug("No translation file found for {}", transHtmlFile.toString());
				}
			} catch (IOException ex) {
				// If an IOException occurs after the source segments were inserted, those
				// replacements are kept.
				LOGGER.error("Failed to merge audio results in mediaview for uid {} : {} ", uid, ex.getMessage());
			}
		}
		return mediaPlayerContent;
	}


	/**
	 * Interleaves summary image anchors and overlay text anchors by their numeric id. Both files
	 * are split on "</a>", and "</a>\n" is added back after each emitted element. For each summary
	 * anchor, overlay anchors are scanned from just after the last one used. A smaller overlay id
	 * is emitted first, an equal id replaces the summary anchor, and a larger id stops the scan so
	 * the summary anchor is emitted. Example: summary img1, img3 and overlay texts2, texts3 give
	 * img1, texts2, texts3.
	 */
	private String mergeVideoSummaryAndOverlay(File videoSummaryFile, File overlayHtmlFile) throws IOException {
		final String[] videoSummaryFileElts = FileUtils.readFileToString(videoSummaryFile, "UTF-8").replaceAll("\n",
				"").trim().split("</a>");
		final String[] overlayHtmlFileElts = FileUtils.readFileToString(overlayHtmlFile, "UTF-8").replaceAll("\n", "")
				.trim().split("</a>");
		StringBuilder videoSummaryContent = new StringBuilder(0);
		// This is the index of the last overlay element emitted. It only moves forward, so each
		// overlay element is emitted at most once by the scan.
		int lastOverlayHtmlFileEltAdded = -1;

		for (String videoSummaryFileElt : videoSummaryFileElts) {
			if (videoSummaryFileElt.startsWith("<a")) {
				// Keeps only the digits after img. If the element does not match the pattern,
				// replaceFirst returns it unchanged and it is compared as a whole.
				String videoSummaryFileElt_id = videoSummaryFileElt.replaceFirst("<a id=\"img([0-9]*).*", "$1");
				boolean isAdded = false;
				for (int i = lastOverlayHtmlFileEltAdded + 1; i < overlayHtmlFileElts.length; i++) {
					String overlayHtmlFileElt = overlayHtmlFileElts[i];
					if (overlayHtmlFileElt.startsWith("<a")) {
						String overlayHtmlFileElt_id = overlayHtmlFileElt.replaceFirst("<a id=\"texts([0-9]*).*", "$1");
						if (videoSummaryFileElt_id.compareTo(overlayHtmlFileElt_id) == 0) {
							videoSummaryContent.append(escapeLink(overlayHtmlFileElt)).append("</a>\n");
							LOGGER.debug("\t\tADD  = texts" + overlayHtmlFileElt_id);
							lastOverlayHtmlFileEltAdded = i;
							isAdded = true;
							break;
						} else {
							// The overlay id is numerically smaller, so the overlay anchor is
							// written before the current summary anchor and the scan continues.
							if (compareIds(videoSummaryFileElt_id, overlayHtmlFileElt_id) > 0) {
								videoSummaryContent.append(escapeLink(overlayHtmlFileElt)).append("</a>\n");
								lastOverlayHtmlFileEltAdded = i;
							} else {
								videoSummaryContent.append(escapeLink(videoSummaryFileElt)).append("</a>\n");
								isAdded = true;
								break;
							}
						}
					}
				}
				// This happens when no larger overlay id was found, for example when the overlay
				// elements are exhausted.
				if (!isAdded) {
					videoSummaryContent.append(escapeLink(videoSummaryFileElt)).append("</a>\n");
				}
			}
		}
		// Any overlay elements after the last one used are appended at the end, including elements
		// that are not anchors.
		for (int i = lastOverlayHtmlFileEltAdded + 1; i < overlayHtmlFileElts.length; i++) {
			videoSummaryContent.append(escapeLink(overlayHtmlFileElts[i])).append("</a>\n");
		}
		return videoSummaryContent.toString();
	}

	/**
	 * An empty value leaves the placeholder in place. Otherwise the value is cut to maxLength
	 * before HTML escaping, so the escaped text can be longer than the limit. Every occurrence of
	 * the tag is replaced.
	 */
	private String replaceTag(String content, String tag, String value, int maxLength, boolean useForTitle) {
		if (!value.isEmpty()) {
			if (value.length() > maxLength) {
				// shrink value
				value = value.substring(0, maxLength);
			}
			value = StringEscapeUtils.escapeHtml4(value);
			LOGGER.trace("REPLACE TAG {} by {}", tag, value);
			content = content.replace(String.format("<!--%s-->", tag), value);
			// When useForTitle is true, the same escaped value also fills the windowTitle
			// placeholder.
			if (useForTitle) {
				content = content.replace("<!--windowTitle-->", value);
			}
		}
		return content;
	}


	@Override
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	/**
	 * Builds the HTML list items of the metadata pane. Configured headers come first, then
	 * string-valued dates. After a spacer come the language, encoding, ASR engine and translation
	 * engine. The last four headers are cast to String, so a value of another type throws
	 * ClassCastException.
	 */
	public String buildMetadataSection(Map<String, Object> headers) {
		StringBuilder sb = new StringBuilder();
		for (String key : META_PROPERTIES) {
			Object value = headers.get(key);
			if (value != null) {
				// After the prefix cleanup, "idx_" and "meta_" are removed and separators become
				// spaces before each word is capitalised. For example, a remaining "meta_asr_type"
				// is shown as "Asr Type".
				key = CamelUtils.cleanKeyPrefix(key, true, true);
				String cleanKey = WordUtils
						.capitalize(key.replace("idx_", "").replace("meta_", "").replace(".", " ").replace("_", " "));
				sb.append("<li><b>").append(cleanKey).append(":</b>");
				sb.append(" ").append(StringEscapeUtils.escapeHtml4(String.valueOf(value))).append("</li>\n");
			}
		}
		for (String key : DATE_PROPERTIES) {

			// A date is listed only when its header holds a String; values of other types are
			// skipped.
			if (headers.get(key) instanceof String) {

				String value = (String) headers.get(key);
				key = CamelUtils.cleanKeyPrefix(key, true, true);

				String cleanKey = WordUtils.capitalize(key.replace("idx_", "").replace(".", " ").replace("_", " "));
				sb.append("<li><b>").append(cleanKey).append(":</b>");
				sb.append(" ").append(StringEscapeUtils.escapeHtml4(value)).append("</li>\n");
			}
		}

		sb.append("<li><br/></li>\n");

		// Language detected
		String value = (String) headers.get("mc_doc_lang");
		if (!StringUtils.isEmpty(value)) {

			// The three-letter code is shown as its English description when the factory knows it.
			// Otherwise, or when no factory is set, the raw code is shown.
			LanguageISOCode LanguageIsoCode = (languageISOCodeFactory == null) ? null
					: languageISOCodeFactory.getLanguageByTrigramm(value);

			sb.append("<li><b>Main language detected:</b> ");
			if (LanguageIsoCode != null)
				sb.append(StringEscapeUtils.escapeHtml4(LanguageIsoCode.getEnglishDesc())).append("</li>\n");
			else
				sb.append(StringEscapeUtils.escapeHtml4(value)).append("</li>\n");
		}

		// Encoding detected
		value = (String) headers.get("mc_doc_source_encoding");
		if (!StringUtils.isEmpty(value)) {
			sb.append("<li><b>Encoding detected:</b> ");
			sb.append(StringEscapeUtils.escapeHtml4(value)).append("</li>\n");
		}

		// ASR Engine
		value = (String) headers.get("mc_doc_idx_asr_engine");
		// The ASR and translation engine lines are always present and show N/A when the header is
		// empty.
		if (!StringUtils.isEmpty(value)) {
			sb.append("<li><b>ASR Engine:</b> ");
			sb.append(StringEscapeUtils.escapeHtml4(value)).append("</li>\n");
		} else {
			sb.append("<li><b>ASR Engine:</b> N/A</li>\n");
		}

		// Translation Engine
		value = (String) headers.get("mc_doc_idx_translation_engine");
		if (!StringUtils.isEmpty(value)) {
			sb.append("<li><b>Translation Engine:</b> ");
			sb.append(StringEscapeUtils.escapeHtml4(value)).append("</li>\n");
		} else {
			sb.append("<li><b>Translation Engine:</b> N/A</li>\n");
		}

		sb.append("<li><br/></li>\n");
		return sb.toString();
	}

	@Override
	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {

		ReadOnlyMessageWrapper in = exchange.getIn();

		// A missing media type defaults to video. Only the exact value "audio" later triggers the
		// waveform step.
		String mediaType = in.getHeader("mc_doc_media_type", "video", String.class);
		String uid = in.getHeader("mc_doc_uid", String.class);
		if (uid == null) {
			throw new IllegalArgumentException("mc_doc_uid header is null or empty");
		}

		boolean isVideo = "video".equals(mediaType);

		File fileModel;

		// basic takes precedence over the media type when choosing the template.
		if (basic) {

			fileModel = new File(basicMediaviewModel);

		} else if (isVideo) {

			fileModel = new File(videoMediaviewModel);
		} else {

			fileModel = new File(audioMediaviewModel);
		}

		// Both checks run before any header is read from disk-dependent steps, so a missing or
		// unreadable template fails the exchange with FileNotFoundException.
		if (!fileModel.exists()) {
			throw new FileNotFoundException("File not found: " + fileModel.getPath());
		}
		if (!fileModel.canRead()) {
			throw new FileNotFoundException("File not readable: " + fileModel.getPath());
		}

		String mediaLocalPath = in.getHeader("mc_doc_media_local_path", "", String.class);
		if (mediaLocalPath == null || mediaLocalPath.isEmpty()) {
			throw new IllegalArgumentException("mc_doc_media_local_path header is null or empty");
		}

		// The base path without its extension is used to locate the sibling waveform and faces
		// files.
		String fileBasePath = FilenameUtils.removeExtension(mediaLocalPath);

		String mediaViewPath = PathUtils.getMediaviewPath(mediaLocalPath);
		File mediaViewFile = new File(mediaViewPath);
		LOGGER.debug("uid = {}  model = {}  media = {}", uid, fileModel.getName(), mediaLocalPath);

		String mediaPlayerContent = FileUtils.readFileToString(fileModel, "UTF-8");

		// Uid
		mediaPlayerContent = mediaPlayerContent.replace("<!--uid-->", uid);

		// Title Target language
		String translatedTitle = in.getHeader("mc_doc_title_translated", "", String.class);
		if (!translatedTitle.isEmpty()) {
			mediaPlayerContent = replaceTag(mediaPlayerContent, "titleTgt", translatedTitle, MAX_TITLE_LEN, false);
		}

		// Title Source language
		String title = in.getHeader("mc_doc_title", "", String.class);
		mediaPlayerContent = replaceTag(mediaPlayerContent, "titleSrc", title, MAX_TITLE_LEN, true);
		// With no source title, the window title falls back to the media file's base name. For
		// example, /data/clip.mp4 gives "clip".
		if (title.isEmpty()) {
			// Title windows
			mediaPlayerContent = mediaPlayerContent.replace("<!--windowTitle-->",
					StringEscapeUtils.escapeHtml4(Paths.get(fileBasePath).getFileName().toString()));
		}

		// waveform image
		if ("audio".equals(mediaType)) {
			// The waveform is generated only when the PNG is missing, so an existing image is
			// reused. Stereo media gets both colours joined by '|'.
			File waveformFile = new File(fileBasePath + "_waveform.png");
			MediaFile mediaFile = new MediaFile(mediaLocalPath);

			String colors = defaultColors[0];

			if (mediaFile.isStereo() && defaultColors.length > 1) {
				colors += "|" + defaultColors[1];
			}
			if (!waveformFile.exists()) {
				mediaFile.generateWaveformImage(waveformFile.toString(), WAVEFORM_GEOMETRY, colors);

			}
			// The template references the waveform by file name only, so the image is expected
			// next to the media view.
			mediaPlayerContent = mediaPlayerContent.replace("{waveformUrl}", waveformFile.getName());
		}

		// Media
		String contentType = FileUtils.getContentType(Paths.get(mediaLocalPath));
		mediaPlayerContent = mediaPlayerContent.replace("{mediaURL}",
				escapeLink(FilenameUtils.getName(mediaLocalPath)));

		mediaPlayerContent = mediaPlayerContent.replace("{mediaContentType}", contentType);

		if (!basic) {

			// Descriptions
			String translatedDescription = in.getHeader("mc_doc_description_translated", "", String.class);
			if (!translatedDescription.isEmpty()) {
				// Descriptions are capped at 300 characters, unlike titles, which use
				// MAX_TITLE_LEN.
				mediaPlayerContent = replaceTag(mediaPlayerContent, "descriptionTgt", translatedDescription, 300,
						false);
			}

			String description = in.getHeader("mc_doc_description", "", String.class);
			if (!description.isEmpty()) {
				mediaPlayerContent = replaceTag(mediaPlayerContent, "descriptionSrc", description, 300, false);
			}

			// Video summary

			// Input description files
			final File overlayHtmlFile = new File(PathUtils.getOverlayHtmlPath(mediaLocalPath));
			final File videoSummaryFile = new File(PathUtils.getVideoSummaryPath(mediaLocalPath));
			StringBuilder videoSummaryContent = new StringBuilder(0);
			// There are three cases: both files are non-empty and get merged; only the summary is
			// present; or only the overlay is present. Blank pieces are dropped when a single file
			// is loaded.
			if (videoSummaryFile.exists() && videoSummaryFile.length() > 0) {
				if (overlayHtmlFile.exists() && overlayHtmlFile.length() > 0) {
					LOGGER.debug("uid {} : Merging files {} and {} into video summary", uid, videoSummaryFile.getPath(),
							overlayHtmlFile.getPath());
					videoSummaryContent.append(mergeVideoSummaryAndOverlay(videoSummaryFile, overlayHtmlFile));
				} else {
					LOGGER.debug("uid {} : loading file {} into video summary", uid, videoSummaryFile.getPath());
					String[] videoSummaryTab = FileUtils.readFileToString(videoSummaryFile, "UTF-8").split("</a>");
					for (String videoSummaryElt : videoSummaryTab) {
						if (StringUtils.isNotBlank(videoSummaryElt)) {
							videoSummaryContent.append(escapeLink(videoSummaryElt)).append("</a>\n");
						}
					}
				}
			} else if (overlayHtmlFile.exists() && overlayHtmlFile.length() > 0) {
				LOGGER.debug("uid {} : loading file {} into video summary", uid, overlayHtmlFile.getPath());
				String[] videoOverlayTab = FileUtils.readFileToString(overlayHtmlFile, "UTF-8").split("</a>");
				for (String videoOverlayElt : videoOverlayTab) {
					if (StringUtils.isNotBlank(videoOverlayElt)) {
						videoSummaryContent.append(escapeLink(videoOverlayElt)).append("</a>\n");
					}
				}
			}

			LOGGER.debug("video summary length ="+videoSummaryContent.length());
			// With no summary content at all, the placeholder stays in the template.
			if (videoSummaryContent.length() > 0) {
				mediaPlayerContent = mediaPlayerContent.replace("<!--videoSummary-->",
						videoSummaryContent.toString());
			}

			// Faces Scroller Pane
			final File facesScrollerFile = new File(fileBasePath.concat(".scrollfaces.xhtml"));
			if (facesScrollerFile.exists()) {
				StringBuilder facesHtml = new StringBuilder();
				// The pieces are rejoined with "</a>\n" between them and none after the last, and
				// the links in each piece are escaped.
				String[] facesHtmlTab = FileUtils.readFileToString(facesScrollerFile, "UTF-8").split("</a>");
				String prepend = "";
				for (String facesHtmlElt : facesHtmlTab) {
					facesHtml.append(prepend).append(escapeLink(facesHtmlElt));
					prepend = "</a>\n";
				}
				mediaPlayerContent = mediaPlayerContent.replace("<!--facesScrollerPane-->", facesHtml.toString());
			}

			// Merge ASR results
			MongoProcessing process = MediacentricDaoFactory.getProcessingDao().findByUidAndType(uid, "audio");
			// A stored audio processing record with an async job id means ASR is still running.
			// Both speech placeholders then get a notice instead of results.
			if (process != null && !StringUtils.isEmpty(process.getAsyncJobId())) {
				LOGGER.debug("SPEECH IN PROGRESS");
				mediaPlayerContent = mediaPlayerContent.replace("<!--audioUnitSection-->",
						".... speech processing in progress...");
				mediaPlayerContent = mediaPlayerContent.replace("<!--transUnitSection-->",
						".... speech processing in progress...");
			} else {

				mediaPlayerContent = mergeAudioResults(in, mediaPlayerContent, mediaLocalPath);

			}

			// Metadata
			String metadataHtml = buildMetadataSection(in.getHeaders());
			mediaPlayerContent = mediaPlayerContent.replace("<!--metadata-->", metadataHtml);

			String sourceLanguage = in.getHeader("mc_doc_lang", "", String.class);
			// The source language falls back to the language hint header and then to "und".
			if (sourceLanguage.isEmpty()) {
				sourceLanguage = in.getHeader("mc_doc_lang_hint", "und", String.class);
			}
			mediaPlayerContent = mediaPlayerContent.replaceAll("<!--srcLang-->", sourceLanguage);

			// Add direction attribute (ltr or rtl)
			if ("ara".equalsIgnoreCase(sourceLanguage) || "per".equalsIgnoreCase(sourceLanguage)
					|| "far".equalsIgnoreCase(sourceLanguage)) {
				// right to left lang for ar fa
				mediaPlayerContent = mediaPlayerContent.replaceAll("<!--dir-->", "rtl");
			} else {
				mediaPlayerContent = mediaPlayerContent.replaceAll("<!--dir-->", "ltr");
			}

			String langTranslated = in.getHeader("mc_doc_target_lang", "", String.class);
			if (!langTranslated.isEmpty()) {
				mediaPlayerContent = mediaPlayerContent.replaceAll("<!--tgtLang-->", langTranslated);
			} else {
				mediaPlayerContent = mediaPlayerContent.replaceAll("<!--tgtLang-->", "und");
			}
		} // !basic

		LOGGER.debug("Write mediaview to {}", mediaViewFile);
		// The file is written to the media view path before it is handed on, so gereMediaview
		// receives a file that already holds the final content.
		FileUtils.writeStringToFile(mediaViewFile, mediaPlayerContent, "UTF-8");
		MediaViewUtils.gereMediaview(exchange.getIn(), answer, new File(mediaViewPath));
	}

}
