package com.fennerix.discovery;

/**
 * The host that a probe discovers.
 */
public class Target {
	private String address;

	public Target(String address) {
		this.address = address;
	}

	public String getAddress() {
		return address;
	}
}
