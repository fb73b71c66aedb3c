/*
 * Polls a remote ASR service for finished audio jobs and forwards their results. process asks the
 * processing store how many "audio" async jobs are pending and, if any are, fetches the list of
 * ended job ids from the transcriptor. Each id that matches a processing record with a uid and a
 * stored document gets its result XML downloaded beside the media file. For those, a new message
 * carrying the document fields and job headers is sent to media_audio_remote_result_processing,
 * and the processing record is then deleted. Remote cleanup of ended jobs is optional.
 * selectASRVersion needs the application context to be set first.
 */
package com.fenrerex.mediacentric.mediaprocessing.audio.asr;

import com.fenrerex.mediacentric.commons.ApplicationProperties;
import com.fenrerex.mediacentric.commons.camel.CamelUtils;
import com.fenrerex.mediacentric.commons.io.PathUtils;
import com.fenrerex.mediacentric.commons.processor.NotificationProcessor;
import com.fenrerex.mediacentric.commons.processor.message.AnswerMessageWrapper;
import com.fenrerex.mediacentric.commons.processor.message.ReadOnlyExchangeWrapper;
import com.fenrerex.mediacentric.coredb.mongodb.MediacentricDaoFactory;
import com.fenrerex.mediacentric.coredb.mongodb.MongoDBObject;
import com.fenrerex.mediacentric.coredb.mongodb.MongoProcessing;
import com.fenrerex.mediacentric.coredb.mongodb.MongoTools;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.MsfMessageStatus;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.MsfRemoteAsr;
import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.MsfRemoteAsrV6;

import java.io.File;
import java.util.List;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.impl.DefaultExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

public class AsrPollingProcessor extends NotificationProcessor implements ApplicationContextAware {

	private static final Logger LOGGER = LoggerFactory.getLogger(AsrPollingProcessor.class);

	/**
	 * Set either through setTranscriptor or by selectASRVersion; it must be non-null before
	 * process finds pending jobs.
	 */
	private IAsr transcriptor;
	private ApplicationContext applicationContext;

	/**
	 * Reads "asr.version", which defaults to "v5". Only the exact value "v6" selects the msfV6asr
	 * bean; any other value, such as "V6" or "v7", falls back to MSFAsr.
	 */
	public void selectASRVersion() {
		String asrVersion = ApplicationProperties.getInstance().getProperty("asr.version", "v5");
		if ("v6".equals(asrVersion)) {
			transcriptor = applicationContext.getBean("msfV6asr", MsfRemoteAsrV6.class);
		}
		else {
			transcriptor = applicationContext.getBean("MSFAsr", MsfRemoteAsr.class);
		}
	}

	@Override 
	protected AnswerMessageWrapper prepareAnswer(Exchange exchange) {
		return CamelUtils.prepareAnswer(exchange, true, true, true, true);
	}

	public void process(ReadOnlyExchangeWrapper exchange, AnswerMessageWrapper answer) throws Exception {
		// Si le nombre de traitement est supérieur à 0
		// on vérifie si les traitement sont terminés

		long nbProcInProgress = MediacentricDaoFactory.getProcessingDao().getAsyncJobCount("audio");
		// With no pending audio jobs, the remote service is not contacted at all.
		if (nbProcInProgress > 0L) {
			LOGGER.trace("AsrPollingProcessor | nbProcInProgress = " + nbProcInProgress);
			waitEndOfJobs(exchange);
		}
	}

	private void waitEndOfJobs(ReadOnlyExchangeWrapper exchange) {
		// This one status object is filled by every transcriptor call in the pass, so each check
		// reads the result of the latest call.
		final MsfMessageStatus msgStatus = new MsfMessageStatus();
		List<String> listJobIdEnded = transcriptor.getListJobIdEnded(msgStatus);

		// A status other than "0" is logged at a level matching the reported severity. The list is
		// then fetched once more, but only if a new auth token could be generated; otherwise the
		// first list is kept.
		if (!msgStatus.getStatus().equalsIgnoreCase("0")) {
			if (msgStatus.getLevel().equalsIgnoreCase("error")) {
				LOGGER.error("waitEndOfJobs | Error after getListJobIdEnded : level = " + msgStatus.getLevel() + " " + msgStatus.toString() );
			}
			else if (msgStatus.getLevel().equalsIgnoreCase("warn")) {
				LOGGER.warn("waitEndOfJobs | Warning after getListJobIdEnded : level = " + msgStatus.getLevel() + " " + msgStatus.toString() );
			}
			else {
				LOGGER.warn("waitEndOfJobs | After getListJobIdEnded : level = " + msgStatus.getLevel() + " " + msgStatus.toString() );
			}
			if (transcriptor.generateAuthToken()) {
				listJobIdEnded = transcriptor.getListJobIdEnded(msgStatus);
			}
		}

		LOGGER.debug("polling ended jobs :: count = {}", listJobIdEnded.size());

		int nbNotFound = 0;
		int nbRetrieved = 0;

		for (String jobId : listJobIdEnded) {
			// Records are looked up by the "audio" type together with the remote job id; ids with
			// no record are only counted in nbNotFound.
			MongoProcessing processing = MediacentricDaoFactory.getProcessingDao().findByAsyncJobId("audio", jobId);
			if (processing != null) {
				LOGGER.debug("waitEndOfJobs | Dans mongo, jobId " + jobId + " [FOUND]");
				if (processing.getUid() != null) {
					MongoDBObject document = MongoTools.findDocumentByUID(processing.getUid());
					// The media file and language are those the job was submitted with (kept in its
					// processing record, the stored document need not hold them).
					String mediaLocalPath = processing.getMediaLocalPath();
					// When the document or media path is missing, only an error is logged. The
					// record is still deleted further down, so this job is not picked up again.
					if (document == null || mediaLocalPath == null) {
						LOGGER.error("Document with uid {} not found or its job without media file", processing.getUid());
					} else {
						String lang = processing.getLang();
						String outputXmlPath = PathUtils.getASRResultPath(mediaLocalPath);
						File outputXmlFile = new File(outputXmlPath);

						// If the download fails, an error notification is pushed instead of
						// forwarding. The record is still counted as retrieved and deleted.
						if (!transcriptor.downloadResult(jobId, outputXmlFile, msgStatus)) {
							LOGGER.error("Failed to download job result");
							pushNotifierError(
								String.format("Document %s: processing failed", processing.getUid()),
								String.format("Failed to download ASR results for document %s (jobid %s)", processing.getUid(), jobId)
							);
						}
						else {
							LOGGER.debug("outputXmlFile downloaded : {} ", outputXmlFile);
							CamelContext context = exchange.getContext();
							// A fresh exchange on the same CamelContext carries the result; no
							// headers are copied from the polling exchange.
							AnswerMessageWrapper answerMsgWrapper = AnswerMessageWrapper.create(new DefaultExchange(context).getOut());
							answerMsgWrapper.setHeader("mc_doc_uid", processing.getUid());
							// On relance le traitement d'indexation Solr après l'enrichissement: an
							// update of the indexed document, which keeps the fields set by the
							// processing. Manual requests also ask for a commit and TTL check.
							answerMsgWrapper.setHeader("solr.update", true);
							if (processing.isManualProc()) {
								answerMsgWrapper.setHeader("solr.commit", true);
								answerMsgWrapper.setHeader("solr.checkTTL", true);
								answerMsgWrapper.setHeader("mc_tech_proc_request", "audio");
								answerMsgWrapper.setHeader("mc_tech_user_id", processing.getUserId());
							}
							answerMsgWrapper.setHeader("mc_tech_proc_type", "audio");
							answerMsgWrapper.setHeader("mc_tech_jobId", jobId);
							// Every document field except _id is copied as an mc_doc_<key> header,
							// then the media file, language, type and view headers of the job.
							for (String key : document.keySet()) {
								if (!key.equalsIgnoreCase("_id")) {
									answerMsgWrapper.setHeader("mc_doc_" + key, document.get(key));
								}
							}
							// These are set after the document loop, so they override copied
							// fields of the same name. For example, a document "lang" field first
							// yields mc_doc_lang, which the job's language then replaces.
							answerMsgWrapper.setHeader("mc_doc_media_local_path", mediaLocalPath);
							answerMsgWrapper.setHeader("mc_doc_lang", lang);
							if (processing.getMediaType() != null) {
								answerMsgWrapper.setHeader("mc_doc_media_type", processing.getMediaType());
							}
							// View headers are applied last, so they override any earlier header
							// with the same name.
							processing.getViewHeaders().forEach(answerMsgWrapper::setHeader);
							// The flag is the string "true" or "false", depending on whether a
							// "translation" processing record exists for the same uid.
							if (MediacentricDaoFactory.getProcessingDao().findByUidAndType(processing.getUid(), "translation") == null) {
								answerMsgWrapper.setHeader("mc_tech_proc_translation", "false");
							} else {
								answerMsgWrapper.setHeader("mc_tech_proc_translation", "true");
							}

							LOGGER.debug("Sending data to media_audio_remote_result_processing");
							mProducer.sendBodyAndHeaders(
								CamelUtils.prepareEndpoint(false, "media_audio_remote_result_processing"),
								answerMsgWrapper.getBody(),
								answerMsgWrapper.getHeaders()
							);
							// The local directory of the media file is cleaned only after the
							// message has been sent.
							AsrProcessor.cleanLocalDir(mediaLocalPath);
						}
						nbRetrieved ++;
					}
					// Deletion happens whether or not the download succeeded, as long as the
					// record has a uid.
					MediacentricDaoFactory.getProcessingDao().deleteById(processing.getId());
				} 
				else {
					LOGGER.trace("waitEndOfJobs | Le document associé au jobId " + jobId + " dans Mongo n'a pas d'uid...");
				}

			} else {
				nbNotFound++;
			}

			// effacement job_id sur serveur VecSys
			boolean clean = Boolean.valueOf(ApplicationProperties.getInstance().getProperty("asr.clean.endedjobs", "false"));
			if (clean) {
				LOGGER.info("Cleaning job id {} on remote system", jobId);
				transcriptor.cleanRemoteDir(jobId, msgStatus);
			}
			else {
				LOGGER.trace("Trace enabled - job {} not cleaned on remote ASR system", jobId);
			}
			// The status is checked only when a clean ran. Without one, msgStatus still holds the
			// result of an earlier call in this pass.
			if (clean && !msgStatus.getStatus().equalsIgnoreCase("0")) {
				if (msgStatus.getLevel().equalsIgnoreCase("error")) {
					LOGGER.error("waitEndOfJobs | Error after clean : level = " + msgStatus.getLevel() + " " + msgStatus.toString());
					continue;
				} 
				if (msgStatus.getLevel().equalsIgnoreCase("warn")) {
					LOGGER.warn("waitEndOfJobs | Warning after clean : level = " + msgStatus.getLevel() + " " + msgStatus.toString());
					continue;
				} else {
					LOGGER.warn("waitEndOfJobs | After clean : level = " + msgStatus.getLevel() + " " + msgStatus.toString());
				}
			}
		}
	}

	/**
	 * Spring calls this on startup; selectASRVersion depends on it having run.
	 */
	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public void setTranscriptor(IAsr transcriptor) {
		this.transcriptor = transcriptor;
	}

}
