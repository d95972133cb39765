// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.plugin.redis;

import com.taurus.core.util.Config;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Protocol;

/**
 * A named Redis database: the settings give each name (group1_db0, ...) its database on the one Redis server.
 * Each command borrows a connection from the name's pool and gives it back.
 */
public class Redis {
	private static final Map<String, Redis> uses = new ConcurrentHashMap<>();
	private final JedisPool pool;

	private Redis(String name) {
		JedisPoolConfig config = new JedisPoolConfig();
		// each of EventReceiver's 30 workers may hold a connection while a cache reads through the same name
		config.setMaxTotal(100);
		config.setMaxIdle(100);
		pool = new JedisPool(config, Config.get("redis.host"), Integer.parseInt(Config.get("redis.port")),
				Protocol.DEFAULT_TIMEOUT, null, Integer.parseInt(Config.get("redis." + name)));
	}

	public static Redis use() {
		return use("group1_db0");
	}

	public static Redis use(String name) {
		return uses.computeIfAbsent(name, Redis::new);
	}

	public Jedis getJedis() {
		return pool.getResource();
	}

	private <T> T call(Function<Jedis, T> command) {
		try (Jedis jedis = getJedis()) {
			return command.apply(jedis);
		}
	}

	public String rpop(String key) {
		return call(jedis -> jedis.rpop(key));
	}

	public Long lpush(String key, String... values) {
		return call(jedis -> jedis.lpush(key, values));
	}

	public Long publish(String channel, String message) {
		return call(jedis -> jedis.publish(channel, message));
	}

	public Boolean sismember(String key, String member) {
		return call(jedis -> jedis.sismember(key, member));
	}

	public Long srem(String key, String... members) {
		return call(jedis -> jedis.srem(key, members));
	}

	public Set<String> smembers(String key) {
		return call(jedis -> jedis.smembers(key));
	}

	public String hget(String key, String field) {
		return call(jedis -> jedis.hget(key, field));
	}

	public String get(String key) {
		return call(jedis -> jedis.get(key));
	}

	public Long incrBy(String key, long value) {
		return call(jedis -> jedis.incrBy(key, value));
	}

	public Long expire(String key, int seconds) {
		return call(jedis -> jedis.expire(key, seconds));
	}

	public Long hset(String key, String field, String value) {
		return call(jedis -> jedis.hset(key, field, value));
	}

	public Long hincrBy(String key, String field, long value) {
		return call(jedis -> jedis.hincrBy(key, field, value));
	}
}
