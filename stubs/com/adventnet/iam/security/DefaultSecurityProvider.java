/*
 * Stand-in for the security framework's default security provider (com.adventnet.iam.security),
 * an outside framework that no registry serves. The SecurityFilter calls these hooks on the
 * provider class named by its "security-provider" init-param; a product subclass overrides them.
 */
package com.adventnet.iam.security;

import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class DefaultSecurityProvider {

	public DefaultSecurityProvider() {
	}

	/** Trusts an origin (for the feature type) only when its host is the request's server name. */
	public boolean isTrusted(HttpServletRequest request, String origin, int type) {
		try {
			String host = origin == null ? null : new URI(origin).getHost();
			return host != null && host.equalsIgnoreCase(request.getServerName());
		}
		catch (Exception e) {
			return false;
		}
	}

	/** Last chance to change the upload rule for one file; returns the rule given. */
	public UploadFileRule getUpdatedFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem fileItem, UploadFileRule uploadRule) {
		return uploadRule;
	}

	/** An upload rule decided at run time, or null for the URL rule's own. */
	public UploadFileRule getDynamicFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem fileItem) {
		return null;
	}

	/** Allows a rule without roles, else a user in one of its roles; otherwise throws "UNAUTHORISED". */
	public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) {
		String[] roles = rule.getRoles();
		if (roles == null) {
			return;
		}
		for (String role : roles) {
			if (request.isUserInRole(role)) {
				return;
			}
		}
		throw new IAMSecurityException("UNAUTHORISED");
	}

	/** The value of "url.dynamic_key" in a throttles key; null here. */
	public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule rule, ThrottlesRule throttles, String throttlesName) {
		return null;
	}

	/** Throttles added at run time to the URL rule's own; null here. */
	public List<ThrottlesRule> getDynamicThrottlesRuleList(HttpServletRequest request, ActionRule rule) {
		return null;
	}

	/** True turns all throttles off. */
	public boolean isDOSControlDisabled(HttpServletRequest request, ActionRule rule) {
		return false;
	}
}
