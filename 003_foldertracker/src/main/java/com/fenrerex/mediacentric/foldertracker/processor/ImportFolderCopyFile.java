package com.fenrerex.mediacentric.foldertracker.processor;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.date.DateHelper;
import com.fenrerex.mediacentric.commons.exception.MediaCentricException;
import com.fenrerex.mediacentric.commons.io.DownloadFilenameFilter;
import com.fenrerex.mediacentric.commons.io.FileUtils;
import com.fenrerex.mediacentric.commons.io.MediaViewUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.api.FeedSettingsEnum;
import com.fenrerex.mediacentric.coredb.camel.CamelFeedsUtils;
import com.fenrerex.mediacentric.coredb.camel.MediacentricRouteBuilder;
import com.fenrerex.mediacentric.coredb.db.Feed;
import com.fenrerex.mediacentric.coredb.db.utils.DataManager;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Route;
import org.apache.camel.component.file.GenericFileEndpoint;
import org.apache.camel.impl.DefaultExchange;
import org.apache.camel.spi.IdempotentRepository;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Processor copying a crawled file into the feed repository and filling the
 * document headers of the answer.
 */
public class ImportFolderCopyFile extends NotificationProcessor {

	// Logger
	private static final transient Logger LOGGER = LoggerFactory.getLogger(ImportFolderCopyFile.class);

	private final DataManager dataManager;
	/**
	 * Shared by every exchange this processor instance handles, so the 40-second commit throttle
	 * below applies per instance, not per feed.
	 */
	private Date lastCommit = null;

	public ImportFolderCopyFile() {
        dataManager = CamelFeedsUtils.getInstance().getDataManager();
	}

	@Override
    protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}


	/**
	 * Once the consumed file is deleted, its key (ImportFolderFeedCreator's idempotentKey) leaves the repository of
	 * the feed's route, so the same file dropped again is taken again.
	 */
	public static void forgetDeletedFile(ReadOnlyExchangeWrapper exchange, Feed feed, File file) {
		Route route = exchange.getContext().getRoute(MediacentricRouteBuilder.routeId(feed));
		if (!file.exists() && route != null && route.getEndpoint() instanceof GenericFileEndpoint) {
			IdempotentRepository<String> repository = ((GenericFileEndpoint<?>) route.getEndpoint()).getIdempotentRepository();
			if (repository != null) {
				repository.remove(exchange.getIn().getHeader(Exchange.FILE_NAME) + "-" + exchange.getIn().getHeader(Exchange.FILE_LENGTH)
						+ "-" + exchange.getIn().getHeader(Exchange.FILE_LAST_MODIFIED));
			}
		}
	}

	/**
	 * Copy the source file of the given feed into its local directory, set the
	 * document headers and delete the source file. Ignored files are deleted and
	 * notified.
	 *
	 * @param exchange
	 */
	@Override
    public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		// Defaults to "-1" when the header is absent; a non-numeric value makes the parseInt below
		// throw before any feed lookup.
		final String feedId = exchange.getIn().getHeader("mc_doc_feed_id", "-1", String.class);

		String filenameOri = exchange.getIn().getHeader("CamelFileNameOnly", "", String.class);
		final String fileOriRelativePath = exchange.getIn().getHeader("camelfilenameconsumed", "", String.class);
		final String fileOriPath = exchange.getIn().getHeader("camelfileabsolutepath", "", String.class);
		final Feed feed = dataManager.getFeed(Integer.parseInt(feedId));

		if (feed == null) {
			LOGGER.error("Feed with id {} not found, giving up processing of file {}", feedId, fileOriPath);
			// aborting :
			answer.setHeader("mc_tech_abort_processing", true);
			return;
		} else
			setUserId(String.valueOf(feed.getUserId()));

		DownloadFilenameFilter filterOnExt = new DownloadFilenameFilter();
		// The directory argument is null, so the filter decides on the file name alone.
		boolean processFile = filterOnExt.accept(null, filenameOri);
		if (processFile) {
			CamelFeedsUtils.getInstance().pushFeedInHeaders(answer, feed);
			answer.setHeader("mc_doc_collected_date", DateHelper.format(new Date(), "yyyy-MM-dd'T'HH:mm:ss'Z'"));
			answer.setHeader("mc_doc_file_name", filenameOri);
			// each file is a document of its own uid, whose record is stored (as 001's FTP ingest does for each file)
			answer.setHeader("mc_doc_uid", MongoTools.getMongoID(new MongoDBObject("mc_doc_feed_id", feed.getFeedId()), true));

			File fileSrc = new File(fileOriPath);


			final String feedRootDir = answer.getHeader("mc_tech_feed_root_dir", String.class);
			// Each file gets its own directory named after the source file, and the copy goes
			// inside it, e.g. root/clip.mp4/clip.mp4.
			File directoryLocalPath = Paths.get(PathUtils.getNormalizedPath(Paths.get(feedRootDir, fileSrc.getName()).toString())).toFile();


			// An existing directory of that name is never reused; a numbered name is chosen
			// instead (see manageFilename).
			if (directoryLocalPath.exists()) {
				directoryLocalPath = manageFilename(filenameOri, directoryLocalPath);
			}

			// Requires camelfilelastmodified; the Long is unboxed into new Date, so a missing
			// header fails here.
			answer.setHeader("mc_doc_publication_date", DateHelper
					.format(new Date(exchange.getIn().getHeader("camelfilelastmodified", Long.class)), "yyyy-MM-dd'T'HH:mm:ss'Z'"));

			boolean copied = false;
			try {
				FileUtils.ensureDirExists(directoryLocalPath);
				File fileDest = Paths.get(directoryLocalPath.toString(), PathUtils.getNormalizedPath(filenameOri)).toFile();

				LOGGER.debug("FOLDER | try ImportFolderCopyFile for feed id " + feedId + " - fileDest " + fileDest);

				// Replaces the bare name set earlier with the normalized relative path of the
				// consumed file.
				answer.setHeader("mc_doc_file_name", PathUtils.getNormalizedPath(fileOriRelativePath));
				answer.setHeader("mc_doc_directory_local_path", directoryLocalPath.toString());
				FileUtils.copyFile(fileSrc, fileDest);
				copied = true;

				//if extension has been changed, try to get real mime type
				String contentType = FileUtils.getContentType(fileDest.toPath());
				String langHint = answer.getHeader("mc_doc_lang_hint", "und", String.class);
				// The language hint is applied only to audio or video content and only when it
				// does not end in "und" or "mul"; the default "und" therefore sets no language.
				if (StringUtils.containsAny(contentType, "audio", "video") && !StringUtils.endsWithAny(langHint, "und", "mul")) {
					answer.setHeader("mc_doc_lang", langHint);
					answer.setHeader("mc_doc_title", fileSrc.getName());
				}

				answer.setHeader("mc_doc_media_local_path", fileDest.getAbsolutePath());

				// Size of the parent directory, i.e. the per-file directory, so anything else
				// stored there is counted too.
				answer.setHeader("mc_doc_document_size", FileUtils.sizeOf(fileDest.getParentFile()));

				// Left unchanged when the absolute path does not start with the repository base.
				String exposedPath = StringUtils.removeStart(fileDest.getAbsolutePath(),
						ApplicationProperties.getInstance().LOCAL_BASE_REPOSITORY);
				answer.setHeader("mc_doc_media_exposed_path", exposedPath);
				MediaViewUtils.gereDefaultMediaview(exchange, answer, PathUtils.getLocalPath(exposedPath));

				answer.setHeader("mc_doc_valid", true);

				Date now = new Date();
				// Requests a commit at most once per 40 s: commits at t=0 s, skips at t=30 s,
				// commits again at t=41 s.
				if (lastCommit == null || ((now.getTime() - lastCommit.getTime()) > (40 * 1000))) {
					// force commit if previous commit is 40 seconds far away
					answer.setHeader("solr.commit", true);
					lastCommit = now;
				}

				// support for custom mapping
				if (feed.get(FeedSettingsEnum.MAPPING_ENABLED).equalsIgnoreCase("true")) {
					LOGGER.info("custom mapping mode : let's handle some bound JSON here...");
					handleCustomMapping(feed, answer, fileSrc);
				}

				// notify disk usage tool
                asyncRequestOnly(ApplicationProperties.getInstance().DISK_USAGE_URI, exchange, answer);

			} catch (IOException ex) {
				// Only IOException is caught; headers set before the failure stay on the answer,
				// and mc_doc_valid may be left unset.
				LOGGER.error("FOLDER | ImportFolderCopyFile for feed id " + feedId + " - file " + fileOriPath + " error : ", ex);
			}
			finally
			{
				// The source file is removed only once its copy exists.
				if(copied && fileSrc.exists()) {
					boolean isDeleted = fileSrc.delete();
					if(!isDeleted)
						LOGGER.warn("Le fichier " + fileSrc.getAbsolutePath() + " n'a pas été supprimé...");
				}
				forgetDeletedFile(exchange, feed, fileSrc);

			}


		} else {
			final File fileSrc = new File(fileOriPath);
			LOGGER.warn("The file {} has been ignored", filenameOri);
			final String messageNotif = "Le fichier " + filenameOri + " a été ignoré.";
			// An ignored file is deleted, notified at "info" severity, and processing is aborted.
			boolean isDeleted = Files.deleteIfExists(fileSrc.toPath());
			if(!isDeleted)
				LOGGER.warn("Le fichier {} n'a pas pu être supprimé...", fileSrc.getAbsolutePath());
			forgetDeletedFile(exchange, feed, fileSrc);
			sendNotif(exchange.getContext(), feedId, feed, messageNotif);
			// aborting :
			answer.setHeader("mc_tech_abort_processing", true);
		}
	}

	/**
	 * Finds a free sibling name by appending a counter before the last extension: "a.mp4" ->
	 * "a(1).mp4", "a(2).mp4"; "a" -> "a(1)"; "x.tar.gz" -> "x.tar(1).gz".
	 */
	private File manageFilename(String filenameOri, File dir) {
		int i = 1;
		File newDir = dir;
		final String filenameOriNoExt = StringUtils.substringBeforeLast(filenameOri, ".");
		final String filenameOriExt = StringUtils.substringAfterLast(filenameOri, ".");
		final StringBuilder newFilename = new StringBuilder();

		while(newDir.exists()) {
			newFilename.setLength(0);
			newFilename.append(filenameOriNoExt).append("(").append(i).append(")");
			if(!filenameOriExt.isEmpty()) newFilename.append(".").append(filenameOriExt);
			// Always resolves against the same parent, because every candidate shares it.
			newDir = Paths.get(newDir.getParent(), newFilename.toString()).toFile();
			i++;
		}

		if(i > 1) LOGGER.warn("FOLDER | fileSrc = " + filenameOri + " already exist --> renamed to " + newDir.getAbsolutePath());

		return newDir;
	}

	/**
	 *
	 * Handle bound metadata file while crawling. This method is supposed to be
	 * called only when a custom mapping is effectively enabled on current feed.
	 *
	 * @param feed the feed
	 * @param answer the answer message wrapper
	 * @param srcFile file that has been crawled
	 */
	private void handleCustomMapping(Feed feed, AnswerMessageWrapper answer, File srcFile) {

		// try to find '<basefilename>.json' on the
		// filesystem, next to the existing 'srcFile'
		final String srcFileName = srcFile.getName();
		// The sidecar name replaces only the last extension: "clip.mp4" -> "clip.json", "clip" ->
		// "clip.json".
		final String tgtFileName;
		if (srcFileName.contains(".")) {
			String baseFilename = srcFileName.substring(0, srcFileName.lastIndexOf("."));
			tgtFileName = baseFilename + ".json";
		} else {
			tgtFileName = srcFileName + ".json";
		}
		File jsonFile = new File(srcFile.getParent(), tgtFileName);

		LOGGER.info("JSON mapping file : {}", jsonFile.getAbsolutePath());

		if (jsonFile.exists()) {

			// load feed mapper matching current feed
			loadFeedMapper(feed);

			try {

				// loading JSON data from given file
				JSONObject jsonBuffer = new JSONObject(FileUtils.readFileToString(jsonFile));

				// perform mapping and update answer
				String headerKey;
				String headerValue;
				for (String key : jsonBuffer.keySet()) {
					// A JSONException on any key stops the loop, but headers already set by
					// earlier keys are kept.
					headerValue = jsonBuffer.getString(key);
					// Keys absent from the mapper are silently skipped.
					if (mFeedMapper.containsKey(key)) {
						headerKey = mFeedMapper.get(key);
						LOGGER.info("inserting mapped header : {} => {}", headerKey, headerValue);
						answer.setHeader(headerKey, headerValue);
					}
				}

			} catch (JSONException ex) {
				LOGGER.error("unable to process JSON file : msg = {}", ex.getMessage());
				LOGGER.trace("JSONException caught while processing JSON file", ex);
				pushNotifierError("Invalid JSON metadata provided",
						String.format("Invalid JSON metadata provided for file : %s", srcFile.getName()));
			} catch (IOException ex) {
				// Read failures are logged and notified.
				LOGGER.error("unable to read JSON file : msg = {}", ex.getMessage());
				LOGGER.trace("IOException caught while loading JSON file", ex);
				pushNotifierError("Unreadable JSON metadata provided",
						String.format("Unreadable JSON metadata provided for file : %s", srcFile.getName()));
			} finally {
				// clean up json file
				FileUtils.deleteQuietly(jsonFile);
			}
		}
	}

	/**
	 * Keep the custom mapping as map
	 */
	private final Map<String, String> mFeedMapper = new HashMap<>();


	/**
	 * Load mapping for current feed, if any.
	 *
	 * @param feed the feed to lookup
	 */
	private void loadFeedMapper(Feed feed) {

		// try to find feed mapping
		String mapperPath = String.format("%s/foldertracker/feeds/f%d.mapper",
				ApplicationProperties.getInstance().MODULES_CONF, feed.getFeedId());
		// Per-feed file, e.g. feed 12 -> MODULES_CONF/foldertracker/feeds/f12.mapper; only its
		// "mapping" object is used.
		File mapperFile = new File(mapperPath);

		// clear existing mapper
		mFeedMapper.clear();

		try {
			// try to load feed metadata mapping
			if (mapperFile.exists()) {

				JSONObject metaMapper = new JSONObject(FileUtils.readFileToString(mapperFile));
				if (metaMapper.has("mapping")) {

					JSONObject mapping = metaMapper.getJSONObject("mapping");
					for (String sourceKey : mapping.keySet()) {
						LOGGER.info("custom feed mapping : {} -> {}", sourceKey, mapping.getString(sourceKey));
						mFeedMapper.put(sourceKey, mapping.getString(sourceKey));
					}
				}
			} else {
				LOGGER.info("unable to find mapper file : {}", mapperPath);
			}

		} catch (IOException | JSONException ex) {
			LOGGER.error("unable to load mapping from file : {}", mapperPath);
			LOGGER.trace("JSON/IOException caught while loading mapping from file", ex);
		}
	}

	/**
	 * Sends the message as an "info" notification through the error handler, without stopping the
	 * route. From process, feed is never null here.
	 */
	private void sendNotif(final CamelContext context, final String feedId, final Feed feed, final String messageNotif) throws Exception {
		final Exchange newExchange = new DefaultExchange(context);
		ImportFolderErrorHandler errHandler;
		if (feed != null) {
			errHandler = new ImportFolderErrorHandler("Folder", feed, false, "info");
		} else {
			errHandler = new ImportFolderErrorHandler("Folder", Integer.parseInt(feedId), "info");
		}

		// The handler reads its text from EXCEPTION_CAUGHT, so the message must travel as an
		// exception.
		newExchange.setProperty("CamelExceptionCaught", new MediaCentricException(messageNotif));
		newExchange.getIn().setBody(messageNotif);
		errHandler.process(newExchange);
	}
}
