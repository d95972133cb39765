/*
 * Turns one Redis hash of game settings into typed fields, loads the game's server set from
 * another Redis database, and can pack part of those fields into a TObject for sending. fillData
 * has to run before getTObject, since getTObject reads the fields it fills. An empty hash only
 * sets del and leaves every other field as it was.
 */
package com.data.bean;

import com.taurus.core.entity.ITObject;
import com.taurus.core.entity.TObject;
import com.taurus.core.plugin.redis.Redis;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class GameBean extends BaseBean {
	
	public String name;
	
	public int maxPlayers;
	
	public int hpType;
	
	public String bundle;
	
	public Map<Integer , Integer> opt;
	
	public String version;  //游戏版本
	
	public int gameType;    //游戏类型
	
	public Set<String> svr_list;
	
	public Map<String , Integer> pay;
	
	public int isNonnegative; //是否可以负分
	
	@Override
	public void fillData(Map<String, String> redis_map)
	{
		// An empty hash means the game key holds nothing, so the bean is marked deleted and the
		// rest of the parsing is skipped.
		if(redis_map.isEmpty())
		{
			del = true;
			return;
		}
		
		id = Integer.parseInt(redis_map.get("id"));
		name = redis_map.get("name");
		bundle = redis_map.get("bundle");
		maxPlayers = Integer.parseInt(redis_map.get("maxPlayers"));
		hpType = Integer.parseInt(redis_map.get("hpType"));
		opt = new HashMap<>();
		// Keys opt1 through opt5 are read by position and stored under 1 to 5; a missing or
		// non-numeric one makes parseInt throw.
		for(int i = 1 ; i <= 5 ;i++)
		{
			String key = "opt" + i;
            opt.put(i , Integer.parseInt(redis_map.get(key)));
		}
		
		version = redis_map.get("version");
		gameType = Integer.parseInt(redis_map.get("gameType"));
		isNonnegative = Integer.parseInt(redis_map.get("isNonnegative"));
		// Needs id parsed first: for id 7 this reads the set "game_svr:7" from group1_db1.
		svr_list = Redis.use("group1_db1").smembers("game_svr:" + id);
		
		pay = new HashMap<>();
		// Any hash field whose name starts with "pay" is kept under its full name, e.g. "pay2"="3"
		// becomes the entry "pay2" -> 3.
		for(Map.Entry<String , String> entry : redis_map.entrySet())
		{
			String key = entry.getKey();
			if(key.startsWith("pay"))
			{
				pay.put(key, Integer.parseInt(entry.getValue()));
			}
		}
		
	}
	/**
	 * Sends id under "game_id"; maxPlayers, opt, svr_list and pay are not included.
	 */
	public ITObject getTObject() {
		ITObject t_obj = TObject.newInstance();
		t_obj.putInt("game_id", id);
		t_obj.putString("name", name);
		t_obj.putString("bundle", bundle);
		t_obj.putInt("hpType", hpType);
		t_obj.putString("version", version);
		t_obj.putInt("gameType", gameType);
		t_obj.putInt("isNonnegative", isNonnegative);
		return t_obj;
	}
	
	public static String genKey(int gid)
    {
	    return "game:"+gid;
    }
}
