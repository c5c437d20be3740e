/*
 * A java.util.logging Handler that attaches itself to one class's logger when built and keeps
 * every record it receives. It detaches again on close, so try-with-resources bounds the capture.
 * Tests read the raw records or just their messages.
 */
package com.fennerix.discovery.probe.smis;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

/**
 * Collects what the program logs for one class, debug level included, until closed.
 */
class LogCapture extends Handler implements AutoCloseable {
	/**
	 * Synchronized because publish can run on whichever thread logs.
	 */
	final List<LogRecord> records = Collections.synchronizedList(new ArrayList<LogRecord>());
	private Logger logger;

	LogCapture(Class<?> c) {
		logger = Logger.getLogger(c.getName());
		// Lowered to FINE so debug messages reach this handler as well.
		logger.setLevel(Level.FINE);
		logger.addHandler(this);
	}

	List<String> messages() {
		List<String> messages = new ArrayList<String>();
		// toArray takes a consistent copy under the list's lock; iterating the synchronized list
		// directly would need a manual lock.
		for (LogRecord r : records.toArray(new LogRecord[0])) {
			messages.add(r.getMessage());
		}
		return messages;
	}

	@Override
	public void publish(LogRecord record) {
		records.add(record);
	}

	/**
	 * Records are kept in memory as they arrive, so there is nothing to flush.
	 */
	@Override
	public void flush() {
	}

	@Override
	public void close() {
		// Only removes the handler; records already captured stay readable after close.
		logger.removeHandler(this);
	}
}
