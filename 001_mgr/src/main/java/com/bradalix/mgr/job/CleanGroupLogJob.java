/*
 * A Quartz job that prunes old log rows from the main database, choosing the cleanup by job name
 * so one class serves three schedules. Each cleanup computes a cutoff from DateUtils.getBeginDay,
 * runs one delete, and logs the elapsed time. Any exception is written to the log instead of
 * propagating.
 */
package com.bradalix.mgr.job;

import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.util.DateUtils;
import com.taurus.core.util.Logger;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;

public class CleanGroupLogJob implements Job {

	private Logger logger = Logger.getLogger(CleanGroupLogJob.class);

	private void cleanGroupMemberLog() {
		// 60 * 60 * 24 * 5 is 432000 seconds, so rows more than five days older than the
		// getBeginDay value are removed.
		int time = DateUtils.getBeginDay() - 60 * 60 * 24 * 5;

		String deleteSql = String.format("delete from group_member_log where time < %s", time);

		try {
			long startTime = System.currentTimeMillis();
			DataBase.use().executeUpdate(deleteSql);
			logger.info("cleanGroupMemberLog use time:" + (System.currentTimeMillis() - startTime) + " " + deleteSql);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	
	private void cleanGroupHpLog() {
		int time = DateUtils.getBeginDay() - 60 * 60 * 24 * 20;
		// group_hp_log keeps twenty days, and each run deletes at most 1000000 rows, so a large
		// backlog is cleared over several runs.
		String deleteSql = String.format("delete from group_hp_log where time < %s limit 1000000", time);

		try {
			long startTime = System.currentTimeMillis();
			DataBase.use().executeUpdate(deleteSql);
			logger.info("CleanGroupHpLog use time:" + (System.currentTimeMillis() - startTime) + " " + deleteSql);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	private void cleanRecRoomLog() {
		int time = DateUtils.getBeginDay() - 60 * 60 * 24 * 5;
		String deleteSql = String.format("delete from room_rec_log where time < %s limit 1000000", time);

		try {
			long startTime = System.currentTimeMillis();
			DataBase.use().executeUpdate(deleteSql);
			logger.info("CleanRecRoomLog use time:" + (System.currentTimeMillis() - startTime) + " " + deleteSql);
		} catch (Exception e) {
			logger.error(e);
		}
	}

	@Override
	public void execute(JobExecutionContext context) {
		JobKey jobKey = context.getJobDetail().getKey();

		// The names are checked independently, so a name matching none of them runs nothing.
		if (jobKey.getName().equals("clean_group_member_log")) {
			logger.info("执行成功" + jobKey.getName());
			cleanGroupMemberLog();
		}

		if (jobKey.getName().equals("clean_group_hp_log")) {
			logger.info("执行成功" + jobKey.getName());
			cleanGroupHpLog();
		}

		if (jobKey.getName().equals("clean_rec_room_log")) {
			logger.info("执行成功" + jobKey.getName());
			cleanRecRoomLog();
		}
	}

}
