/*
 * Helpers read and write several Redis databases. "group1_db10" holds group member hashes and
 * partner child sets, CACHE_KEY's database holds event queues, and the caller passes in handles
 * for session/room hashes and game records. getMilitaryList turns a game record hash into an
 * ITObject and adds each player's queue id. The getMemberParents overloads walk the partner chain
 * upward through GroupCache, and the getChildParent methods read a member's child set. The evtdb
 * methods and the first two payDiamo overloads push text onto lists sharded by id modulo 10. The
 * Jedis-based payDiamo deducts diamonds atomically with a Lua script, and the last methods recover
 * or clear the room stored in a session.
 */
package com.data.util;

import com.data.bean.GameBean;
import com.data.bean.GroupMemberBean;
import com.data.cache.GameCache;
import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class Utility {
	private static final Logger log = Logger.getLogger(Utility.class);
	private static final String EVT_TYPE = "E";
	private static final String EVT_UID = "uid";
	/**
	 * A mutable static: when it is 1, delRoomBySession also deletes the session's "seat" field.
	 */
	public static int API_VER = 2;

	private static final String CACHE_KEY = "group1_db8";

	/**
	 * Returns null when the hash is empty or has no game_id. Otherwise missing hp_times defaults
	 * to 10, groupPid to 0, hpOnOff to 0 and groupId to "0".
	 */
	public static final ITObject getMilitaryList(Jedis jedis5, String key, String platform) {
		Map<String, String> military = jedis5.hgetAll(key);
		if (military != null && !military.isEmpty()) {
			ITObject obj = TObject.newInstance();
			obj.putString("military_id", key);
			String strData = military.get("game_id");
			if (strData == null) { //未找到这局对应的游戏
				return null;
			}
			obj.putString("game_id", strData);
			obj.putString("room_id", military.get("room_id"));
			obj.putString("round", military.get("round"));
			int hp_times = 10;
			if (military.containsKey("hp_times")) {
				hp_times = Integer.parseInt(military.get("hp_times"));
			}
			int groupPid = 0;
			if (military.containsKey("groupPid")) {
				groupPid = Integer.parseInt(military.get("groupPid"));
			}
			obj.putInt("hp_times", hp_times);
			obj.putInt("groupPid", groupPid);

			GameBean gb = GameCache.getGame(Integer.parseInt(strData));
			ITObject gameObj = gb.getTObject();

			obj.putTObject("game_info", gameObj);
			obj.putString("create_time", military.get("create_time"));

			// The totalScore JSON array is rebuilt with each player's queueid copied from that
			// player's member hash in db10. A missing queueid becomes 0, and the borrowed
			// connection is closed in finally.
			strData = military.get("totalScore"); // 记录玩家队列id
			if (strData != null) {
				Jedis jedis10 = Redis.use("group1_db10").getJedis();
				ITArray players =	TArray.newFromJsonData(strData);
				ITArray arr =	TArray.newInstance();
				try {
					for (int i=0; i<players.size(); ++i) {

						ITObject player = players.getTObject(i);
						String gm_key = GroupMemberCache.genKey(Integer.parseInt(military.getOrDefault("groupId", "0")), player.getInt("accId"));
						String queueid = jedis10.hget(gm_key, "queueid");
						player.putInt("queueid", Integer.parseInt(queueid == null ? "0" : queueid));
						arr.addTObject(player);

					}
				} finally {
					jedis10.close();
				}
				obj.putString("totalScore", arr.toJson());
			}

			String hpOnOff = military.get("hpOnOff");
			if (StringUtil.isNotEmpty(hpOnOff)) {
				obj.putInt("hpOnOff", Integer.parseInt(hpOnOff));
			} else {
				obj.putInt("hpOnOff", 0);
			}
			strData = military.get("groupId");
			if (strData == null) strData = "0";
			obj.putString("groupId", strData);

			//记录小局信息, 玩法,得分
			for (int i = 1; i <= Integer.parseInt(military.get("round")); ++i) {
				// Copies round_1 through round_N, where N is the round field: round "3" copies
				// three keys. An exception while storing one round is ignored, so only that round
				// is lost.
				String roundKey = "round_" + i;
				try{
					obj.putString(roundKey, military.get(roundKey));
				}catch(Exception ex){
				}
			}
			return obj;
		}
		return null;
	}



	/**
	 * Borrows a db10 connection, closes it in finally, and looks from the parent's side (self
	 * false) starting at level 1.
	 */
	public static List<Integer> getMemberParents(int groupId, int uid) {
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		try {
			return getMemberParents(jedis10, groupId, uid, false);
		} finally {
			jedis10.close();
		}
	}

	/**
	 * 默认站在圈成员上级的角度看起
	 */
	public static List<Integer> getMemberParents(Jedis jedis10, int groupId, int uid, boolean self) {
		return getMemberParents(jedis10, groupId, uid, self, 1);
	}
	/**
	 * Returns only the direct parent id, or 0 when the member is not in GroupCache.
	 */
	public static int getParentsinfo(int groupId, int uid) {
		GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
		if (gmb == null) {
			return 0;
		}
		return gmb.parentId;
	}

	/**
	 * 从成员自己角度看,圈成员,合伙人.数据<br>
	 * pid=uid 表示圈主<br>
	 * gb.parentId=0 表示独立成员<br>
	 * 所有独立成员都是圈主:gb.partnerLev > 0<br>
	 */
	// 将会是每级之间的关系
	public static List<Integer> getMemberParents(Jedis jedis10, int groupId, int uid, boolean self, int start_par_lev) {
		// Returns null when the member is unknown, has no parent, or the starting member's
		// partnerLev is 0. With self true, a member whose partnerLev is above 0 starts the chain
		// at itself.
		GroupMemberBean gmb = GroupCache.getMember(groupId, uid);
		if (gmb == null) {
			return null;
		}
		int partnerLev = 0;
		int parentId = 0;
		if (self) {
			partnerLev = gmb.partnerLev;
			parentId = partnerLev > 0 ? uid : gmb.parentId;	
		} else {
			parentId = gmb.parentId;
		}
		if (parentId > 0 ) {
			if(parentId != uid) {
				gmb = GroupCache.getMember(groupId, parentId);
				partnerLev = gmb.partnerLev;
			}
			if (partnerLev == 0) {
				return null;
			}
			List<Integer> list = new ArrayList<>(partnerLev);
			// Adds ids from the nearest up, one per level from start_par_lev to partnerLev. Take
			// parent 7 with partnerLev 3, whose chain runs up to 9 and then 11: start 1 gives
			// [7,9,11], and start 2 gives [7,9].
			for (int i = start_par_lev - 1 ;i < partnerLev; ++i) {
				list.add(parentId);
				parentId = gmb.parentId;
				gmb = GroupCache.getMember(groupId, parentId);
			}
			return list;
		}
		return null;
	}
	/**
	 * Joins the members of set g{groupId}:par_list:uid with commas in Redis set order. With self
	 * false the result begins with a comma, as in ",8,9". With self true it is "5,8,9" for uid 5,
	 * and an empty set with self false gives "".
	 */
	public static String getChildParentSql(int groupId, int uid, boolean self) {
		String pl_key = String.format("g{%s}:par_list:%s", groupId, uid);
		Set<String> child_list = Redis.use("group1_db10").smembers(pl_key);
		String p = self ? uid + "" : "";
		for (String str : child_list) {
			p += "," + str;
		}
		return p;
	}
	/**
	 * Reads the same child set as getChildParentSql but parses each member to an int, placing uid
	 * first when self is true.
	 */
	public static List<Integer> getChildParentList(int groupId, int uid, boolean self) {
		String pl_key = String.format("g{%s}:par_list:%s", groupId, uid);
		Set<String> child_list = Redis.use("group1_db10").smembers(pl_key);
		List<Integer> list = new ArrayList<>();
		if (self) list.add(uid);
		for (String str : child_list) {
			list.add(Integer.parseInt(str));
		}
		return list;
	}

	/**
	 * 按圈id分到10个事件队列中记录
	 */
	public static void evtdb(int gid, int type, String sql) {
		// Empty sql is dropped. The type digits are prepended with no separator, so type 3 and
		// "UPDATE..." give "3UPDATE...". gid % 10 always sends one group to the same list, which
		// keeps that group's order.
		if (StringUtil.isEmpty(sql)) return;
		String str = type + sql;
		Redis.use(CACHE_KEY).lpush("evt_db_" + (gid % 10), str);
	}

	public static void evtdbLog(int gid, int type, String sql) {
		if (StringUtil.isEmpty(sql)) return;
		String str = type + sql;
		// Picks the list at random: gid 7 with a random value of 0.5 gives 350, so evt_db_0 is
		// used. Calls for one group can land in different lists, and gid 0 always uses list 0.
		int id = (int) (gid * Math.random() * 100);
		id = id % 10;
		Redis.use(CACHE_KEY).lpush("evt_db_" + id , str);
	}

	/**
	 * Event JSON goes to list event_ plus uid % 10. pid is included only when positive, and the
	 * overload below also records the current diamo.
	 */
	public static void payDiamo(int type, int uid, int game, int pay, int gid, int pid) {
		ITObject data = TObject.newInstance();
		data.putInt("pay", pay);
		data.putInt("game", game);
		data.putInt("group", gid);	//哪个圈
		if (pid > 0) data.putInt("pid", pid);	//上级合伙人
		data.putInt("uid", uid);
		data.putInt(EVT_TYPE, type);
		Redis.use(CACHE_KEY).lpush("event_" + (uid % 10) , data.toJson());
	}

	public static void payDiamo(int type, int uid, int game, int pay, int cur_diamo, int gid, int pid) {
		ITObject data = TObject.newInstance();
		data.putInt("pay", pay);
		data.putInt("game", game);
		data.putInt("diamo", cur_diamo);
		data.putInt("group", gid);	//哪个圈
		if (pid > 0) data.putInt("pid", pid);	//上级合伙人
		data.putInt("uid", uid);
		data.putInt(EVT_TYPE, type);
		Redis.use(CACHE_KEY).lpush("event_" + (uid % 10) , data.toJson());
	}
	/**
	 * Runs atomically inside Redis. If pay exceeds the stored diamo it returns {2,0}; otherwise it
	 * subtracts with HINCRBY and returns {0, new balance}. No other client can change the balance
	 * between the check and the deduction.
	 */
	static final String pay_lua = "local diamo = tonumber(redis.call('hget', KEYS[1],'diamo'))\n"
			+"local pay = tonumber(ARGV[1]) \n"
			+"if pay > diamo then \n"
			+ "return {2,0}\n"
			+"end\n"
			+"diamo = redis.call('hincrBy',KEYS[1],'diamo',-pay)\n"
			+"return {0,diamo}";
	/**
	 * Element 0 is the status and element 1 the balance: diamo 10 with pay 3 gives [0,7], and pay
	 * 12 gives [2,0] with nothing deducted.
	 */
	@SuppressWarnings("unchecked")
	public static ArrayList<Long> payDiamo(Jedis jedis0, String session, int pay) {
		Object obj = jedis0.eval(pay_lua, Arrays.asList(session),
				Arrays.asList(pay+""));
		if (obj == null) return null;
		return (ArrayList<Long>) obj;
	}

	/**
	 * Only checks the balance and never deducts. A pay of 0 or below returns 0 without reading
	 * Redis, and a missing diamo field makes parseInt throw.
	 */
	public static int checkRoomDiamo(Jedis jedis0, String session, int pay) throws Exception {
		if (pay <= 0) return 0;
		int p_diamo = Integer.parseInt(jedis0.hget(session, "diamo"));
		if (p_diamo < pay) {
			return ErrorCode.NO_DIAMO;
		}
		return 0;
	}

	/**
	 * Returns the session's stored room key only if that room is still running and holds a score_
	 * field for uid. A room whose status is missing, 2 or 3 is removed from the session and null
	 * is returned.
	 */
	public static final String getOldRoomV2(Jedis jedis0, int groupId, String session, int uid) {
	    /**
	     * 检测用户是否进入过房间,以及在该房间中是否仍存在,用于恢复用户到原来房间
	     */
	    String oldRoom = jedis0.hget(session, "room");
	    if (StringUtil.isNotEmpty(oldRoom)) {
			// 小局开始不进房 说明大局被解散了 或结束了
			List<String> values = jedis0.hmget(oldRoom, "status", "score_"+uid);
			String status = values.get(0);
			if (StringUtil.isEmpty(status) || status.equals("2") || status.equals("3")) {
				jedis0.hdel(session, "room");
				return null;
			}

			String s_uid = values.get(1);
	        if (StringUtil.isNotEmpty(s_uid)) {
				return oldRoom;
	        }
	    }
	    return null;
	}

	/**
	 * Clears the session's room only when it still equals room_key, so a session already moved to
	 * another room is left untouched. Returns whether a field was removed.
	 */
	public static final boolean delRoomBySession(Jedis jedis0, String session_key, String room_key) {
	    String cur_room = jedis0.hget(session_key, "room");
		if (StringUtil.isNotEmpty(cur_room) && cur_room.equals(room_key)) {
			if (API_VER == 1) {
				jedis0.hdel(session_key, "room", "seat");
			} else {
				jedis0.hdel(session_key, "room");
			}
			return true;
	    }
		return false;
	}
}
