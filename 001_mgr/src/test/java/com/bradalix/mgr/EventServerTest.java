/*
 * Checks the running event server by pushing JSON events and SQL lines onto lists in Redis
 * database 8, then polling the database and Redis databases 9, 10 and 15 for the effects. List
 * names end in an id modulo 10: event_ for user events by uid, evt_group_ for group events by gid,
 * and evt_db_ for SQL lines. Most tests build a Fixtures.chain group (owner, partner a, partner b,
 * member m under b), so effects can be checked at each level of the partner chain. Daily counters
 * end in TestServer.DAY, which is ":d" plus the start of today.
 */
package com.bradalix.mgr;

import static com.bradalix.mgr.TestServer.DAY;
import static com.bradalix.mgr.TestServer.eventually;
import static com.bradalix.mgr.TestServer.push;
import static com.bradalix.mgr.TestServer.rows;
import static com.bradalix.mgr.TestServer.sql;
import static com.data.Fixtures.chain;
import static com.data.Fixtures.hset;
import static com.data.Fixtures.newId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.data.cache.AccountCache;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.impl.matchers.GroupMatcher;

import redis.clients.jedis.Jedis;

class EventServerTest {
	/**
	 * Database 9 holds the group and member counters the handlers add to.
	 */
	static final Redis db9 = Redis.use("group1_db9");
	/**
	 * Database 10 holds member data such as reward_hp and the partners' member_list sets.
	 */
	static final Redis db10 = Redis.use("group1_db10");

	@BeforeAll
	static void start() throws Exception {
		TestServer.start();
	}

	/**
	 * The whole list, from its head, read from the Redis alias given.
	 */
	static List<String> list(String redis, String key) {
		try (Jedis jedis = Redis.use(redis).getJedis()) {
			return jedis.lrange(key, 0, -1);
		}
	}

	/** An over event that records a room: once its row is there, the events pushed before it were taken. */
	static String recordRoom(int uid, String roomid) {
		// "time" is fixed at 1. Only roomid identifies the marker row.
		return String.format("{\"E\":5,\"uid\":%s,\"is_rec\":1,\"roomid\":\"%s\",\"rec_key\":\"k\",\"time\":1}", uid, roomid);
	}

	@Test
	void startSchedulesTheJobsAndDropsWinLoseAndUnknownEvents() throws Throwable {
		// Five jobs in the "group" group, matching the five job names that CleanJobsTest triggers.
		assertEquals(5, StdSchedulerFactory.getDefaultScheduler().getJobKeys(GroupMatcher.jobGroupEquals("group")).size());

		int uid = newId();
		// uid % 10 picks which of the ten event lists the user's events go on.
		String list = "event_" + uid % 10;
		// E 2, 3 and 42 are expected to be dropped: they must end up neither still waiting in
		// database 8 nor copied to database 15.
		List<String> events = Arrays.asList("{\"E\":2,\"uid\":" + uid + "}", "{\"E\":3,\"uid\":" + uid + "}",
				"{\"E\":42,\"uid\":" + uid + "}");
		events.forEach(event -> push(list, event));
		push(list, recordRoom(uid, "r" + uid));
		eventually(() -> assertEquals(1, rows("select uid from room_rec_log where roomid = 'r" + uid + "'", "uid").size()));
		// Checked only after the marker row appears, so the three events have already been taken
		// from the list.
		assertFalse(list("group1_db8", list).stream().anyMatch(events::contains));
		assertFalse(list("group1_db15", list).stream().anyMatch(events::contains));
	}

	@Test
	void groupRoundCountsRoomsAndPlayersUpThePartnerChain() throws Throwable {
		// chain returns {gid, owner, a, b, m}.
		int[] c = chain();
		int gid = c[0], a = c[2], b = c[3], m = c[4], pid = newId();
		// A valid round with valid_count 2 and all_count 4, then an invalid round of the same play
		// with valid_count 0.
		push("evt_group_" + gid % 10, String.format("{\"E\":6,\"gid\":%s,\"pid\":%s,\"valid\":1,\"player_list\":[%s],"
				+ "\"valid_count\":2,\"valid_diamo\":3,\"all_count\":4}", gid, pid, m));
		push("evt_group_" + gid % 10, String.format("{\"E\":6,\"gid\":%s,\"pid\":%s,\"valid\":0,\"player_list\":[%s],"
				+ "\"valid_count\":0}", gid, pid, m));
		eventually(() -> {
			// Both events count as rounds of the play (2). The valid and invalid room counters get
			// 1 each.
			assertEquals("2", db9.get("g" + gid + ":round:p" + pid));
			assertEquals("2", db9.get("g" + gid + ":round" + DAY));
			assertEquals("1", db9.get("g" + gid + ":valid_room" + DAY));
			assertEquals("1", db9.get("g" + gid + ":valid_room:p" + pid));
			assertEquals("1", db9.get("g" + gid + ":no_valid_room:p" + pid));
			// valid_round is 2, from the first event's valid_count plus 0 from the second. m and a
			// get valid_round, while b gets d_valid_round and a does not.
			assertEquals("2", db9.get("g{" + gid + "}:m" + m + ":valid_round" + DAY));
			assertEquals("2", db9.get("g{" + gid + "}:m" + a + ":valid_round" + DAY));
			assertEquals("2", db9.get("g{" + gid + "}:m" + b + ":d_valid_round" + DAY));
			assertEquals(null, db9.get("g{" + gid + "}:m" + a + ":d_valid_round" + DAY));
			assertEquals("2", db9.get("g{" + gid + "}:m" + m + ":round_log"));
			assertEquals("2", db9.get("g{" + gid + "}:m" + a + ":round_log"));
			// all_count 4 from the valid event is recorded under a for this play.
			assertEquals("4", db9.get("g{" + gid + "}:m" + a + ":all_count:p" + pid));
		});
	}

	@Test
	void memberRoundLogsAndCountsWins() throws Throwable {
		int[] c = chain();
		int gid = c[0], a = c[2], b = c[3], m = c[4], pid = newId();
		// score 100 with pump 10 and xi_pai_total and an_chou_total of 5 each. The room id
		// contains a quote, which must reach the rows unchanged.
		push("evt_group_" + gid % 10, String.format("{\"E\":7,\"gid\":%s,\"pid\":%s,\"uid\":%s,\"score\":100,\"win\":1,"
				+ "\"perfect_round\":1,\"valid_count\":1,\"pump\":10,\"cur_hp\":500,\"xi_pai_total\":5,\"an_chou_total\":5,"
				+ "\"room\":\"r'1\",\"time\":123}", gid, pid, m));
		eventually(() -> {
			// The member log stores a score of 80, and the hp log row with reason 15 stores hp 80
			// with cur_hp 500.
			assertEquals(Arrays.asList(pid + ":80:1:1:1"), rows("select * from group_member_log where gid = " + gid,
					"pid", "score", "win", "perfectRound", "valid_count"));
			assertEquals(Arrays.asList(m + ":80:500:r'1:123"), rows("select * from group_hp_log where reason = 15 and gid = " + gid,
					"uid", "hp", "cur_hp", "roomid", "time"));
			assertEquals("1", db9.get("g" + gid + ":m" + m + ":round:p" + pid + DAY));
			assertEquals("1", db9.get("g" + gid + ":m" + m + ":round" + DAY));
			// total_win is 90 for m and a, and b gets it under d_total_win.
			assertEquals("90", db9.get("g{" + gid + "}:m" + m + ":total_win" + DAY));
			assertEquals("90", db9.get("g{" + gid + "}:m" + a + ":total_win" + DAY));
			assertEquals("90", db9.get("g{" + gid + "}:m" + b + ":d_total_win" + DAY));
			// m joins the member_list set of each partner above it.
			assertTrue(db10.smembers("g{" + gid + "}:member_list:" + a).contains(m + ""));
			assertTrue(db10.smembers("g{" + gid + "}:member_list:" + b).contains(m + ""));
		});
	}

	@Test
	void hpConsumeLogsCostsAndSplitsRewards() throws Throwable {
		int[] c = chain();
		int gid = c[0], owner = c[1], a = c[2], b = c[3], m = c[4], pid = newId();
		// Database rows for m and a, both with hp 0, so the server's updates to hp, reward_hp and
		// bank_hp have rows to land on.
		sql(String.format("insert into group_member(uid, groupId, hp) values(%s, %s, 0), (%s, %s, 0)", m, gid, a, gid));
		// the chain from the direct partner up, each with the part of the cost that it and those below it get
		String prs = String.format("[{\\\"p\\\":%s,\\\"r\\\":50,\\\"x\\\":50,\\\"a\\\":50},{\\\"p\\\":%s,\\\"r\\\":80,\\\"x\\\":80,\\\"a\\\":80}]", b, a);
		// The cost is hp -100 plus pump 10, xipai 4 and anchou 6.
		push("evt_group_" + gid % 10, String.format("{\"E\":8,\"gid\":%s,\"uid\":%s,\"hp\":-100,\"cur_hp\":1000,\"pid\":%s,"
				+ "\"room\":\"r1\",\"time\":100,\"max_player\":2,\"prs\":\"%s\",\"pump\":10,\"reward_value\":10,"
				+ "\"rewardValueType\":1,\"xipai\":4,\"xipai_reward_value\":4,\"xipai_rewardValueType\":1,"
				+ "\"anchou\":6,\"anchou_reward_value\":6,\"anchou_rewardValueType\":1,\"hp_than_max_value\":20}", gid, m, pid, prs));
		eventually(() -> {
			// Rewards by reason: owner 2+1+1 = 4, a 3+1+2 = 6, b 5+2+3 = 10. Their total of 20
			// equals pump 10 + xipai 4 + anchou 6. m's own rows log each cost, plus reason 17 with
			// 20.
			assertEquals(Arrays.asList(owner + ":12:2", owner + ":21:1", owner + ":22:1", a + ":12:3", a + ":21:1", a + ":22:2",
					b + ":12:5", b + ":21:2", b + ":22:3", m + ":6:-100", m + ":7:-10", m + ":17:20", m + ":20:-4", m + ":23:-6"),
					rows("select * from group_hp_log where gid = " + gid + " order by uid, reason", "uid", "reason", "hp"));
			// The owner has no group_member row, but still gets reward_hp 4 in Redis.
			assertEquals("4", db10.get("g{" + gid + "}:m" + owner + ":reward_hp"));
			assertEquals("6", db10.get("g{" + gid + "}:m" + a + ":reward_hp"));
			assertEquals("10", db10.get("g{" + gid + "}:m" + b + ":reward_hp"));
			// m's hp is the event's cur_hp of 1000, and its bank_hp of 300 matches what chain put
			// in m's member hash. a's reward_hp of 6 matches its Redis value.
			assertEquals(Arrays.asList(a + ":0:6:null", m + ":1000:null:300"), rows("select * from group_member where groupId = "
					+ gid + " order by uid", "uid", "hp", "reward_hp", "bank_hp"));
			// hp_cost 20 = 10 + 4 + 6, and m's consume_hp -120 = -100 - 10 - 4 - 6.
			assertEquals("20", db9.get("g" + gid + ":hp_cost" + DAY));
			assertEquals("-120", db9.get("g" + gid + ":m" + m + ":consume_hp" + DAY));
		});
	}

	@Test
	void payWithIsPayRecordsTheTransferAndTheGroupsCost() throws Throwable {
		int uid = newId(), gid = newId(), pid = newId();
		// Pay -5 is stored as 5 with reason 4, and counted as the group's diamond cost per day and
		// per play.
		push("event_" + uid % 10, String.format("{\"E\":1,\"uid\":%s,\"pay\":-5,\"game\":3,\"group\":%s,\"pid\":%s,\"diamo\":95}", uid, gid, pid));
		eventually(() -> {
			assertEquals(Arrays.asList("5:4:3:" + gid + ":95"), rows("select * from diamo_transfer where uid = " + uid,
					"pay", "reason", "gameId", "groupId", "cur_diamo"));
			assertEquals("5", db9.get("g" + gid + ":diamo_cost" + DAY));
			assertEquals("5", db9.get("g" + gid + ":diamo_cost:p" + pid));
		});
	}

	@Test
	void payWithoutIsPayChangesTheSessionsDiamondsWhenThereAreEnough() throws Throwable {
		int uid = newId();
		String list = "event_" + uid % 10;
		// The session starts with 100 diamonds.
		hset("group1_db0", AccountCache.genKey(uid), "diamo", 100);
		// Traced: E 4 with pay 10 adds 10, giving 110 (row -10, reason 5). E 95 with pay 1000 is
		// more than 110, so no row and no change. E 96 with pay 30 gives 80 (row 30, reason 51).
		push(list, "{\"E\":4,\"uid\":" + uid + ",\"pay\":10,\"game\":3}");
		push(list, "{\"E\":95,\"uid\":" + uid + ",\"pay\":1000,\"game\":3}");
		push(list, "{\"E\":96,\"uid\":" + uid + ",\"pay\":30,\"game\":3}");
		eventually(() -> {
			assertEquals(Arrays.asList("-10:5:110", "30:51:80"), rows("select * from diamo_transfer where uid = " + uid,
					"pay", "reason", "cur_diamo"));
			assertEquals("80", Redis.use().hget(AccountCache.genKey(uid), "diamo"));
		});
	}

	@Test
	void overRecordsTheRoomAndCountsShares() throws Throwable {
		int[] c = chain();
		int gid = c[0], m = c[4], other = newId();
		Redis db1 = Redis.use("group1_db1");
		try (Jedis jedis1 = db1.getJedis()) {
			jedis1.sadd("shares", m + "", other + "");
		}
		// m has played 19 times and other 3, both with succ 0.
		sql(String.format("insert into shares(uid, succ, playtimes) values(%s, 0, 19), (%s, 0, 3)", m, other));
		// The room id contains a quote. That is why the query below doubles it as 'r'''.
		push("event_" + m % 10, String.format("{\"E\":5,\"uid\":%s,\"is_rec\":1,\"roomid\":\"r'%s\",\"rec_key\":\"k\",\"gid\":%s,\"time\":77}", m, m, gid));
		push("event_" + other % 10, String.format("{\"E\":5,\"uid\":%s,\"is_rec\":0}", other));
		eventually(() -> {
			// parentId in the row is c[3], which is b, m's direct parent.
			assertEquals(Arrays.asList(gid + ":" + m + ":k:77:" + c[3]), rows("select * from room_rec_log where roomid = 'r''" + m + "'",
					"gid", "uid", "rec_key", "time", "parentId"));
			// m reaches playtimes 20 with succ 1 and leaves the shares set. other reaches 4 with
			// succ 0 and stays in the set.
			assertEquals(Arrays.asList(m + ":1:20", other + ":0:4"), rows("select * from shares where uid in (" + m + "," + other + ") order by uid",
					"uid", "succ", "playtimes"));
			assertFalse(db1.sismember("shares", m + ""));
			assertTrue(db1.sismember("shares", other + ""));
		});
	}

	@Test
	void sqlLinesRunAsUpdatesOrCalls() throws Throwable {
		int gid = newId();
		// The leading digit picks how the rest runs: "1" for an update and "2" for a call.
		push("evt_db_" + gid % 10, "1insert into room_rec_log(roomid, gid, uid, rec_key, time, parentId) values('x', " + gid + ", 1, 'k', 1, 0)");
		push("evt_db_" + gid % 10, "2{call sp_add_member_log(" + gid + ", 1, 2, 3, 4, 5, 6, 7)}");
		eventually(() -> {
			assertEquals(Arrays.asList("x"), rows("select * from room_rec_log where gid = " + gid, "roomid"));
			// The procedure's arguments after gid end up as uid 2, score 3 and valid_count 7.
			assertEquals(Arrays.asList("2:3:7"), rows("select * from group_member_log where gid = " + gid, "uid", "score", "valid_count"));
		});
	}

	@Test
	void failedEventsAndSqlGoToDatabase15AndTheWorkerGoesOn() throws Throwable {
		int uid = newId();
		String list = "event_" + uid % 10, sqlList = "evt_db_" + uid % 10;
		// Three ways to fail: text that isn't JSON, an E 1 event missing the fields its handler
		// reads, and SQL against a table that doesn't exist.
		String notJson = "not json " + uid, throwing = "{\"E\":1,\"uid\":" + uid + "}";
		String badSql = "1insert into no_such_table values(" + uid + ")";
		push(list, notJson);
		push(list, throwing);
		// Marker rows pushed after the bad lines. When they appear, each worker has gone past its
		// failure.
		push(list, recordRoom(uid, "a" + uid));
		push(sqlList, badSql);
		push(sqlList, "1insert into room_rec_log(roomid) values('b" + uid + "')");
		eventually(() -> {
			assertEquals(Arrays.asList("a" + uid, "b" + uid), rows("select * from room_rec_log where roomid in ('a" + uid
					+ "', 'b" + uid + "') order by roomid", "roomid"));
			// Failed lines are copied to database 15 under the same list name.
			assertTrue(list("group1_db15", list).containsAll(Arrays.asList(notJson, throwing)));
			assertTrue(list("group1_db15", sqlList).contains(badSql));
		});
	}

	@Test
	void anEventWhoseHandlerAsksForARetryWaitsOnItsListForTheNextRound() {
		// Registers, in the running server's shared handler map, a handler for E 1000 whose two
		// methods both return 1. No other test uses that event number.
		EventServer.eventReceiver.handlerMap.put(1000, new IHandler() {
			public int process(int uid, ITObject data) { return 1; }
			public int processGroup(int gid, ITObject data) { return 1; }
		});
		// A list name no other test uses, so only the direct call below takes from it.
		String list = "event_retry_" + newId(), event = "{\"E\":1000,\"uid\":1}";
		push(list, event);
		// Calls execEvt directly on this thread. It must return 0 within 5 s instead of retrying
		// the event without end.
		assertTimeoutPreemptively(Duration.ofSeconds(5), () -> assertEquals(0, EventController.execEvt(list, false)));
		// The event is back on its list in database 8, unchanged and alone.
		assertEquals(Arrays.asList(event), list("group1_db8", list));
	}
}
