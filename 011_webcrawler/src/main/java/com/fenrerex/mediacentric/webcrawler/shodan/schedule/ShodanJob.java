package com.fenrerex.mediacentric.webcrawler.shodan.schedule;

import com.fenrerex.mediacentric.commons.ApplicationProperties;

import java.util.HashMap;
import java.util.Map;

import org.apache.camel.ExchangePattern;
import org.apache.camel.ProducerTemplate;
import org.quartz.Job;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

/**
 * Quartz job that sends one collection message to the Camel endpoint each time its trigger fires.
 */
public class ShodanJob implements Job {

	/**
	 * Trigger method
	 */
	@Override
	public void execute(JobExecutionContext context) throws JobExecutionException {

		// ShodanScheduler.scheduleJob puts the "jobId" and "producer" entries in this map.
		// Renaming a key on either side breaks this job.
		final JobDataMap dataMap = context.getJobDetail().getJobDataMap();

		// The body carries nothing (an empty text, which a broker endpoint can send); the feed id
		// header is the only payload.
		final Object body = "";
		final Map<String, Object> headers = new HashMap<>();

		final Integer feedId = dataMap.getInt("jobId");
		final ProducerTemplate producer = (ProducerTemplate) dataMap.get("producer");

		headers.put("mc_doc_feed_id", feedId);
		final String SHODAN_COLLECT = ApplicationProperties.getInstance().SHODAN_COLLECT;
		// InOnly makes the send fire-and-forget, so execute does not wait for a reply.
		producer.sendBodyAndHeaders(SHODAN_COLLECT, ExchangePattern.InOnly, body, headers);

	}
}
