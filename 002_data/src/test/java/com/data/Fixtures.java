package com.data;

import com.data.cache.GroupCache;
import com.data.cache.GroupMemberCache;
import com.taurus.core.plugin.redis.Redis;

import java.util.concurrent.atomic.AtomicInteger;

import redis.clients.jedis.Jedis;

/** Test data on the real Redis, under ids that no earlier test or run used. */
public final class Fixtures {
	/**
	 * Seconds mod 1000000, times 1000: a run started when the seconds end in 123456 hands out ids
	 * from 123456001 up. The largest start, 999999000, still fits an int.
	 */
	private static final AtomicInteger ids = new AtomicInteger((int) (System.currentTimeMillis() / 1000 % 1000000) * 1000);

	public static int newId() {
		return ids.incrementAndGet();
	}

	public static void hset(String redis, String key, Object... fieldsAndValues) {
		try (Jedis jedis = Redis.use(redis).getJedis()) {
			// Takes arguments in field, value pairs, each written by its own HSET call; an odd
			// count fails on the last field.
			for (int i = 0; i < fieldsAndValues.length; i += 2) {
				jedis.hset(key, fieldsAndValues[i].toString(), fieldsAndValues[i + 1].toString());
			}
		}
	}

	public static void member(int gid, int uid, int parentId, int partnerLev, Object... more) {
		String key = GroupMemberCache.genKey(gid, uid);
		hset("group1_db10", key, "uid", uid, "opt", 1, "parentId", parentId, "partnerLev", partnerLev,
				"lev", 3, "ban", 0, "top_time", 0, "join_time", 0);
		// Written after the base fields, so these pairs override them.
		hset("group1_db10", key, more);
	}

	/**
	 * A new group: its owner, the partner a (level 1) under the owner, the partner b (level 2) under a,
	 * and the member m under b. Returns {gid, owner, a, b, m}.
	 */
	public static int[] chain() {
		int gid = newId(), owner = newId(), a = newId(), b = newId(), m = newId();
		hset("group1_db11", GroupCache.genKey(gid), "id", gid, "owner", owner, "pay_type", 1);
		// The owner has no parent (0) and partner level 0.
		member(gid, owner, 0, 0);
		member(gid, a, owner, 1);
		member(gid, b, a, 2);
		member(gid, m, b, 0, "bank_hp", 300, "queueid", 7);
		return new int[] { gid, owner, a, b, m };
	}
}
