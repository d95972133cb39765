/*
 * Builds a group play from a Redis hash and keeps two TObject views of it: data with the full
 * settings and simp_data with a short summary. fillData reuses the same data and simp_data objects
 * on each reload, overwriting keys in place. It looks up the play's game through GameCache for its
 * name and default seat count, then lets a maxPlayers key in the config JSON override that
 * default. An empty hash or an opt other than "1" marks the bean deleted.
 */
package com.data.bean;

import com.data.cache.GameCache;
import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;

import java.util.Map;

public class GroupPlayBean extends BaseBean {
	
	/**
	 * Created on the first fill and kept across reloads, so anyone holding this reference sees the
	 * new values.
	 */
	public ITObject data = null;
	public ITObject simp_data = null;
	
	public int pay_type;
	
	public int gameType;
	public int gameId;
	public int maxPlayers;
	public String config;
	public String hpConfig;
	
	public int hp_times;
	public int hpOnOff;
	public int ban;
	public boolean mark;
	public String name;
	public int deskId;
	public int reward;
	public int xipai_reward;

	public int rewardType;
	public int rewardValueType;

	public int xipai_rewardType;
	public int xipai_rewardValueType;

	public int robot_room;
	
	public ITObject configData;
	
	@Override
	public void fillData(Map<String, String> map)
	{
		// The isEmpty check runs first, so opt is only read from a non-empty map.
		if(map.isEmpty() || !map.get("opt").equals("1"))
		{
			del = true;
			return;
		}
		if(data == null)
		{
			data = TObject.newInstance();
		}
		
		id = Integer.parseInt(map.get("id"));
		name = map.get("name");
		gameId = Integer.parseInt(map.get("gameId"));
		config = map.get("config");
		hpConfig = map.get("hpData");
		hpOnOff = Integer.parseInt(map.get("hpOnOff"));
		hp_times = Integer.parseInt(map.get("hp_times"));
		ban = map.containsKey("ban") ? Integer.parseInt(map.get("ban")) : 0;
		int iMark = map.containsKey("mark") ? Integer.parseInt(map.get("mark")) : 0;
		mark = iMark == 1;
		
		reward = Integer.parseInt(map.get("reward"));
		// Default used when the hash has no xipai_reward field.
		xipai_reward = 100000000;
		if(null != map.get("xipai_reward")) {
			xipai_reward = Integer.parseInt(map.get("xipai_reward"));
		}
		rewardType = Integer.parseInt(map.get("rewardType"));

		// rewardValueType, xipai_rewardType and xipai_rewardValueType default to 1 and robot_room
		// to 0; each is reset before its check, so a reload without the key goes back to the
		// default.
		rewardValueType = 1;
		if(null != map.get("rewardValueType")) {
			rewardValueType = Integer.parseInt(map.get("rewardValueType"));
		}

		xipai_rewardType = 1;
		if(null != map.get("xipai_rewardType")) {
			xipai_rewardType = Integer.parseInt(map.get("xipai_rewardType"));
		}

		xipai_rewardValueType = 1;
		if(null != map.get("xipai_rewardValueType")) {
			xipai_rewardValueType = Integer.parseInt(map.get("xipai_rewardValueType"));
		}

		robot_room = 0;
		if(null != map.get("robot_room")) {
			robot_room = Integer.parseInt(map.get("robot_room"));
		}

		// deskId has no reset, so a reload without deskId keeps the previous value, 0 on a new
		// bean.
		if(null != map.get("deskId")) {
			deskId = Integer.parseInt(map.get("deskId"));
		}

		data.putInt("id", id);
		data.putString("name", name);
		data.putInt("gameId", gameId);
		data.putInt("deskId", deskId);
		data.putString("config", config);
		data.putString("hpData", hpConfig);
		data.putInt("hp_times", hp_times);
		data.putInt("hpOnOff", hpOnOff);
		data.putInt("reward", reward);

		data.putInt("xipai_reward", xipai_reward);
		data.putInt("rewardType", rewardType);
		data.putInt("rewardValueType", rewardValueType);

		data.putInt("xipai_rewardType", xipai_rewardType);
		data.putInt("xipai_rewardValueType", xipai_rewardValueType);

		data.putInt("ban", ban);
		data.putBoolean("mark", mark);
		
		// The game must be found in GameCache; its name is copied as game_name and its maxPlayers
		// is the default below.
		GameBean gb = GameCache.getGame(gameId);
		data.putString("game_name", gb.name);
		
		
		configData = TObject.newFromJsonData(map.get("config"));
		maxPlayers = gb.maxPlayers;
		// Example: game maxPlayers 4 and config {"maxPlayers":3} gives 3; a config without that
		// key keeps 4.
		if(configData.containsKey("maxPlayers"))
		{
			maxPlayers = configData.getInt("maxPlayers");
			
		}
		data.putInt("maxPlayers", maxPlayers);
		if(simp_data == null)
		{
			simp_data = TObject.newInstance();
		}
		simp_data.putInt("gameId", gameId);
		simp_data.putInt("id", id);
		// hpOnOff and name are read back from data, which already holds this reload's values.
		simp_data.putInt("hpOnOff", data.getInt("hpOnOff"));
		simp_data.putInt("maxPlayers", maxPlayers);
		simp_data.putString("name", data.getString("name"));
		simp_data.putInt("deskId", deskId);
	}
	
}
