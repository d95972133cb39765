/*
 * Keeps Redis hashes in memory under the key prefix plus id and re-reads a hash once its last read
 * is readTime old or more. getBean loads or refreshes under the instance lock, indexes the bean by
 * key and by id, and hides deleted beans. clearExpireData evicts stale entries from all three
 * maps.
 */
package com.data.cache;

import com.data.bean.BaseBean;
import com.taurus.core.plugin.redis.Redis;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import redis.clients.jedis.Jedis;

/**
 * 缓存redis中的hash: 键为 前缀+id
 */
public abstract class BaseCache {
	protected String prefix;
	protected String redisName;
	
	protected Map<Integer, BaseBean> mapById = new ConcurrentHashMap<>();
	protected Map<String, BaseBean> mapByKey = new ConcurrentHashMap<>();
	private Map<String, Long> timeByKey = new ConcurrentHashMap<>();
	
	/** 缓存多久(毫秒)后重新读取 */
	protected long readTime = 60 * 1000;
	
	public BaseCache(String prefix, String redisName)
	{
		this.prefix = prefix;
		this.redisName = redisName;
	}
	
	protected abstract BaseBean newBean();
	
	public BaseBean getBean(int id)
	{
		return getBean(prefix + id);
	}
	
	public synchronized BaseBean getBean(String key)
	{
		BaseBean bean = mapByKey.get(key);
		long now = System.currentTimeMillis();
		// A missing bean, or one read 60000 ms or more ago, triggers a fresh hgetAll.
		if(bean == null || now - timeByKey.get(key) >= readTime)
		{
			Map<String, String> map;
			Jedis jedis = Redis.use(redisName).getJedis();
			try {
				map = jedis.hgetAll(key);
			} finally {
				jedis.close();
			}
			if(bean == null)
			{
				bean = newBean();
			}
			// Reset before filling so a hash that reappears clears an earlier deleted mark.
			bean.del = false;
			bean.fillData(map);
			bean.redis_key = key;
			mapByKey.put(key, bean);
			mapById.put(bean.id, bean);
			timeByKey.put(key, now);
		}
		return bean.del ? null : bean;
	}
	
	/** 清除超过readTime未读取的数据 */
	public synchronized void clearExpireData()
	{
		long now = System.currentTimeMillis();
		for (Map.Entry<String, Long> entry : timeByKey.entrySet()) {
			if(now - entry.getValue() >= readTime)
			{
				BaseBean bean = mapByKey.remove(entry.getKey());
				if(bean != null)
				{
					// The two-argument remove keeps a different bean now stored under the same id.
					mapById.remove(bean.id, bean);
				}
				timeByKey.remove(entry.getKey());
			}
		}
	}
}
