/*
 * Names the optional validations a RequestPolicy can include; never instantiated.
 */
package com.calvodex.sdpod.v3api.api.validator;

/** The checks a request may ask for beyond the basic ones. */
public class APIRequestValidator {

	public enum ValidationType {
		INPUT_VALIDATION, ROLE_CHECK
	}

	private APIRequestValidator() {
	}
}
