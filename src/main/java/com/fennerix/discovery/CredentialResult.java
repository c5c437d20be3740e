/*
 * Holds a status and an optional message for one credential a probe tried. toString prints the
 * status and adds the message in parentheses only when it is not null, as in FAILED (timeout);
 * Discovery prints that text through its listener.
 */
package com.fennerix.discovery;

/**
 * What one credential gave when a probe tried it.
 */
public class CredentialResult {
	public enum Status {
		OK, FAILED
	}

	private Status status;
	private String message;

	public CredentialResult(Status status) {
		this(status, null);
	}

	public CredentialResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	@Override
	public String toString() {
		return status + (message != null ? " (" + message + ")" : "");
	}
}
