/*
 * Records one member's result for a finished group round. processGroup reads the round figures
 * from the event, then logs a sp_add_member_log call and a group_hp_log insert through Utility. It
 * then bumps the member's round counters and win statistics in Redis group1_db9. Both SQL
 * statements get the same net amount, which is score minus pump, xi_pai_total and an_chou_total,
 * while the Redis win statistics get score minus pump only. process does nothing.
 */
package com.bradalix.mgr.handler;

import com.data.util.CountUtil;
import com.data.util.Utility;
import com.bradalix.mgr.IHandler;
import com.bradalix.mgr.Utils;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.DateUtils;
import com.taurus.core.util.Logger;

import java.sql.SQLException;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class HandlerGroupMemberRound implements IHandler {
	
	static Logger log = Logger.getLogger(HandlerHpConsume.class);
	
	/**
	 * Null becomes the bare keyword NULL; otherwise backslashes and single quotes are doubled and
	 * the value is quoted, so ab'c becomes 'ab''c'.
	 */
	private static String quoteSql(String value) {
		if (value == null) {
			return "NULL";
		}
		return "'" + value.replace("\\", "\\\\").replace("'", "''") + "'";
	}
	
	@Override
	public int process(int uid, ITObject param) throws Exception {
		
		return 0;
	}
	
	private static boolean addMemberLog(int gid,int pid,int uid,int score,int win,
			int time,int perfectRound,int valid_count) throws SQLException {
		
		String sql = String.format("{call sp_add_member_log(%s,%s,%s,%s,%s,%s,%s,%s)}", 
				gid,pid,uid,score,win,time,perfectRound,valid_count);
		
		Utility.evtdbLog(gid,2, sql);
		return false;
	}

	@Override
	public int processGroup(int groupId,ITObject param) throws Exception {
		int pid = param.getInt("pid");
		int score = param.getInt("score");//分数
		int uid = param.getInt("uid");
		int win = param.getInt("win");
		int time = DateUtils.getBeginDay();
		int perfectRound = param.getInt("perfect_round");
		int valid_count = param.getInt("valid_count");
		int pump = param.getInt("pump");
		int cur_hp = param.getInt("cur_hp");
		int xipai_total = param.getInt("xi_pai_total");
		int anchou_total = param.getInt("an_chou_total");
		String roomid = param.getString("room");
		int cur_time = (int) (System.currentTimeMillis() / 1000);
		if (param.containsKey("time")) {
			cur_time = param.getInt("time");
		}
		
		log.info("uid:"+uid+"anchou_total:"+anchou_total+"xipai_total:"+xipai_total);
		
		// Example: score 100, pump 5, xi_pai_total 3 and an_chou_total 2 give a net 90, both here
		// and in the hp log row below.
		addMemberLog(groupId, pid, uid, score - pump - xipai_total - anchou_total, win, time, perfectRound, valid_count);
		
		
		String sql = String.format(
				"INSERT INTO group_hp_log(gid,uid,reason,hp,cur_hp,pid,roomid,time) VALUES(%s,%s,%s,%s,%s,%s,%s,%s)",
				groupId, uid, 15, score - pump - xipai_total - anchou_total, cur_hp,
				pid, quoteSql(roomid), cur_time);

		Utility.evtdb(groupId, 1, sql);
		
		// For group 7, member 42 and pid 3 these are g7:m42:round:p3 and the member-wide
		// g7:m42:round.
		String gmrp_key = String.format("g%s:m%s:round:p%s", groupId , uid , pid);
		String gmr_key = String.format("g%s:m%s:round", groupId , uid);
		
		Jedis jedis9 = Redis.use("group1_db9").getJedis();
		
		try {
			
			CountUtil.countLog(gmrp_key, 1, jedis9);
			CountUtil.countLog(gmr_key, 1, jedis9);

			Pipeline pipeline9 = jedis9.pipelined();

			Utils.countRoundWin(pipeline9, groupId, pid, uid, win == 1, score - pump);
			
			pipeline9.sync();

		}finally {
			jedis9.close();
		}
		
		return 0;
	}
}
