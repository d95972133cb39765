// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.plugin.redis;

import redis.clients.jedis.Jedis;

/**
 * A lock held in Redis under "lock:" and the given key, taken when it is created (waiting while another holds it)
 * and released by unlock; it lapses after 10 s if it is never released.
 */
public class RedisLock {
	private final String lockKey;
	private final Jedis jedis;

	public RedisLock(String key, Jedis jedis) {
		this.lockKey = "lock:" + key;
		this.jedis = jedis;
		while (!"OK".equals(jedis.set(lockKey, "1", "NX", "EX", 10))) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("interrupted while waiting for " + lockKey, e);
			}
		}
	}

	/** Releases the lock; the caller keeps its connection. */
	public void unlock() {
		unlock(false);
	}

	/** Releases the lock, and gives the connection back when closeJedis is true. */
	public void unlock(boolean closeJedis) {
		jedis.del(lockKey);
		if (closeJedis) {
			jedis.close();
		}
	}
}
