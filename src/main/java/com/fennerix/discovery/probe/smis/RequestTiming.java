/*
 * Holds the wall-clock start, set at construction, and the stop, set by markFinished or setError,
 * of one named request for CIMClient's timing report.
 */
package com.fennerix.discovery.probe.smis;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RequestTiming {
	private long start = 0;
	private long stop = 0;
	private String request;
	private String error = null;
	/**
	 * True when the request failed, and also when it was never marked finished.
	 */
	public boolean notSuccess() {
		return !(error == null && stop > 0);
	}
	public long getElapsed() {
		return stop - start;
	}
	public RequestTiming(String request) {
		this.start = System.currentTimeMillis();
		this.request = request;
	}
	public void markFinished() {
		this.stop = System.currentTimeMillis();
	}
	@Override
	public String toString() {
		// A finished request shows its elapsed milliseconds; an unfinished one shows its start
		// time in 12-hour clock form.
		String s = request + ":";
		if (stop > 0) {
			s += " " + (stop - start) + "ms";
		} else {
			s += " Start: " + new SimpleDateFormat("hh:mm:ss").format(new Date(start));
		}
		if (error != null) {
			s += " (Error: " + error + ")";
		}		
		return s;
	}
	public void setError(String error) {
		markFinished();
		this.error = error;
	}
	
}
