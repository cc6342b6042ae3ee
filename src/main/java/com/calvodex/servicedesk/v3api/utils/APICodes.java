/*
 * Declares further V3 API status codes as enum constants, each carrying its number.
 */
package com.calvodex.servicedesk.v3api.utils;

/** Status codes of the V3 API beyond the common ones (4001 invalid value, 4002 unauthorised, 4007 not found, 4012 missing, ...). */
public class APICodes {

	private APICodes() {
	}

	/**
	 * The numbers run from 4020 to 4024, after the common codes, and getCode returns them.
	 */
	public enum CodeEnum {
		OPTIONS_UNAVAILABLE(4020),
		UDF_TYPE_LIMIT_EXCEEDED(4021),
		UDF_OPTIONS_LIMIT_EXCEEDED(4022),
		OPTIONS_ADDITIONAL_ATTRIBUTE_VALUE_NOT_PROVIDED(4023),
		OPTIONS_ADDITIONAL_ATTRIBUTE_TYPE_MISMATCH(4024);

		private final int code;

		CodeEnum(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}
}
