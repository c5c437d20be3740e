/*
 * Records the start time, stop time and instance count of each instance enumeration, keyed by
 * "namespace|class" in first-start order. dumpToLog writes the entries in that order and prints a
 * namespace header whenever the namespace differs from the previous entry's. Starting the same key
 * again replaces its entry but keeps its original position in the LinkedHashMap.
 */
package com.fennerix.discovery.probe.smis;

import com.fennerix.logging.Logger;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class SmisDebugger {
	private class InstanceTiming {
		private String namespace;
		private String className;
		private Long start;
		private Long stop;
		private Integer count;
		
		public InstanceTiming(String namespace, String className, Long start) {
			super();
			this.namespace = namespace;
			this.className = className;
			this.start = start;
		}

		@Override
		public String toString() {
			// Example: start 1000, stop 1250 and count 42 print as "Foo [1000, 250ms, 42]".
			if (stop == null || start == null) {
				return className + " [" + start + ", incomplete, " + count + "]";
			} else {
				return className + " [" + start + ", " + (stop - start) + "ms, " + count + "]";
			}
		}
		
	}
	
	private Map<String, InstanceTiming> cimInstancesMap = new LinkedHashMap<String, InstanceTiming>();
	
	public void markInstanceEnumerationStart(String namespace, String className) { 
		cimInstancesMap.put(namespace + "|" + className, new InstanceTiming(namespace, className, System.currentTimeMillis()));		
	}
	
	/**
	 * Does nothing if no start was marked for this namespace and class.
	 */
	public void markInstanceEnumerationDone(String namespace, String className, Integer count) {
		InstanceTiming it = cimInstancesMap.get(namespace + "|" + className);
		if (it != null) {
			it.stop = System.currentTimeMillis();
			it.count = count;
		}
	}

	public void dumpToLog(Logger log) {
		String lastns = null;
		log.debug("SmisDebugger - Instance Enumeration:");
		for (InstanceTiming it : cimInstancesMap.values()) {
			if (!Objects.equals(lastns, it.namespace)) {
				lastns = it.namespace;
				log.debug("Namespace change: " + lastns);
			}
			log.debug(it.toString());
		}
	}

	/**
	 * Stores the count but leaves stop unset, so the entry prints as incomplete.
	 */
	public void markInstanceEnumerationException(String namespace, String className, Integer count) {
		InstanceTiming it = cimInstancesMap.get(namespace + "|" + className);
		if (it != null) {
			it.count = count;
		}		
	}
	
}
