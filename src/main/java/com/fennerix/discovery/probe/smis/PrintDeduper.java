/*
 * Logs each warning or error only once per instance, keyed by the message joined to the
 * throwable's message.
 */
package com.fennerix.discovery.probe.smis;

import com.fennerix.logging.Logger;

import java.util.HashSet;
import java.util.Set;

public class PrintDeduper {
	private Set<String> prints;
	
	public PrintDeduper() {
		prints = new HashSet<String>();
	}
	
	/**
	 * Example: message "Timeout" with a throwable message of "read" gives the key "Timeoutread".
	 * Warnings and errors share one set, so an error with the same key as an earlier warning is
	 * dropped.
	 */
	public void warn(Logger log, String message, Throwable t) {
		if (prints.contains(message + (t != null ? t.getMessage() : ""))) {
			return;
		}
		log.warn(message, t);
		prints.add(message + (t != null ? t.getMessage() : ""));
	}

	public void warn(Logger log, String message) {
		warn(log, message, null);
	}

	public void error(Logger log, String message, Throwable t) {
		if (prints.contains(message + (t != null ? t.getMessage() : ""))) {
			return;
		}
		log.error(message, t);
		prints.add(message + (t != null ? t.getMessage() : ""));
	}

	public void error(Logger log, String message) {
		error(log, message, null);
	}
}
