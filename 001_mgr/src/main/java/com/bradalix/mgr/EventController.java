/*
 * Drains Redis lists of queued work: execEvt decodes JSON events and passes each to the IHandler
 * registered for its type, and execSql runs queued SQL. payDiamo records a diamond transfer
 * through a stored procedure and updates per-group cost counters. Producers lpush onto each list
 * and the drain loops rpop from the other end, so items are handled in arrival order. Each loop
 * stops when the list is empty or at the first failure, and returns how many items it finished,
 * which the caller uses to pace itself.
 */
package com.bradalix.mgr;

import com.data.util.CountUtil;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TArray;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.sql.SQLException;

import redis.clients.jedis.Jedis;

public class EventController {
	private static final String EVENT_TYPE = "E";
	private static final String EVENT_GID = "gid";
	private static final String EVENT_UID = "uid";
	public static final int execEvt(String key, boolean isGroupEvt) {
		int count = 0;
		while (true) {
			String jsonStr = Redis.use(EventReceiver.CACHE_KEY).rpop(key);
			if (StringUtil.isEmpty(jsonStr)) {
				return count;
			}
			long startTime = System.currentTimeMillis();
			ITObject data = null;
			try {
				// If the JSON cannot be parsed, data stays null and the getInt below throws, so
				// the raw string goes to the catch block.
				data = TObject.newFromJsonData(jsonStr);
			} catch (Exception e) {
				EventServer.log.error(jsonStr + ":event json error!", e);
			}
			int type = 0;
			int uid = 0;
			int groupId = 0;
			int result = 0;

			try {
				type = data.getInt(EVENT_TYPE);
				if (isGroupEvt) {
					groupId = data.getInt(EVENT_GID);
				} else {
					uid = data.getInt(EVENT_UID);
				}
				IHandler handler = EventServer.eventReceiver.getHandler(type);
				if (handler != null) {
					/*
					 * 0 -表示 成功处理，或抛弃不用处理 非0 -表示 重新放入队列（-1 时放入处理后的数据）
					 */
					if (isGroupEvt) {
						result = handler.processGroup(groupId, data);
						EventServer.log.info(jsonStr+" use time:"+(System.currentTimeMillis()-startTime)+" ms");
					} else {
						result = handler.process(uid, data);
						EventServer.log.info(jsonStr+" use time:"+(System.currentTimeMillis()-startTime)+" ms");
					}
					
					// A nonzero result ends this pass. For example, -1 requeues the handler's
					// modified data and 2 requeues the original text. lpush puts the item at the
					// far end of the list, so it is retried only after everything already queued.
					if (result != 0) {
						if (result == -1) {
							jsonStr = data.toJson();
						}
						Redis.use(EventReceiver.CACHE_KEY).lpush(key, jsonStr);
						return count;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				
				Redis.use("group1_db15").lpush(key, jsonStr);
				return count;
			}
			count++;
		}
	}
	
	public static final void payDiamo(int uid, int pay, int cur_diamo, int reason, int gameId, int groupId,int pid) throws SQLException {
		ITArray data = TArray.newInstance();
		data.addInt(uid);
		data.addInt(pay);
		data.addInt(reason);
		data.addInt(gameId);
		data.addInt(groupId);
		data.addInt(cur_diamo);
		// The array order is uid, pay, reason, gameId, groupId, cur_diamo. This differs from the
		// parameter order and is the order the procedure receives.
		DataBase.use().prepareCallNonResult("sp_transfer_diamo", data);
		
		if(groupId>0){
			Jedis jedis9=Redis.use("group1_db9").getJedis();
			try{
				CountUtil.countLog(String.format("g%s:diamo_cost",groupId),pay,jedis9);
				if(pid>0)CountUtil.countLog(String.format("g%s:diamo_cost:p%s", groupId,pid), pay, jedis9, false, true);
			}finally{
				jedis9.close();
			}
		}
	}
	
	public static final int execSql(String key) {
		int count = 0;
		while (true) {
			String str = Redis.use(EventReceiver.CACHE_KEY).rpop(key);
			if (StringUtil.isEmpty(str)) {
				return count;
			}
			long startTime = System.currentTimeMillis();
			try {
				// The first character selects the call: "1UPDATE t SET ..." runs the rest as an
				// update, and any other digit runs it as a stored-procedure call. A non-digit
				// first character throws, so the string is requeued.
				int type = Integer.parseInt(str.substring(0, 1));
				String sql = str.substring(1);
				if (type == 1) {
					DataBase.use().executeUpdate(sql);
					EventServer.log.info(sql+" use time:"+(System.currentTimeMillis()-startTime)+" ms");
				} else {
					DataBase.use().executeCall(sql, false);
					EventServer.log.info(sql+" use time:"+(System.currentTimeMillis()-startTime)+" ms");
				}
			} catch (Exception e) {
				e.printStackTrace();
				Redis.use("group1_db15").lpush(key, str);
				return count;
			}
			count++;
		}
	}	
}
