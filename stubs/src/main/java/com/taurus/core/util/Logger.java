// Stand-in for the game-server framework com.taurus.core (not served by any registry): written from its callers.
package com.taurus.core.util;

import java.util.logging.Level;

/** A logger over java.util.logging. */
public class Logger {
	private final java.util.logging.Logger log;

	private Logger(Class<?> cls) {
		log = java.util.logging.Logger.getLogger(cls.getName());
	}

	public static Logger getLogger(Class<?> cls) {
		return new Logger(cls);
	}

	public void info(Object msg, Object... params) {
		log.logp(Level.INFO, log.getName(), null, String.valueOf(msg), params);
	}

	public void error(Object msg) {
		log.logp(Level.SEVERE, log.getName(), null, String.valueOf(msg), msg instanceof Throwable ? (Throwable) msg : null);
	}

	public void error(Object msg, Throwable e) {
		log.logp(Level.SEVERE, log.getName(), null, String.valueOf(msg), e);
	}
}
