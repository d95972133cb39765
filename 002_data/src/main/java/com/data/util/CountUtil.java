/*
 * Keeps Redis counters bucketed by day and month. The day key is the base key plus ":d" and
 * DateUtils.getBeginDay(), and the month key is the base key plus ":m" and getBeginMonth(). Each
 * write does INCRBY and then EXPIRE. A Jedis overload runs at once and can return the new count,
 * while a Pipeline overload only queues commands until the caller syncs. When the total flag is
 * set, the bare key is also incremented and given no expiry. The read methods return 0 when the
 * key is missing.
 */
package com.data.util;

import com.taurus.core.util.DateUtils;
import com.taurus.core.util.StringUtil;

import redis.clients.jedis.Jedis;
import redis.clients.jedis.Pipeline;

public class CountUtil {
	public final static int LOG_FOREVER = 0;// 永远
	public final static int LOG_DAY = 1;// 每天
	public final static int LOG_LASTDAY = 2;// 上一次每天
	public final static int LOG_WEEK = 3;// 每周
	public final static int LOG_LASTWEEK = 4;// 上一周
	public final static int LOG_MONTH = 5;// 每月
	public final static int LOG_LASTMONTH = 6;// 上一月

	/**
	 * TTLs in seconds are DAY2 172800, DAY3 259200, DAY10 864000, MONTH 2592000 (30 days) and
	 * MONTH2 2678400 (31 days).
	 */
	private final static int DAY2 = 2 * 24 * 60 * 60;
	private final static int DAY3 = 3 * 24 * 60 * 60;
	private final static int DAY10 = 10 * 24 * 60 * 60;
	private final static int MONTH = 30 * 24 * 60 * 60;
	private final static int MONTH2 = 31 * 24 * 60 * 60;

	/**
	 * Returns the value stored at key, or 0 when it is missing or empty. A non-numeric value, or
	 * one past int range, throws NumberFormatException from parseInt.
	 */
	public static int getCountLog(String key, int type, Jedis jedis) {
		String value = jedis.get(key);
		if (StringUtil.isNotEmpty(value)) {
			return Integer.parseInt(value);
		}
		return 0;
	}

	/**
	 * Builds the same day key that the countLog methods write, so it reads only the current day's
	 * bucket.
	 */
	public static int getCountLogByDay(String key, Jedis jedis) {
		String day_key = key + ":d" + DateUtils.getBeginDay();
		String value = jedis.get(day_key);
		if (StringUtil.isEmpty(value)) {
			return 0;
		}
		return Integer.parseInt(value);
	}

	public static void countLog(String key, int num, Jedis jedis) {
		countLog(key, num, jedis, false);
	}

	public static void countLog(String key, int num, Pipeline pipeline) {
		countLog(key, num, pipeline, false);
	}

	/**
	 * day_expire_month picks the 31-day TTL instead of the 10-day one. EXPIRE runs on every call,
	 * so the bucket lives for that long after its last increment.
	 */
	public static void countLog(String key, int num, Jedis jedis, boolean day_expire_month) {
		String day_key = key + ":d" + DateUtils.getBeginDay();
		jedis.incrBy(day_key, num);
		jedis.expire(day_key, day_expire_month ? MONTH2 : DAY10);
	}

	public static void countLog(String key, int num, Pipeline pipeline, boolean day_expire_month) {
		String day_key = key + ":d" + DateUtils.getBeginDay();
		pipeline.incrBy(day_key, num);
		pipeline.expire(day_key, day_expire_month ? MONTH2 : DAY10);
	}

	/**
	 * total also increments the undated key, which is given no expiry and so accumulates forever.
	 */
	public static void countLog(String key, int num, Jedis jedis, boolean day_expire_month, boolean total) {
		if (total) {
			jedis.incrBy(key, num);
		}
		countLog(key, num, jedis, day_expire_month);
	}

	public static void countLog(String key, int num, Pipeline pipeline, boolean day_expire_month, boolean total) {
		if (total) {
			pipeline.incrBy(key, num);
		}
		countLog(key, num, pipeline, day_expire_month);
	}

	public static long countLogByDay(String key, int num, Jedis jedis) {
		return countLogByDay(key, num, jedis, DAY10);
	}

	public static void countLogByDay(String key, int num, Pipeline pipeline) {
		countLogByDay(key, num, pipeline, DAY10);
	}

	/**
	 * Writes a day bucket with a 30-day TTL plus a month bucket with a 31-day TTL, so monthly sums
	 * survive past the 10-day default.
	 */
	public static void countLogByDay30(String key, int num, Pipeline pipeline) {
		countLogByDay(key, num, pipeline, MONTH);
		String month_key = key + ":m" + DateUtils.getBeginMonth();
		pipeline.incrBy(month_key, num);
		pipeline.expire(month_key, MONTH2);
	}

	public static void countLogByDay(String key, int num, Pipeline pipeline, boolean total) {
		if (total) {
			pipeline.incrBy(key, num);
		}
		countLogByDay(key, num, pipeline, DAY10);
	}

	public static void countLogByDay30(String key, int num, Pipeline pipeline, boolean total) {
		if (total) {
			pipeline.incrBy(key, num);
		}
		countLogByDay(key, num, pipeline, MONTH);
		String month_key = key + ":m" + DateUtils.getBeginMonth();
		pipeline.incrBy(month_key, num);
		pipeline.expire(month_key, MONTH2);
	}

	public static long countLogByDay(String key, int num, Jedis jedis, boolean total) {
		if (total) {
			jedis.incrBy(key, num);
		}
		return countLogByDay(key, num, jedis, DAY10);
	}

	/**
	 * Returns the INCRBY result, which is the count after adding. A missing key starts at 0, so 3
	 * stored plus num 2 gives 5, and a first call with num 2 gives 2.
	 */
	public static long countLogByDay(String key, int num, Jedis jedis, int time) {
		String day_key = key + ":d" + DateUtils.getBeginDay();
		long value = jedis.incrBy(day_key, num);
		jedis.expire(day_key, time);
		return value;
	}

	public static void countLogByDay(String key, int num, Pipeline pipeline, int time) {
		String day_key = key + ":d" + DateUtils.getBeginDay();
		pipeline.incrBy(day_key, num);
		pipeline.expire(day_key, time);
	}

	/**
	 * Uses a 2-day TTL, enough to keep the previous day's bucket readable.
	 */
	public static long countLogByDay2(String key, int num, Jedis jedis) {
		String day_key = key + ":d" + DateUtils.getBeginDay();
		long value = jedis.incrBy(day_key, num);
		jedis.expire(day_key, DAY2);
		return value;
	}

	public static long countLogByDay3(String key, int num, Jedis jedis) {
		String day_key = key + ":d" + DateUtils.getBeginDay();
		long value = jedis.incrBy(day_key, num);
		jedis.expire(day_key, DAY3);
		return value;
	}
}
