package com.fenrerex.mediacentric.mediaprocessing.audio.asr;

import com.fenrerex.mediacentric.mediaprocessing.audio.asr.vecsys.MsfMessageStatus;

import java.io.File;
import java.util.List;

/**
 * AsrProcessor reads the id returned by transcript as an integer. A null, non-numeric or "-1" id
 * counts as a failure, and msgStatus then holds the reason.
 */
public interface IAsr {
	
	/**
	 * @param path path of the audio file to transcript
	 * @param type transcription type
	 * @param opts transcription options
	 * @param lang language code
	 * @param msgStatus message to fill in case of failure
	 * @return the job id
	 */
	public String transcript(String  path, String type, String opts, String lang, final MsfMessageStatus msgStatus);
	
	/**
	 * @param jobId
	 * @param destination
	 * @param msgStatus
	 * @return true if the result was downloaded
	 */
	public boolean downloadResult(String jobId,final File destination,final MsfMessageStatus msgStatus);
	
	/**
	 * @param jobId
	 * @param msgStatus
	 */
	public void cleanRemoteDir(String jobId,final MsfMessageStatus msgStatus);
	
	/**
	 * @param jobId
	 * @param outputPath
	 * @param msgStatus
	 */
	public boolean waitResultAndGetResult(String jobId,String outputPath,final MsfMessageStatus msgStatus);


	/**
	 * @param msgStatus
	 * @return listJobId
	 */
	public List<String> getListJobIdEnded(final MsfMessageStatus msgStatus); 
	
	public boolean generateAuthToken();

	/**
	 * @return the engine name
	 */
	public String getEngine();
	
}
