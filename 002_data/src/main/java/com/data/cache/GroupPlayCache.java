/*
 * Caches one group's plays from the Redis keys "g{groupId}:play:<pid>" in group1_db11 and builds
 * the list of plays shown to a member. getPlayList reads play ids from the group's sorted set,
 * loads each through the inherited getBean, skips plays whose game the member has hidden, tags
 * each with its game's gameType from group1_db1, and collects both full and short views.
 * updatePlay rebuilds the same lists only from beans already held in mapById. Both methods are
 * synchronized on this cache and replace playList and simpPlayList on each call.
 */
package com.data.cache;

import com.data.bean.BaseBean;
import com.data.bean.GroupPlayBean;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.TArray;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.StringUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import redis.clients.jedis.Jedis;

public class GroupPlayCache extends BaseCache {
	private int groupId;
	private ITArray playList;
	private ITArray simpPlayList;
	private int pay_type;
	private int gameType;

	private long last_time;

	public GroupPlayCache(int groupId, int pay_type)
	{
		super("g{"+groupId+"}:play:", "group1_db11");
		this.groupId = groupId;
		this.pay_type = pay_type;
		playList = TArray.newInstance();
		simpPlayList = TArray.newInstance();
	}

	/**
	 * Each new play bean gets the group's pay_type before it is filled.
	 */
	@Override
	protected BaseBean newBean()
	{
		GroupPlayBean p = new GroupPlayBean();
		p.pay_type = pay_type;
		return p;
	}

	public synchronized void updatePlay()
	{
		playList = TArray.newInstance();
		simpPlayList = TArray.newInstance();
		Set<Map.Entry<Integer, BaseBean>> set = mapById.entrySet();

		for (Map.Entry<Integer, BaseBean> entry : set) {
			GroupPlayBean gp = (GroupPlayBean)entry.getValue();
			// Deleted beans are removed from both lookup maps instead of being listed.
			if(!gp.del)
			{
				playList.addTObject(gp.data);
				simpPlayList.addTObject(gp.simp_data);
			}
			else
			{
				mapById.remove(gp.id);
				mapByKey.remove(gp.redis_key);
			}
		}

	}

	public final synchronized ITArray  getPlayList(int lev, int uid)
	{
		// Records when the list was last requested.
		last_time = System.currentTimeMillis();

		playList = TArray.newInstance();
		simpPlayList = TArray.newInstance();

		// Three pooled connections are taken; the finally block closes all of them even if a
		// lookup throws.
		Jedis jedis11 = Redis.use("group1_db11").getJedis();
		Jedis jedis1 = Redis.use("group1_db1").getJedis();
		
		Jedis jedis10 = Redis.use("group1_db10").getJedis();
		
		try {
			String gpids_key = GroupCache.genPidsKey(groupId);
			// Only pids whose score is between 10 and 11 inclusive are listed.
			Set<String> pids = jedis11.zrangeByScore(gpids_key, 10.0, 11.0);

					
			String key = "g{"+groupId+"}:play:";
					
			String gm_key = GroupMemberCache.genKey(groupId,uid);
			
			// The member hash in group1_db10 may hold a comma-separated "games" field of hidden
			// game ids; e.g. "3,7" skips plays with gameId 3 or 7.
			String gameids = jedis10.hget(gm_key,"games");
			
			//成员屏蔽的游戏不显示
			if(StringUtil.isNotEmpty(gameids))
			{
			 
			  String[] arrGid = gameids.split(",");
              List<String> list = new ArrayList<String>(Arrays.asList(arrGid));
            
  	          for(String pid: pids)
	          {
               String  gp_key = key + pid;
			   GroupPlayBean gp = (GroupPlayBean) getBean(gp_key);
		      if(gp != null)
		      {
		        // Compared as strings, so gameId 3 matches "3" but not " 3".
		        if(!list.contains(gp.gameId+""))
		        {
					 String  gkey = "game:" + gp.gameId;
					 
					 // gameType is written into the cached bean's shared data object, so other
					 // users of that bean see it too.
					 int gameType = Integer.parseInt(jedis1.hget(gkey, "gameType"));
					 
					 gp.data.putInt("gameType", gameType);
					 playList.addTObject(gp.data);
					 simpPlayList.addTObject(gp.simp_data);
		        }
		      }
         }
			}
         else
         {
			for(String pid: pids)
	         {
            	String  gp_key = key + pid;
			  GroupPlayBean gp = (GroupPlayBean) getBean(gp_key);
		       if(gp != null)
		        {
					 String  gkey = "game:" + gp.gameId;
					 
					 int gameType = Integer.parseInt(jedis1.hget(gkey, "gameType"));
					 
					 
					 gp.data.putInt("gameType", gameType);
					 playList.addTObject(gp.data);
					 simpPlayList.addTObject(gp.simp_data);
		        }
	         }
		}
		
	} finally {
		jedis11.close();
		jedis1.close();
		jedis10.close();
	}

	// Only the full list is returned; the short list stays in simpPlayList.
	return playList;

    }

}
