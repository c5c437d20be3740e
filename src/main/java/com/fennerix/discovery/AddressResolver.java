/*
 * Resolves a host name or literal address with InetAddress.getByName, throwing
 * UnknownHostException when that fails.
 */
package com.fennerix.discovery;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class AddressResolver {
	public InetAddress getHostAddress(String host) throws UnknownHostException {
		return InetAddress.getByName(host);
	}
}
