/*
 * Stand-in for the security framework's exception (com.adventnet.iam.security), which no
 * registry serves. Unchecked, carrying the framework's error code as its message.
 */
package com.adventnet.iam.security;

public class IAMSecurityException extends RuntimeException {

	private final String errorCode;

	public IAMSecurityException(String errorCode) {
		super(errorCode);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
