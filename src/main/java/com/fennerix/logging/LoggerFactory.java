/*
 * Builds a new Logger named after the class's full name, and is the way code outside this package
 * gets one.
 */
package com.fennerix.logging;

public class LoggerFactory {
	public static Logger getLogger(Class<?> c) {
		return new Logger(c.getName());
	}
}
