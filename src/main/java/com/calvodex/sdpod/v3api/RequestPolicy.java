/*
 * Carries per-request flags, all false by default and set directly by callers, plus the set of
 * optional validations the request asks for.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.sdpod.v3api.api.validator.APIRequestValidator.ValidationType;

import java.util.EnumSet;
import java.util.Set;

/** How a request is served: which checks it skips or asks for, and where it comes from. */
public class RequestPolicy {

	public boolean skipAuthorization;
	public boolean skipBasicValidation;
	public boolean fromClient;
	public boolean trackInputKeys;
	public boolean isImport;
	public boolean isRetrospectiveImport;
	/**
	 * Starts empty, so a validation counts as included only after includeValidation adds it.
	 */
	private final Set<ValidationType> validations = EnumSet.noneOf(ValidationType.class);

	public void includeValidation(ValidationType type) {
		validations.add(type);
	}

	public boolean isValidationIncluded(ValidationType type) {
		return validations.contains(type);
	}
}
