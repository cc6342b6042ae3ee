/*
 * Stand-in for the security framework's action rule (com.adventnet.iam.security), an outside
 * framework that no registry serves. What the SecurityFilter enforces for a matched URL: the
 * attributes of the rule's <url> element (path, methods, authentication, roles and any custom
 * one such as "dynamic-roles"), its JSON parameters, upload file rules and throttles.
 */
package com.adventnet.iam.security;

import java.util.List;
import java.util.Map;

public class ActionRule {

	private final Map<String, String> attributes;
	private final List<String> jsonParams;
	private final List<UploadFileRule> fileRules;
	private final List<ThrottlesRule> throttles;

	ActionRule(Map<String, String> attributes, List<String> jsonParams, List<UploadFileRule> fileRules, List<ThrottlesRule> throttles) {
		this.attributes = attributes;
		this.jsonParams = jsonParams;
		this.fileRules = fileRules;
		this.throttles = throttles;
	}

	/** Any attribute of the rule's <url> element, or null. */
	public String getCustomAttribute(String name) {
		return attributes.get(name);
	}

	/** The roles of the "roles" attribute (comma-separated), or null when the rule names none. */
	public String[] getRoles() {
		String roles = attributes.get("roles");
		if (roles == null || roles.trim().isEmpty()) {
			return null;
		}
		return roles.trim().split("\\s*,\\s*");
	}

	/** Authentication is required unless the rule says authentication="false". */
	boolean isAuthenticationRequired() {
		return !"false".equalsIgnoreCase(attributes.get("authentication"));
	}

	List<String> getJSONParams() {
		return jsonParams;
	}

	/** The rule's static upload rule for a form field, or null. */
	UploadFileRule getFileRule(String fieldName) {
		for (UploadFileRule rule : fileRules) {
			if (rule.isForField(fieldName)) {
				return rule;
			}
		}
		return null;
	}

	List<ThrottlesRule> getThrottles() {
		return throttles;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + attributes + " jsonParams=" + jsonParams + " fileRules=" + fileRules + " throttles=" + throttles;
	}
}
