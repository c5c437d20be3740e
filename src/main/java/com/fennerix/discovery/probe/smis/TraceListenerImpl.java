/*
 * Implements the WBEM library's TraceListener by writing each trace message, with a timestamp and
 * its caller, into an in-memory buffer. A second buffer is handed out for XML tracing and filled
 * by whoever writes to it. Both getters decode their buffer as UTF-8.
 */
package com.fennerix.discovery.probe.smis;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.logging.Level;

import org.metricshub.wbem.sblim.cimclient.TraceListener;

public class TraceListenerImpl implements TraceListener {
	private PrintStream ps;
	private ByteArrayOutputStream baos;
	private ByteArrayOutputStream xmlTracingBaos = new ByteArrayOutputStream();

	public TraceListenerImpl() {
		baos = new ByteArrayOutputStream();
		ps = new PrintStream(baos);
	}
	
	/**
	 * Errors while closing are ignored. ps and baos are null afterwards, so trace and
	 * getTraceString must not be called after cleanup.
	 */
	public void cleanup() {
		try {
			if (ps != null) {
				ps.close();
			}
			
			if (baos != null) {
				baos.close();
			}
			
			if (xmlTracingBaos != null) {
				xmlTracingBaos.close();
			}
			
		} catch (Exception e) {
			// ignore
		}
		
		ps = null;
		baos = null;
	}
	
	public String getTraceString() {
		// The flush pushes buffered PrintStream output into baos before it is read.
		ps.flush();
		
		try {
			return baos.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
	
	public ByteArrayOutputStream getTraceXmlOutputStream() {
		return xmlTracingBaos;
	}
	
	public String getTraceXmlString() {
		try {
			return xmlTracingBaos.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * The level is ignored, so every message is recorded.
	 */
	public void trace(Level level, StackTraceElement caller, String message) {
		ps.println(new Date() + " - " + caller + " - " + message);
	}

	public void trace(Level level, StackTraceElement caller, String message, Throwable exception) {
		ps.println(new Date() + " - " + caller + " - " + message);
		if (exception != null) {
			exception.printStackTrace(ps);
		}
	}
}
