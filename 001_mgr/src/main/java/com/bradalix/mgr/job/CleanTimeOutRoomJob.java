/*
 * A Quartz job that retires stale game rooms stored as Redis hashes. clean_invalid_room jobs scan
 * room:* keys in group1_db0, and deleteRoomFromRedis either expires each hash or hands an old, not
 * yet deleted room to deleteRoomFromServer. clean_group_room jobs scan the group room sorted sets
 * in group1_db11, check each listed room and drop entries whose hash is gone, then queue
 * date-based log deletes. The two stages are linked by the status fields: the server step sets
 * status 2 and delete_status, and a later Redis step sets status 3 and expires the hash.
 */
package com.bradalix.mgr.job;

import com.data.util.Utility;
import com.bradalix.mgr.GroupPublisherService;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.plugin.redis.RedisLock;
import com.taurus.core.util.DateUtils;
import com.taurus.core.util.Logger;
import com.taurus.core.util.StringUtil;

import java.util.List;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.ScanParams;
import redis.clients.jedis.ScanResult;

public class CleanTimeOutRoomJob implements Job {

	private Logger logger = Logger.getLogger(CleanTimeOutRoomJob.class);

	/**
	 * Runs under a RedisLock on the room key, which is released in finally. The hmget indexes
	 * follow the field list: 4 is game, 5 delete_status, 6 status, 7 create_time, 9 players. A
	 * hash without game just gets a 20-second expiry.
	 */
	private void deleteRoomFromRedis(String tag_key, Jedis jedis0) {
		RedisLock room_lock = new RedisLock(tag_key, jedis0);
		//删除指定时间内都没有游戏
		try {

			List<String> paramList = jedis0.hmget(tag_key,
					"AA", "payer", "pay", "group", "game", "delete_status", "status", "create_time", "id","players");

			if (StringUtil.isEmpty(paramList.get(4))) {
				// 没有游戏信息
				Redis.use().expire(tag_key, 20);
				return;
			} 

			String delete_status = paramList.get(5);

			// An empty delete_status means deleteRoomFromServer has not marked the room yet.
			// Status 2 or 3 only gets the expiry. Otherwise a room older than 15000 seconds, a
			// little over four hours, is passed on with lock false because this lock is already
			// held.
			if (StringUtil.isEmpty(delete_status)) {
				String status = paramList.get(6);

				int _status = Integer.parseInt(status);

				if (_status == 2 || _status == 3) {
					logger.info(tag_key + "房间的状态不对，此时房间的状态[" + status + "]");
					Redis.use().expire(tag_key, 20);
					return;
				}
				String create_time = paramList.get(7);
				
				long now = System.currentTimeMillis() / 1000;
				
				if (now - Long.parseLong(create_time) > 15000) {
					deleteRoomFromServer(tag_key, jedis0, false);
				}

				return;
				
			}
			
			
			boolean pay_AA = (Integer.parseInt(paramList.get(0)) == 1);
			int payer = Integer.parseInt(paramList.get(1));
			int pay = Integer.parseInt(paramList.get(2));
			int gameId = Integer.parseInt(paramList.get(4));
			String group = paramList.get(3);
			int _gid = 0;
			if (StringUtil.isNotEmpty(group)) {
				_gid = Integer.parseInt(group);
			}
			int _delete_status = Integer.parseInt(delete_status);
			
			if (_delete_status == 0 && pay > 0 && pay_AA) {
				
				String players_json = paramList.get(9);
				
				if (!StringUtil.isEmpty(players_json)) {
					ITArray players = TArray.newFromJsonData(players_json);
					
					for (int i = 0 ; i < players.size() ; i++) {
					}
				}
			}
			
			// A room already marked by deleteRoomFromServer is set to status 3, its cache_ver is
			// bumped, and it expires after 20 seconds.
			Redis.use().hset(tag_key, "status", "3");
			Redis.use().hincrBy(tag_key, "cache_ver", 1);
			Redis.use().expire(tag_key, 20);
			return;

		} catch (Exception e) {
			
			logger.info(tag_key + "删除房间发生异常["+e.getMessage()+"]");
			return;

		} finally {
			
			room_lock.unlock(false);
			
		}
	}

	/**
	 * Returns false only when the key does not exist, which cleanGroupRoom uses to drop the room
	 * from its group set. A refusal, an exception or a successful mark all return true.
	 */
	private boolean deleteRoomFromServer(String roomid, Jedis jedis0, boolean lock) {
		RedisLock room_lock = null;
		if (lock) {
			room_lock = new RedisLock(roomid, jedis0);
		}
		try {

			if (!jedis0.exists(roomid)) {
				// 房间不存在
				return false;
			}

			List<String> paramList = jedis0.hmget(roomid,
					"AA", "payer", "pay", "group", "game", "status", "create_time", "id");
			String status = paramList.get(5);

			int _status = Integer.parseInt(status);

			if (_status == 2 || _status == 3) {
				logger.info("删除房间" + roomid + "失败，原因状态不对"+",此时的状态是["+_status+"]");
				return true;
			}
			
			String group = paramList.get(3);
			int _gid = 0;
			if (StringUtil.isNotEmpty(group)) {
				_gid = Integer.parseInt(group);
			}
			
			String create_time = paramList.get(6);

			long now = System.currentTimeMillis() / 1000;
			// Rooms younger than 15000 seconds are kept; for example, one created 10000 seconds
			// ago is logged and the method returns true.
			if (now - Long.parseLong(create_time) < 15000) {
				logger.info("删除房间" + roomid + "失败，房间距离创建没有超过4个小时");
				return true;
			}
			
			if (_gid != 0) {
				if (_status == 0) {
					// 玩家都没进去过
					int gameId;
					boolean pay_AA = (Integer.parseInt(paramList.get(0)) == 1);
					int payer;
					int pay;
					
					if (!pay_AA) {
						payer = Integer.parseInt(paramList.get(1));
						pay = Integer.parseInt(paramList.get(2));
					}
					gameId = Integer.parseInt(paramList.get(4));
				}
				
				String strRoomID = "";
				if (StringUtil.isNotEmpty(paramList.get(7))) {
					strRoomID = paramList.get(7);
				}
				
				// Group rooms are announced through GroupPublisherService.delRoomEvt with the
				// hash's id field, or an empty string when id is unset.
				GroupPublisherService.delRoomEvt(_gid, strRoomID);
			}
			
			// Status 2 plus the old status copied into delete_status is what sends
			// deleteRoomFromRedis down its final branch on a later scan.
			jedis0.hset(roomid, "status", "2");
			jedis0.hset(roomid, "delete_status", ""+status);
			jedis0.hincrBy(roomid, "cache_ver", 1);

			logger.info("删除房间" + roomid + "成功");

			return true;

		} catch (Exception e) {
			return true;
		} finally {
			
			if (room_lock != null) {
				
				room_lock.unlock(false);
			}
		}
	}

	private void cleanInvalidRoom() {
		try {
			Jedis jedis0 = Redis.use("group1_db0").getJedis();
			try {
				String cursor = ScanParams.SCAN_POINTER_START;

				String key = "room:*";

				ScanParams scanParams = new ScanParams();
				scanParams.match(key);
				// The count is only a per-call hint; the loop ends when Redis returns cursor 0,
				// after the whole keyspace has been walked.
				scanParams.count(1000);
				do {
					ScanResult<String> scanResult = jedis0.scan(cursor, scanParams);

					cursor = scanResult.getStringCursor();

					List<String> list = scanResult.getResult();
					for (int m = 0; m < list.size(); m++) {
						String roomKey = list.get(m);
						logger.info("正在检查房间          " + roomKey);
						deleteRoomFromRedis(roomKey, jedis0);
					}
				} while (!"0".equals(cursor));
			} finally {
				jedis0.close();
			}
		} catch (Exception e) {
		}
	}

	private void cleanGroupRoom() {
		try {

			Jedis jedis11 = Redis.use("group1_db11").getJedis();
			Jedis jedis0 = Redis.use("group1_db0").getJedis();

			// The room_clean lock is held in group1_db11 for the whole scan and released in
			// finally along with both connections.
			RedisLock lock = new RedisLock("room_clean", jedis11);

			try {

				String cursor = ScanParams.SCAN_POINTER_START;

				String key = "*:rooms*";

				ScanParams scanParams = new ScanParams();
				scanParams.match(key);
				scanParams.count(1000);
				// group:rooms
				do {
					ScanResult<String> scanResult = jedis11.scan(cursor, scanParams);

					cursor = scanResult.getStringCursor();

					List<String> list = scanResult.getResult();
					for (int m = 0; m < list.size(); m++) {
						String roomsKey = list.get(m);
						logger.info("正在查询群" + roomsKey + "的无效房间");

						Set<String> rooms = jedis11.zrangeByScore(roomsKey, 100000, 1000000);
						for (String roomId : rooms) {
							logger.info("正在查询群" + roomsKey + "的无效房间" + roomId);
							boolean existed = deleteRoomFromServer(roomId, jedis0, true);
							if (!existed) {
								jedis11.zrem(roomsKey, roomId);
								logger.info("删除群" + roomsKey + "的无效房间" + roomId + "因为房间不存在");
							}
						}
					}
				} while (!"0".equals(cursor));

			} finally {

				lock.unlock();

				jedis11.close();

				jedis0.close();

			}

		} catch (Exception e) {
		}
	}

	private void cleanGroupMemberLog() {

		// The cutoff is five days before getBeginDay, and the two extra deletes cover only the day
		// just before it: with cutoff T they remove rows where T - 86400 < time < T.
		int time = DateUtils.getBeginDay() - 60 * 60 * 24 * 5;

		String deleteSql = String.format("delete from group_member_log where time < %s", time);

		Utility.evtdbLog(1, 1, deleteSql);

		// 删除无用回放记录
		String deleteSql2 = String.format("delete from room_rec_log where time < %s and time > %s", time,
				time - 60 * 60 * 24);

		Utility.evtdbLog(1, 1, deleteSql2);

		String deleteSql3 = String.format("delete from group_hp_log where time < %s and time > %s", time,
				time - 60 * 60 * 24);

		Utility.evtdbLog(1, 1, deleteSql3);

	}

	@Override
	public void execute(JobExecutionContext context) {

		JobKey jobKey = context.getJobDetail().getKey();

		if (jobKey.getName().equals("clean_group_room") || jobKey.getName().equals("clean_group_room1")) {
			logger.info("执行成功" + jobKey.getName());
			cleanGroupRoom();
			logger.info("执行成功" + "cleanGroupMemberLog");
			cleanGroupMemberLog();
		}

		if (jobKey.getName().equals("clean_invalid_room") || jobKey.getName().equals("clean_invalid_room1")) {
			logger.info("执行成功" + jobKey.getName());
			cleanInvalidRoom();
		}
	}
}
