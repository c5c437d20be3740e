package com.fennerix.logging;

import java.util.logging.Level;

/**
 * The program's logger. Hands every message on to java.util.logging: debug at FINE, warn at
 * WARNING and error at SEVERE.
 */
public class Logger {
	private java.util.logging.Logger log;

	Logger(String name) {
		log = java.util.logging.Logger.getLogger(name);
	}

	public void debug(String message) {
		log.log(Level.FINE, message);
	}

	public void debug(String message, Throwable t) {
		log.log(Level.FINE, message, t);
	}

	public void warn(String message) {
		log.log(Level.WARNING, message);
	}

	public void warn(String message, Throwable t) {
		log.log(Level.WARNING, message, t);
	}

	public void error(String message) {
		log.log(Level.SEVERE, message);
	}

	public void error(String message, Throwable t) {
		log.log(Level.SEVERE, message, t);
	}
}
