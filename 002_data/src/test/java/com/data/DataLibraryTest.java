/*
 * Checks the shared data library's caches and Utility helpers directly against Redis, with no
 * server running. Fixtures and the game and play helpers write hashes for games (db1), groups and
 * plays (db11), members (db10), and sessions, rooms and records (db0). The tests then read them
 * back through GroupCache, GameCache and Utility. Besides bean contents, several checks compare
 * object identity across repeat calls, to show which beans a cache rereads and which it keeps. One
 * check reaches into private BaseCache fields by reflection to force expiry and to inspect the id
 * map.
 */
package com.data;

import static com.data.Fixtures.chain;
import static com.data.Fixtures.hset;
import static com.data.Fixtures.member;
import static com.data.Fixtures.newId;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.data.bean.GroupBean;
import com.data.bean.GroupMemberBean;
import com.data.bean.GroupPlayBean;
import com.data.cache.AccountCache;
import com.data.cache.BaseCache;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.data.cache.GroupPlayCache;
import com.data.util.ErrorCode;
import com.data.util.Utility;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import redis.clients.jedis.Jedis;

class DataLibraryTest {

	/**
	 * A game hash with the given gameType, maxPlayers 4, and a pay2 field of 8.
	 */
	static void game(int id, int gameType) {
		hset("group1_db1", "game:" + id, "id", id, "name", "game" + id, "bundle", "b", "maxPlayers", 4, "hpType", 1,
				"opt1", 1, "opt2", 2, "opt3", 3, "opt4", 4, "opt5", 5, "version", "1.0", "gameType", gameType,
				"isNonnegative", 0, "pay2", 8);
	}

	/**
	 * A play whose config JSON sets maxPlayers 3, separate from the game's 4.
	 */
	static void play(int gid, int pid, int gameId) {
		hset("group1_db11", GroupCache.genPlayKey(gid, pid), "opt", 1, "id", pid, "name", "play" + pid, "gameId", gameId,
				"config", "{\"maxPlayers\":3}", "hpData", "{}", "hpOnOff", 1, "hp_times", 10, "reward", 5, "rewardType", 1);
	}

	@Test
	void cachesFillBeansFromHashes() {
		int[] c = chain();
		int gid = c[0], game = newId(), pid = newId();
		game(game, 2);
		play(gid, pid, game);
		// A member with opt 0, which getMember is expected to treat like an unknown uid.
		member(gid, c[4] + 100, c[3], 0, "opt", 0);

		assertEquals(c[1], GroupCache.getGroup(gid).owner);
		GroupMemberBean m = GroupCache.getMember(gid, c[4]);
		assertEquals(c[3], m.parentId);
		// queueid 7 comes from the extra fields chain writes for m.
		assertEquals(7, m.queueid);
		assertNull(GroupCache.getMember(gid, c[4] + 100));
		assertNull(GroupCache.getMember(gid, newId()));
		assertNull(GroupCache.getGroup(newId()));
		// The pay2 field ends up in the game bean's pay map.
		assertEquals(8, GameCache.getGame(game).pay.get("pay2"));
		// The play takes maxPlayers 3 from its config, not the game's 4.
		assertEquals(3, GroupCache.getPlay(gid, pid).maxPlayers);
		// The play's data also carries the game's name as game_name.
		assertEquals("game" + game, GroupCache.getPlay(gid, pid).data.getString("game_name"));
		assertNull(GroupCache.getPlay(gid, newId()));
		assertNull(GameCache.getGame(newId()));
	}

	@Test
	void cachesReadGroupsEveryTimeAndKeepOtherBeansInPlace() throws Exception {
		int[] c = chain();
		int gid = c[0], m = c[4];
		GroupBean group = GroupCache.getGroup(gid);
		GroupMemberBean member = GroupCache.getMember(gid, m);
		// Change the group owner and m's parent in Redis after the first reads.
		hset("group1_db11", GroupCache.genKey(gid), "owner", c[2]);
		hset("group1_db10", GroupMemberCache.genKey(gid, m), "parentId", c[2]);
		// The same group object now shows the new owner, so groups are reread on each call. The
		// member keeps the same object and its old parentId.
		assertSame(group, GroupCache.getGroup(gid));
		assertEquals(c[2], group.owner);
		assertSame(member, GroupCache.getMember(gid, m));
		assertEquals(c[3], member.parentId);

		try (Jedis jedis11 = Redis.use("group1_db11").getJedis()) {
			jedis11.del(GroupCache.genKey(gid));
		}
		// With the group hash deleted, getGroup returns null. Once the hash is restored, the same
		// group and member objects come back.
		assertNull(GroupCache.getGroup(gid));
		hset("group1_db11", GroupCache.genKey(gid), "id", gid, "owner", c[1], "pay_type", 1);
		assertSame(group, GroupCache.getGroup(gid));
		assertSame(member, GroupCache.getMember(gid, m));

		int game = newId(), pid = newId(), gone = newId();
		game(game, 2);
		play(gid, pid, game);
		// A play hash holding only opt 0. It is listed in the play set, but only one play is
		// expected in the list.
		hset("group1_db11", GroupCache.genPlayKey(gid, gone), "opt", 0);
		try (Jedis jedis11 = Redis.use("group1_db11").getJedis()) {
			jedis11.zadd(GroupCache.genPidsKey(gid), 10, pid + "");
			jedis11.zadd(GroupCache.genPidsKey(gid), 10, gone + "");
		}
		GroupPlayBean play = GroupCache.getPlay(gid, pid);
		GroupPlayCache plays = group.playCache;
		ITArray list = plays.getPlayList(0, m);
		assertEquals(1, list.size());
		// Setting readTime to 0 makes clearExpireData treat every entry as expired. After that the
		// id map is empty and the next getPlay builds a new bean.
		plays.updatePlay();
		Field readTime = BaseCache.class.getDeclaredField("readTime");
		readTime.setAccessible(true);
		readTime.setLong(plays, 0);
		plays.clearExpireData();
		plays.updatePlay();
		Field byId = BaseCache.class.getDeclaredField("mapById");
		byId.setAccessible(true);
		assertTrue(((Map<?, ?>) byId.get(plays)).isEmpty());
		// The array returned before the reset still holds one play.
		assertEquals(1, list.size());
		assertNotSame(play, GroupCache.getPlay(gid, pid));
	}

	@Test
	void memberParentsFollowThePartnerChain() {
		int[] c = chain();
		int gid = c[0], a = c[2], b = c[3], m = c[4];
		try (Jedis jedis10 = Redis.use("group1_db10").getJedis()) {
			// For m the parents are b then a, nearest first, and the owner is not included. With
			// true, b starts its own list; with false, only a is returned. The extra argument 2
			// cuts m's list to b alone. The owner gets null.
			assertEquals(Arrays.asList(b, a), Utility.getMemberParents(jedis10, gid, m, true));
			assertEquals(Arrays.asList(b, a), Utility.getMemberParents(jedis10, gid, b, true));
			assertEquals(Arrays.asList(a), Utility.getMemberParents(jedis10, gid, b, false));
			assertEquals(Arrays.asList(b), Utility.getMemberParents(jedis10, gid, m, true, 2));
			assertNull(Utility.getMemberParents(jedis10, gid, c[1], true));
		}
		assertEquals(Arrays.asList(b, a), Utility.getMemberParents(gid, m));
		// getParentsinfo gives the direct parent, or 0 for a uid with no member hash.
		assertEquals(b, Utility.getParentsinfo(gid, m));
		assertEquals(0, Utility.getParentsinfo(gid, newId()));

		try (Jedis jedis10 = Redis.use("group1_db10").getJedis()) {
			// Adds b to a's partner list. With true the list includes a itself, and the SQL form
			// joins the ids with commas.
			jedis10.sadd(GroupCache.genParListKey(gid, a), b + "");
		}
		assertEquals(Arrays.asList(a, b), Utility.getChildParentList(gid, a, true));
		assertEquals(Arrays.asList(b), Utility.getChildParentList(gid, a, false));
		assertEquals(a + "," + b, Utility.getChildParentSql(gid, a, true));
	}

	@Test
	void playListLeavesOutTheMembersHiddenGames() {
		int[] c = chain();
		int gid = c[0], game1 = newId(), game2 = newId(), pid1 = newId(), pid2 = newId(), pid3 = newId();
		// pid1 and pid3 use game1 (type 11), and pid2 uses game2 (type 12). They sit in the play
		// set with scores 10, 11 and 12.
		game(game1, 11);
		game(game2, 12);
		play(gid, pid1, game1);
		play(gid, pid2, game2);
		play(gid, pid3, game1);
		try (Jedis jedis11 = Redis.use("group1_db11").getJedis()) {
			jedis11.zadd(GroupCache.genPidsKey(gid), 10, pid1 + "");
			jedis11.zadd(GroupCache.genPidsKey(gid), 11, pid2 + "");
			jedis11.zadd(GroupCache.genPidsKey(gid), 12, pid3 + "");
		}
		// b's member hash lists game2 under "games". For b, the play list holds only the type-11
		// entry.
		hset("group1_db10", GroupMemberCache.genKey(gid, c[3]), "games", game2 + "");

		GroupCache.getPlay(gid, pid1);
		ITArray all = GroupCache.getGroup(gid).playCache.getPlayList(0, c[4]);
		// m's list has two entries, pid1 first and a type-12 entry second.
		assertEquals(2, all.size());
		assertEquals(pid1, all.getTObject(0).getInt("id"));
		assertEquals(12, all.getTObject(1).getInt("gameType"));

		ITArray shown = GroupCache.getGroup(gid).playCache.getPlayList(0, c[3]);
		assertEquals(1, shown.size());
		assertEquals(11, shown.getTObject(0).getInt("gameType"));
		// Asking for b's list leaves the array already returned for m at two entries.
		assertEquals(2, all.size());
	}

	@Test
	void militaryListSummarisesARecord() {
		int[] c = chain();
		int game = newId();
		game(game, 3);
		String key = "military:" + newId();
		hset("group1_db0", key, "game_id", game, "room_id", "r1", "round", 1, "round_1", "s1", "create_time", 5,
				"groupId", c[0], "totalScore", "[{\"accId\":" + c[4] + ",\"score\":9}]");
		try (Jedis jedis = Redis.use().getJedis()) {
			ITObject obj = Utility.getMilitaryList(jedis, key, "");
			// game_info comes from the game hash. Player entries get queueid 7 from m's member
			// hash, and hpOnOff is 0.
			assertEquals(3, new JSONObject(obj.toJson()).getJSONObject("game_info").getInt("gameType"));
			assertEquals("s1", obj.getString("round_1"));
			ITObject player = TArray.newFromJsonData(obj.getString("totalScore")).getTObject(0);
			assertEquals(7, player.getInt("queueid"));
			assertEquals(0, obj.getInt("hpOnOff"));

			// Without groupId the player's queueid is 0. Without game_id the whole result is null.
			jedis.hdel(key, "groupId");
			obj = Utility.getMilitaryList(jedis, key, "");
			assertEquals(0, TArray.newFromJsonData(obj.getString("totalScore")).getTObject(0).getInt("queueid"));

			jedis.hdel(key, "game_id");
			assertNull(Utility.getMilitaryList(jedis, key, ""));
		}
	}

	@Test
	void payDiamoTakesDiamondsOnlyWhenThereAreEnough() throws Exception {
		String session = AccountCache.genKey(newId());
		hset("group1_db0", session, "diamo", 10);
		try (Jedis jedis0 = Redis.use("group1_db0").getJedis()) {
			// From 10 diamonds, a cost of 4 passes the check, and payDiamo returns 0 with 6 left.
			// A cost of 7 fails the check, payDiamo returns a nonzero code with 0, and the balance
			// stays 6.
			assertEquals(0, Utility.checkRoomDiamo(jedis0, session, 4));
			assertEquals(Arrays.asList(0L, 6L), Utility.payDiamo(jedis0, session, 4));
			assertEquals(ErrorCode.NO_DIAMO, Utility.checkRoomDiamo(jedis0, session, 7));
			assertEquals(Arrays.asList(2L, 0L), Utility.payDiamo(jedis0, session, 7));
			assertEquals("6", jedis0.hget(session, "diamo"));
		}
	}

	@Test
	void oldRoomIsKeptUntilItEnds() {
		int uid = newId();
		String session = AccountCache.genKey(uid), room = "room:" + newId();
		hset("group1_db0", session, "room", room);
		hset("group1_db0", room, "status", 1, "score_" + uid, 0);
		try (Jedis jedis0 = Redis.use("group1_db0").getJedis()) {
			// While the room's status is 1, getOldRoomV2 returns it. Deleting by a different room
			// key returns false.
			assertEquals(room, Utility.getOldRoomV2(jedis0, 0, session, uid));
			assertFalse(Utility.delRoomBySession(jedis0, session, "room:0"));

			jedis0.hset(room, "status", "2");
			// Once the status is 2, no room is returned and the session's room field is cleared.
			assertNull(Utility.getOldRoomV2(jedis0, 0, session, uid));
			assertNull(jedis0.hget(session, "room"));

			jedis0.hset(session, "room", room);
			assertTrue(Utility.delRoomBySession(jedis0, session, room));
			assertNull(jedis0.hget(session, "room"));
		}
	}

	@Test
	void eventsAndSqlGoOntoTheEventServersLists() {
		int gid = newId(), uid = newId();
		try (Jedis jedis8 = Redis.use("group1_db8").getJedis()) {
			// The type digit is put in front of the SQL, and the line goes on evt_db_ plus gid %
			// 10.
			Utility.evtdb(gid, 1, "UPDATE shares SET succ = 0 WHERE uid = " + uid);
			assertEquals("1UPDATE shares SET succ = 0 WHERE uid = " + uid, jedis8.lpop("evt_db_" + gid % 10));

			String sql = "UPDATE shares SET succ = 0 WHERE uid = " + gid;
			// The line must land on exactly one of the ten lists. The test doesn't fix which one,
			// so it checks the head of each.
			Utility.evtdbLog(gid, 2, sql);
			int found = 0;
			for (int i = 0; i < 10; i++) {
				if (("2" + sql).equals(jedis8.lindex("evt_db_" + i, 0))) {
					jedis8.lpop("evt_db_" + i);
					found++;
				}
			}
			assertEquals(1, found);

			// The six-argument payDiamo pushes an E 97 event with group and no pid. The
			// seven-argument form below also sets diamo and pid.
			Utility.payDiamo(97, uid, 3, 5, gid, 0);
			ITObject evt = TObject.newFromJsonData(jedis8.lpop("event_" + uid % 10));
			assertEquals(97, evt.getInt("E"));
			assertEquals(uid, evt.getInt("uid"));
			assertEquals(gid, evt.getInt("group"));
			assertFalse(evt.containsKey("pid"));

			Utility.payDiamo(1, uid, 3, 5, 20, gid, 9);
			evt = TObject.newFromJsonData(jedis8.lpop("event_" + uid % 10));
			assertEquals(20, evt.getInt("diamo"));
			assertEquals(9, evt.getInt("pid"));
		}
	}
}
