package com.calvodex.sdpod.v3api;

/** A failed API call: its V3 error code and, where known, the message or the field at fault. */
public class SDPAPIException extends Exception {

	private final int errorCode;

	public SDPAPIException(int errorCode) {
		this(errorCode, null);
	}

	public SDPAPIException(int errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public SDPAPIException(String message, int errorCode) {
		this(errorCode, message);
	}

	public int getErrorCode() {
		return errorCode;
	}
}
