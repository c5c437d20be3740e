/*
 * Pairs one Result value with a message, as CredentialTester.testCredential returns it. Discovery
 * prints both, and a null message prints as the word null.
 */
package com.fennerix.discovery;

public class CredentialTestResult {
	public enum Result {
		OK, WRONG_TYPE, UNKNOWN_HOST, NO_ANSWER, CONNECTION_REFUSED, ACCESS_DENIED, WRONG_ANSWER, ERROR, FAILED
	}

	private Result result;
	private String message;

	public CredentialTestResult(Result result, String message) {
		this.result = result;
		this.message = message;
	}

	public Result getResult() {
		return result;
	}

	public String getMessage() {
		return message;
	}
}
