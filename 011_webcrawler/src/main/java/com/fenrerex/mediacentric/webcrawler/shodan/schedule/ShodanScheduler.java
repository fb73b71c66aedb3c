/*
 * Keeps one Quartz cron job per feed id in the default Quartz scheduler, which is started on
 * construction. Job and trigger names append the id to fixed prefixes, so scheduleJob,
 * isScheduledJob and deleteJob find the same entries from the id alone. Each job's data map
 * carries the id and the Camel producer, and ShodanJob reads both when the trigger fires. Every
 * SchedulerException is logged at debug level and swallowed, so callers get no failure signal.
 */
package com.fenrerex.mediacentric.webcrawler.shodan.schedule;

import java.util.Set;

import org.apache.camel.Produce;
import org.apache.camel.ProducerTemplate;
import org.apache.commons.lang3.StringUtils;
import org.quartz.CronScheduleBuilder;
import org.quartz.CronTrigger;
import org.quartz.JobBuilder;
import org.quartz.JobDetail;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.quartz.TriggerKey;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ShodanScheduler {

	private static final Logger LOGGER = LoggerFactory.getLogger(ShodanScheduler.class);

	private Scheduler scheduler;

	private static final String TRIGGER_GROUP = "shodanTriggerGroup";
	private static final String TRIGGER_NAME = "shodanTrigger_";
	private static final String JOB_GROUP = "shodanJobsGroup";
	private static final String JOB_NAME = "shodanJob_";

	/**
	 * Camel injects this template. scheduleJob copies the reference into each job's data map, so
	 * it must be set before scheduling.
	 */
	@Produce
	ProducerTemplate producer;

	/**
	 * If getting or starting the scheduler fails, the failure is only logged and the object is
	 * still built.
	 */
	public ShodanScheduler() {
		try {
			this.scheduler = StdSchedulerFactory.getDefaultScheduler();
			this.scheduler.start();
		} catch (SchedulerException e) {
			LOGGER.debug("SchedulerException caught", e);
		}
	}

	/**
	 * Scans every trigger key in the group and compares names null-safely. For jobId 42 it looks
	 * for shodanTrigger_42, and a null id searches for shodanTrigger_null. It returns false both
	 * when nothing matches and when the lookup throws.
	 */
	public boolean isScheduledJob(final Integer jobId) {
		try {
			final String triggerSearch = TRIGGER_NAME + jobId;
			final Set<TriggerKey> triggers = scheduler
					.getTriggerKeys(GroupMatcher.triggerGroupEquals(TRIGGER_GROUP));
			for (TriggerKey trigger : triggers) {
				if (StringUtils.equals(trigger.getName(), triggerSearch)) {
					return true;
				}
			}
		} catch (SchedulerException e) {
			LOGGER.debug("SchedulerException caught", e);
		}
		return false;
	}

	/**
	 * The trigger is unscheduled before the job is deleted. Quartz reports an absent trigger or
	 * job through a false return, which is ignored, so deleting an unknown id is harmless.
	 */
	public void deleteJob(final Integer jobId) {
		LOGGER.trace("Delete job for feed {}", jobId);
		try {
			final String jobName = JOB_NAME + jobId;
			final JobKey jobKeyDoc = new JobKey(jobName, JOB_GROUP);
			final String triggerName = TRIGGER_NAME + jobId;
			final TriggerKey triggerKey = new TriggerKey(triggerName, TRIGGER_GROUP);
			scheduler.unscheduleJob(triggerKey);
			scheduler.deleteJob(jobKeyDoc);
		} catch (SchedulerException e) {
			LOGGER.debug("SchedulerException caught", e);
		}
	}

	/**
	 * If a job or trigger with the same name already exists, Quartz throws and the exception is
	 * only logged. Callers should check isScheduledJob or call deleteJob first to change a
	 * schedule. A cron string that fails to parse raises an unchecked exception that this catch
	 * does not handle.
	 */
	public void scheduleJob(final Integer jobId, final String cronExpression) {
		LOGGER.trace("Schedule job for feed {} with cron {}", jobId, cronExpression);
		try {

			final String jobName = JOB_NAME + jobId;
			final JobDetail job = JobBuilder.newJob(ShodanJob.class).withIdentity(jobName, JOB_GROUP).build();
			job.getJobDataMap().put("jobId", jobId);
			job.getJobDataMap().put("producer", producer);

			final String triggerName = TRIGGER_NAME + jobId;
			final CronTrigger trigger = TriggerBuilder.newTrigger().withIdentity(triggerName, TRIGGER_GROUP)
					.withSchedule(CronScheduleBuilder.cronSchedule(cronExpression)).build();

			scheduler.scheduleJob(job, trigger);
		} catch (SchedulerException e) {
			LOGGER.debug("SchedulerException caught", e);
		}
	}

	/**
	 * After shutdown, later scheduling calls fail and are only logged.
	 */
	public void destroy() {
		try {
			this.scheduler.shutdown();
		} catch (SchedulerException e) {
			LOGGER.debug("SchedulerException caught", e);
		}
	}

}
