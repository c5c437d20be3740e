/*
 * Each constructor fixes the status: the exception one sets EXCEPTION and takes the exception's
 * message, which may be null, and the model one sets OK. The exception and the model stay null
 * unless their own constructor was used, which is why Discovery.print checks getModel for null
 * before listing elements.
 */
package com.fennerix.discovery;

import com.fennerix.model.ModelInstanceImpl;

/**
 * What a probe gave: a status with its message, the exception that ended it, or the model it
 * built.
 */
public class ProbeResult {
	public enum Status {
		OK, FAILED, ABORTED, NO_CREDENTIALS, NO_VALID_CREDENTIALS, NO_RESPONSE, CONNECTION_REFUSED, EXCEPTION
	}

	private Status status;
	private String message;
	private Exception exception;
	private ModelInstanceImpl model;

	public ProbeResult(Status status) {
		this(status, null);
	}

	public ProbeResult(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public ProbeResult(Exception exception) {
		this(Status.EXCEPTION, exception.getMessage());
		this.exception = exception;
	}

	public ProbeResult(ModelInstanceImpl model) {
		this(Status.OK);
		this.model = model;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}

	public Exception getException() {
		return exception;
	}

	public ModelInstanceImpl getModel() {
		return model;
	}
}
