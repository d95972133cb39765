/*
 * Boots the event-processing service. onStart creates the log and the EventReceiver, registers a
 * handler for each event type, schedules the Quartz cleanup jobs, and only then starts the worker
 * threads; onStop tells those threads to stop. The log and receiver are static fields shared with
 * EventController, which looks up handlers through them. The map keys are the type codes carried
 * in each event's E field.
 */
package com.bradalix.mgr;

import static org.quartz.CronScheduleBuilder.cronSchedule;
import static org.quartz.JobBuilder.newJob;
import static org.quartz.TriggerBuilder.newTrigger;

import com.bradalix.mgr.handler.HandlerGroupMemberRound;
import com.bradalix.mgr.handler.HandlerGroupRound;
import com.bradalix.mgr.handler.HandlerHpConsume;
import com.bradalix.mgr.handler.HandlerLose;
import com.bradalix.mgr.handler.HandlerOver;
import com.bradalix.mgr.handler.HandlerPay;
import com.bradalix.mgr.handler.HandlerWin;
import com.bradalix.mgr.job.CleanGroupLogJob;
import com.bradalix.mgr.job.CleanTimeOutRoomJob;
import com.data.util.ConsumeCode;
import com.taurus.core.routes.Extension;
import com.taurus.core.routes.Routes;
import com.taurus.core.util.Logger;

import org.quartz.CronTrigger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerFactory;
import org.quartz.impl.StdSchedulerFactory;

public class EventServer extends Extension {
	static EventReceiver eventReceiver;
	static Logger log;

	@Override
	public void onStart() {
		log = Logger.getLogger(EventServer.class);
		eventReceiver = new EventReceiver();
		initHandler();
		initJob();
		// This must run after initHandler. The workers read handlerMap without synchronization,
		// and starting the threads after the map is filled makes its entries visible to them.
		eventReceiver.start();
	}

	@Override
	public void configRoute(Routes me) {

	}

	public void initJob() {
		try {
			log.info("clean invalid room, no diamond");
			SchedulerFactory sf = new StdSchedulerFactory();
			// StdSchedulerFactory builds the scheduler from Quartz's standard configuration. Jobs
			// can be registered before it starts, but none fire until sched.start().
			Scheduler sched = sf.getScheduler();
			// clean group
			JobDetail job = newJob(CleanTimeOutRoomJob.class).withIdentity("clean_group_room", "group").build();
			// Quartz cron fields are second, minute, hour, day, month and weekday, so this trigger
			// fires daily at 05:00 and the next one at 05:30.
			CronTrigger trigger = newTrigger().withIdentity("clean_group_room_trigger", "group").withSchedule(cronSchedule("0 0 5 * * ? ")).build();
			sched.scheduleJob(job, trigger);

			job = newJob(CleanTimeOutRoomJob.class).withIdentity("clean_invalid_room", "group").build();
			trigger = newTrigger().withIdentity("clean_invalid_room_trigger", "group").withSchedule(cronSchedule("0 30 5 * * ? ")).build();
			sched.scheduleJob(job, trigger);
			/* clean redis log*/
			
			// clean member log
			JobDetail log_job = newJob(CleanGroupLogJob.class).withIdentity("clean_group_member_log", "group").build();
			// 0/1 in the hour field fires at minute zero of every hour. The three log jobs share
			// this schedule but need distinct job and trigger identities within the group, or
			// scheduleJob rejects them.
			CronTrigger log_trigger = newTrigger().withIdentity("clean_group_member_log_trigger", "group") .withSchedule(cronSchedule("0 0 0/1 * * ? ")) .build();                              
			sched.scheduleJob(log_job, log_trigger);
			
			// clean group hp log
			log_job = newJob(CleanGroupLogJob.class).withIdentity("clean_group_hp_log", "group").build();
			log_trigger = newTrigger().withIdentity("clean_group_hp_log_trigger", "group") .withSchedule(cronSchedule("0 0 0/1 * * ? ")) .build();                              
			sched.scheduleJob(log_job, log_trigger);
			
			// clean room log rec
			log_job = newJob(CleanGroupLogJob.class).withIdentity("clean_rec_room_log", "group").build();
			log_trigger = newTrigger().withIdentity("clean_rec_room_log_trigger", "group") .withSchedule(cronSchedule("0 0 0/1 * * ? ")) .build();                              
			sched.scheduleJob(log_job, log_trigger);
			
			sched.start();
		} catch (Exception e) {

		}
	}

	private void initHandler() {
		// group
		eventReceiver.handlerMap.put(5, new HandlerOver());
		eventReceiver.handlerMap.put(3, new HandlerLose());
		eventReceiver.handlerMap.put(2, new HandlerWin());
		eventReceiver.handlerMap.put(1, new HandlerPay(ConsumeCode.DIAMO_JOIN_ROOM, true));
		eventReceiver.handlerMap.put(4, new HandlerPay(ConsumeCode.DIAMO_REFUND, false));
		eventReceiver.handlerMap.put(97, new HandlerPay(ConsumeCode.DIAMO_AGENT_ROOM, true));
		eventReceiver.handlerMap.put(98, new HandlerPay(ConsumeCode.DIAMO_CREAT_ROOM, true));
		eventReceiver.handlerMap.put(95, new HandlerPay(ConsumeCode.DIAMO_MAIL, false));
		eventReceiver.handlerMap.put(96, new HandlerPay(ConsumeCode.DIAMO_WHEEL, false));
		eventReceiver.handlerMap.put(6, new HandlerGroupRound());
		eventReceiver.handlerMap.put(7, new HandlerGroupMemberRound());
		eventReceiver.handlerMap.put(8, new HandlerHpConsume());
		
		eventReceiver.handlerMap.put(99, new HandlerPay(ConsumeCode.DIAMO_ADD, false));
	}

	@Override
	public void onStop() {
		eventReceiver.destroy();
	}
}
