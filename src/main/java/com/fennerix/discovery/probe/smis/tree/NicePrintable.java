package com.fennerix.discovery.probe.smis.tree;

/*
 * Print nice human readable information.
 * 
 */
public interface NicePrintable {

	
	/**
	 * Implementations put prefix before each output line, and nested elements are printed with a
	 * longer prefix.
	 */
	public String toString(String prefix);
}
