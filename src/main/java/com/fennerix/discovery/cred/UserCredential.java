/*
 * A Credential made of a user name and a password, with option values still set through
 * Credential.setOption. Discovery builds one per pair given on the command line.
 */
package com.fennerix.discovery.cred;

public class UserCredential extends Credential {
	private String username;
	private String password;

	public UserCredential(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Shows the user name only, never the password.
	 */
	@Override
	public String toString() {
		return "UserCredential[" + username + "]";
	}
}
