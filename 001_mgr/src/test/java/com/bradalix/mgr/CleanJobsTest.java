/*
 * Checks the clean jobs of the running event server by firing each one by hand and then polling
 * Redis and the database until the expected state shows up. The server starts once through
 * TestServer.start. trigger runs a Quartz job by name from the "group" group, and eventually
 * retries the assertions because the jobs run on the scheduler's threads. Each test builds its own
 * rooms and log rows under fresh ids from Fixtures.newId, so tests sharing the same Redis and
 * database don't see each other's data. Room hashes live in group1_db0, and the group's room set
 * and its publish channel live in group1_db11.
 */
package com.bradalix.mgr;

import static com.bradalix.mgr.TestServer.eventually;
import static com.bradalix.mgr.TestServer.rows;
import static com.bradalix.mgr.TestServer.sql;
import static com.data.Fixtures.hset;
import static com.data.Fixtures.newId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.data.cache.GroupCache;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.DateUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.JobKey;
import org.quartz.impl.StdSchedulerFactory;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPubSub;

class CleanJobsTest {
	/**
	 * Seconds in a day, 86400. Room create_time and log times are Unix seconds too.
	 */
	static final int DAY = 24 * 60 * 60;
	/**
	 * Taken once, when the class loads. Per the assertions, a room created at NOW counts as fresh
	 * for both room jobs, and one created at NOW - 20000 (about 5.5 hours earlier) counts as old.
	 */
	static final long NOW = System.currentTimeMillis() / 1000;

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	static void trigger(String job) throws Exception {
		// Runs the job at once, outside its schedule. The job must already be registered under
		// this name, which the server does at start, so start() has to run first.
		StdSchedulerFactory.getDefaultScheduler().triggerJob(new JobKey(job, "group"));
	}

	/** A room hash in database 0 of the group, created at the given time. */
	static String room(int gid, long createTime, Object... more) {
		// The defaults are written first, and the extra pairs in more after them, so a pair such
		// as "status", 3 overrides a default. An empty more writes nothing.
		int id = newId();
		String key = "room:" + id;
		hset("group1_db0", key, "AA", 0, "payer", 1, "pay", 2, "group", gid, "game", 3, "status", 1,
				"create_time", createTime, "id", id);
		hset("group1_db0", key, more);
		return key;
	}

	static String status(String room) {
		try (Jedis jedis0 = Redis.use().getJedis()) {
			// hmget gives null for an absent field, and String.join writes it as "null". A fresh
			// room therefore reads as "1:null:null", which is why fresh rooms are checked only on
			// the part before the first ":".
			return String.join(":", jedis0.hmget(room, "status", "delete_status", "cache_ver"));
		}
	}

	static long ttl(String room) {
		try (Jedis jedis0 = Redis.use().getJedis()) {
			// Redis TTL is -1 for a key with no expiry and -2 for a key that is gone.
			return jedis0.ttl(room);
		}
	}

	/** One row in each log table at each of the given times, for the given group. */
	static void logRows(int gid, int... times) throws Exception {
		for (int time : times) {
			sql(String.format("insert into group_member_log(gid, time) values(%s, %s)", gid, time));
			sql(String.format("insert into group_hp_log(gid, time) values(%s, %s)", gid, time));
			sql(String.format("insert into room_rec_log(gid, time) values(%s, %s)", gid, time));
		}
	}

	static List<String> logTimes(String table, int gid) throws Exception {
		// Times come back as strings in ascending order, so the expected lists are built with +
		// "".
		return rows("select time from " + table + " where gid = " + gid + " order by time", "time");
	}

	@Test
	void cleanGroupRoomDeletesOldRoomsAndOldLogs() throws Throwable {
		int gid = newId();
		// gone has no hash at all. It exists only as a member of the group's room set.
		String old = room(gid, NOW - 20000), fresh = room(gid, NOW), gone = "room:" + newId();
		try (Jedis jedis11 = Redis.use("group1_db11").getJedis()) {
			for (String room : Arrays.asList(old, fresh, gone)) {
				// All three rooms get the same score, and the set member is the full "room:" key.
				jedis11.zadd(GroupCache.genRoomsKey(gid), 100001, room);
			}
		}
		// The two rows sit 100 s on either side of the five-day cutoff from the start of today.
		// Only the later row is expected to survive in each table.
		int fiveDaysAgo = DateUtils.getBeginDay() - 5 * DAY;
		logRows(gid, fiveDaysAgo - 100, fiveDaysAgo + 100);

		// onMessage runs on the subscriber thread while eventually reads the list on the test
		// thread, so the list must be safe to read and write at the same time.
		List<String> notices = new CopyOnWriteArrayList<>();
		CountDownLatch subscribed = new CountDownLatch(1);
		JedisPubSub subscriber = new JedisPubSub() {
			@Override
			public void onMessage(String channel, String message) {
				notices.add(message);
			}

			@Override
			public void onSubscribe(String channel, int count) {
				subscribed.countDown();
			}
		};
		// subscribe blocks until unsubscribe is called, so it gets its own thread. Its connection
		// closes once subscribe returns.
		new Thread(() -> {
			try (Jedis jedis = Redis.use("group1_db11").getJedis()) {
				jedis.subscribe(subscriber, GroupPublisherService.CHANNEL_NAME);
			}
		}).start();
		// A publish that happens before the subscription is confirmed reaches no one. Waiting here
		// keeps the del_room notice from being lost.
		subscribed.await();

		trigger("clean_group_room");
		eventually(() -> {
			// status 2, delete_status 1, cache_ver 1: the old room is marked deleted but its hash
			// is kept.
			assertEquals("2:1:1", status(old));
			assertEquals("1", status(fresh).split(":")[0]);
			try (Jedis jedis11 = Redis.use("group1_db11").getJedis()) {
				// Only the room with no hash leaves the set. The deleted old room stays in it.
				assertEquals(Set.of(old, fresh), jedis11.zrange(GroupCache.genRoomsKey(gid), 0, -1));
			}
			// The notice is JSON carrying gid, roomid without the "room:" prefix, and cmd
			// "del_room".
			assertTrue(notices.stream().map(TObject::newFromJsonData).anyMatch(notice -> notice.getInt("gid") == gid
					&& old.equals("room:" + notice.getString("roomid")) && "del_room".equals(notice.getString("cmd"))));
			for (String table : Arrays.asList("group_member_log", "group_hp_log", "room_rec_log")) {
				assertEquals(Arrays.asList(fiveDaysAgo + 100 + ""), logTimes(table, gid));
			}
		});
		// Ends the blocking subscribe call, which lets the subscriber thread finish.
		subscriber.unsubscribe();
	}

	@Test
	void cleanInvalidRoomExpiresEndedRoomsAndDeletesOldOnes() throws Throwable {
		int gid = newId();
		// Five rooms, one per case: the game field is empty, status 3, created 20000 s ago,
		// already deleted (status 2, delete_status 1), and fresh.
		String noGame = room(gid, NOW, "game", ""), ended = room(gid, NOW, "status", 3), old = room(gid, NOW - 20000),
				deleted = room(gid, NOW, "status", 2, "delete_status", 1), fresh = room(gid, NOW);
		trigger("clean_invalid_room");
		eventually(() -> {
			// The room without a game is expected to get a short expiry of at most 20 s.
			assertTrue(ttl(noGame) > 0 && ttl(noGame) <= 20);
			assertTrue(ttl(ended) > 0);
			assertEquals("2:1:1", status(old));
			// An already deleted room moves from status 2 to 3 and gets an expiry.
			assertEquals("3:1:1", status(deleted));
			assertTrue(ttl(deleted) > 0);
			// A fresh room is left alone: it gets no expiry and keeps status 1.
			assertEquals(-1, ttl(fresh));
			assertEquals("1", status(fresh).split(":")[0]);
		});
	}

	@Test
	void logJobsDeleteOldRows() throws Throwable {
		int gid = newId(), today = DateUtils.getBeginDay();
		// Rows 21, 19, 6 and 4 days before today's start. Member and record logs keep only the
		// 4-day row. The hp log keeps the 19-, 6- and 4-day rows and drops only the 21-day row.
		logRows(gid, today - 21 * DAY, today - 19 * DAY, today - 6 * DAY, today - 4 * DAY);
		trigger("clean_group_member_log");
		trigger("clean_group_hp_log");
		trigger("clean_rec_room_log");
		eventually(() -> {
			assertEquals(Arrays.asList(today - 4 * DAY + ""), logTimes("group_member_log", gid));
			assertEquals(Arrays.asList(today - 19 * DAY + "", today - 6 * DAY + "", today - 4 * DAY + ""), logTimes("group_hp_log", gid));
			assertEquals(Arrays.asList(today - 4 * DAY + ""), logTimes("room_rec_log", gid));
		});
	}
}
