// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/** The settings: taurus.properties on the class path, or the file that the system property taurus.config names. */
public class Config {
	private static final Properties props = load();

	private static Properties load() {
		Properties props = new Properties();
		String file = System.getProperty("taurus.config");
		try (InputStream in = file != null ? new FileInputStream(file) : Config.class.getResourceAsStream("/taurus.properties")) {
			props.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return props;
	}

	public static String get(String key) {
		return props.getProperty(key);
	}
}
