/*
 * Publishes JSON notices about member state changes and room removal on the mgr_group channel of
 * the group1_db11 Redis connection. A cmd field tells subscribers which kind of notice it is.
 */
package com.bradalix.mgr;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

public class GroupPublisherService {
	public static final String CHANNEL_NAME = "mgr_group";

	// 玩家状态改变
	private static final String CMD_UPDATE_MEMBER = "update_member";
	// 删除房间
	private static final String CMD_DEL_ROOM = "del_room";

	private static final String EVT_TYPE = "E";
	private static final String EVT_UID = "uid";
	private static final String EVT_KEY = "event_";

	/**
	 * 通过redis发布消息通知成员状态改变
	 */
	public static void updateMemberEvt(int groupId, int uid, int type, int value) {
		ITObject data = TObject.newInstance();
		data.putInt("gid", groupId);
		data.putInt("uid", uid);
		data.putInt("type", type);
		data.putInt("value", value);
		data.putString("cmd", CMD_UPDATE_MEMBER);
		// Redis pub/sub delivers only to subscribers connected at that moment; nothing is stored
		// for later.
		Redis.use("group1_db11").publish(CHANNEL_NAME, data.toJson());
	}

	public static void delRoomEvt(int groupId, String roomid) {
		ITObject data = TObject.newInstance();
		data.putInt("gid", groupId);
		data.putString("roomid", roomid);
		data.putString("cmd", CMD_DEL_ROOM);
		Redis.use("group1_db11").publish(CHANNEL_NAME, data.toJson());
	}

	// 退钻
	public static void refundDiamo(int uid, int pay, int groupId, int gameId) {
		ITObject data = TObject.newInstance();
		data.putInt("pay", -pay);
		data.putInt("game", gameId);
		if (groupId > 0) {
			data.putInt("group", groupId);
		}
	}

	@SuppressWarnings("unused")
	private static void sendEvt(int type, int uid, ITObject data) {
		// uid % 10 picks one of the ten member lists; for example, uid 1234 goes to event_4. The
		// uid and E fields are the values execEvt reads back.
		int id = uid % 10;
		data.putInt(EVT_UID, uid);
		data.putInt(EVT_TYPE, type);

		Redis.use(EventReceiver.CACHE_KEY).lpush(EVT_KEY + id, data.toJson());
	}

}
