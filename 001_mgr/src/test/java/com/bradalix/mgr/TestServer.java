package com.bradalix.mgr;

import com.taurus.core.Launcher;
import com.taurus.core.entity.ITArray;
import com.taurus.core.entity.ITObject;
import com.taurus.core.plugin.database.DataBase;
import com.taurus.core.plugin.redis.Redis;
import com.taurus.core.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.function.Executable;

/** The event server as the launcher starts it, once for all the tests, and the ways to see what it did. */
final class TestServer {
	/**
	 * Each test class calls start, and a second Launcher.main would start a second server and
	 * scheduler.
	 */
	private static boolean started;

	static synchronized void start() throws Exception {
		if (!started) {
			Launcher.main(new String[] { EventServer.class.getName() });
			started = true;
		}
	}

	/**
	 * Key suffix for today's counters: if the day begins at 1700000000, it reads ":d1700000000".
	 * It is computed once when the class loads.
	 */
	static final String DAY = ":d" + DateUtils.getBeginDay();

	static void push(String list, String value) {
		// Database 8 holds the lists the server reads its input from.
		Redis.use("group1_db8").lpush(list, value);
	}

	/** Runs the check until it passes, for 10 s at most. */
	static void eventually(Executable check) throws Throwable {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			try {
				check.execute();
				return;
			} catch (AssertionError e) {
				if (System.currentTimeMillis() > end) {
					throw e;
				}
				Thread.sleep(20);
			}
		}
	}

	static void sql(String sql) throws Exception {
		DataBase.use().executeUpdate(sql);
	}

	/** The rows of the query, each as its columns' values joined by ":". */
	static List<String> rows(String sql, String... columns) throws Exception {
		ITArray rows = DataBase.use().executeQueryByTArray(sql);
		List<String> list = new ArrayList<>();
		for (int i = 0; i < rows.size(); i++) {
			ITObject row = rows.getTObject(i);
			List<String> values = new ArrayList<>();
			for (String column : columns) {
				// A column absent from the row joins as "null".
				values.add(row.getString(column));
			}
			list.add(String.join(":", values));
		}
		return list;
	}
}
