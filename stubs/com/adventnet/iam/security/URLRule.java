/*
 * Stand-in for the security framework's URL rule (com.adventnet.iam.security), an outside
 * framework that no registry serves. An ActionRule with the URL it is for: the "path" attribute,
 * a regular expression that must match the whole request path, and the "methods" attribute,
 * comma-separated HTTP methods (absent: any method).
 */
package com.adventnet.iam.security;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

public class URLRule extends ActionRule {

	private final Pattern path;

	URLRule(Map<String, String> attributes, List<String> jsonParams, List<UploadFileRule> fileRules, List<ThrottlesRule> throttles) {
		super(attributes, jsonParams, fileRules, throttles);
		this.path = Pattern.compile(attributes.get("path"));
	}

	boolean matchesPath(String uri) {
		return path.matcher(uri).matches();
	}

	boolean matchesMethod(String method) {
		String methods = getCustomAttribute("methods");
		if (methods == null) {
			return true;
		}
		for (String m : methods.split(",")) {
			if (m.trim().equalsIgnoreCase(method)) {
				return true;
			}
		}
		return false;
	}
}
