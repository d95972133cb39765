/*
 * Starts thirty polling threads, ten for each queue family (group events, member events, SQL),
 * each bound to one list whose name ends in its index 0 to 9. The handler map must be filled
 * before start, because the workers read it without locking. destroy clears the volatile flag, so
 * each loop ends after its current pass.
 */
package com.bradalix.mgr;

import com.taurus.core.util.Logger;

import java.util.HashMap;
import java.util.Map;

public class EventReceiver {
	private static final String GROUP_EVT_KEY = "evt_group_";
	private static final String EVT_KEY = "event_";
	private static final String EVT_DB_KEY = "evt_db_";
	public static final String CACHE_KEY = "group1_db8";
	Map<Integer, IHandler> handlerMap = new HashMap<Integer, IHandler>();
	volatile boolean run;

	void start() {
		run = true;
		for (int i = 0; i < 10; i++) {
			new GroupRunnable(i, this, 1);
		}
		for (int i = 0; i < 10; i++) {
			new GroupRunnable(i, this, 2);
		}
		for (int i = 0; i < 10; i++) {
			new GroupRunnable(i, this, 3);
		}
	}

	void destroy() {
		run = false;
	}

	IHandler getHandler(int type) {
		return handlerMap.get(type);
	}

	private final static class GroupRunnable implements Runnable {
		private Logger log=Logger.getLogger(GroupRunnable.class);
		EventReceiver receiver; 
		int type;
		int id;
		Thread thread;

		public GroupRunnable(int id, EventReceiver receiver, int type) {
			this.receiver = receiver;
			this.type = type;
			this.id = id;

			// Each thread is named only by its index, so three threads share each name.
			thread = new Thread(this, id + "");
			thread.start();
		}

		@Override
		public void run() {
			while (receiver.run) {
				int count = 0;
				long startTime = System.currentTimeMillis();
				try {
					switch (type) {
					case 1:
						count = EventController.execEvt(GROUP_EVT_KEY + id, true);
						break;
					case 2:
						count = EventController.execEvt(EVT_KEY + id, false);
						break;
					case 3:
						count = EventController.execSql(EVT_DB_KEY + id);
						break;
					}
					long useTime = (System.currentTimeMillis() - startTime);
					if (count > 0)
						EventServer.log.info("handle event:" + count + " use time:" + useTime + " ms");
					// A light pass sleeps 5 ms if it did any work and 20 ms if the list was empty.
					// A pass with 30 or more items, or one taking 30 ms or more, sleeps only 1 ms.
					// For example, 12 items in 8 ms gives a 5 ms sleep.
					if (useTime < 30 && count < 30) {
						if (count > 0) {
							Thread.sleep(5);
						} else {
							Thread.sleep(20);
						}
					} else {
						Thread.sleep(1);
					}
				} catch (Exception e) {
					log.error(e);
				}
			}
		}
	}
}
