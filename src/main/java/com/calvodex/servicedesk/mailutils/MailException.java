/*
 * Carries a message, a cause and an int error code that callers read to tell failures apart.
 */
package com.calvodex.servicedesk.mailutils;

/** A mail could not be sent or received; the error code is one of MailErrorCodes. */
public class MailException extends Exception {

	private int errorCode;

	public MailException(String message, Exception cause, int errorCode) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	/**
	 * The error code stays 0 here until setErrorCode is called.
	 */
	public MailException(String message, Throwable cause) {
		super(message, cause);
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}
}
