/*
 * A checked exception that carries a string error code beside its message, read back with
 * getErrorCode.
 */
package com.adventnet.servicedesk;

/** A failure of the program, with its error code. */
public class ServiceDeskException extends Exception {

	private final String errorCode;

	public ServiceDeskException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
