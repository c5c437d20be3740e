package com.fennerix.logging;

import java.util.logging.Level;

/**
 * The program's logger. Hands every message on to java.util.logging, under the name of the class
 * it logs for: debug at FINE, warn at WARNING and error at SEVERE.
 */
public class Logger {
	private java.util.logging.Logger log;

	Logger(String name) {
		log = java.util.logging.Logger.getLogger(name);
	}

	private void log(Level level, String message, Throwable t) {
		log.logp(level, log.getName(), null, message, t);
	}

	public void debug(String message) {
		log(Level.FINE, message, null);
	}

	public void debug(String message, Throwable t) {
		log(Level.FINE, message, t);
	}

	public void warn(String message) {
		log(Level.WARNING, message, null);
	}

	public void warn(String message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	public void error(String message) {
		log(Level.SEVERE, message, null);
	}

	public void error(String message, Throwable t) {
		log(Level.SEVERE, message, t);
	}
}
