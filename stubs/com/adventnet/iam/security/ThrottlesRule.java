/*
 * Stand-in for the security framework's throttles rule (com.adventnet.iam.security), an outside
 * framework that no registry serves. A named group of throttles counted per key; the key is a
 * "+"-joined list of parts: "url.path" (the request path), "url.dynamic_key" (the security
 * provider's getDynamicThrottlesKey); any other part is taken literally.
 */
package com.adventnet.iam.security;

import java.util.ArrayList;
import java.util.List;

public class ThrottlesRule {

	/** How requests are counted; only the rolling window exists here. */
	public enum Windows {
		ROLLING
	}

	/** Where requests are counted; here, in this application server's memory. */
	public enum Scopes {
		APPSERVER
	}

	private final Windows window;
	private final Scopes scope;
	private final String key;
	private final String name;
	private final boolean fromRulesFile;
	private final List<ThrottleRule> throttles = new ArrayList<>();

	/** fromRulesFile: true for throttles read from the rules file, false for those a provider adds. */
	public ThrottlesRule(Windows window, Scopes scope, String key, String name, boolean fromRulesFile) {
		this.window = window;
		this.scope = scope;
		this.key = key;
		this.name = name;
		this.fromRulesFile = fromRulesFile;
	}

	public void addThrottle(ThrottleRule throttle) {
		throttles.add(throttle);
	}

	String getKey() {
		return key;
	}

	String getName() {
		return name;
	}

	List<ThrottleRule> getThrottles() {
		return throttles;
	}

	@Override
	public String toString() {
		return "ThrottlesRule[name=" + name + ", window=" + window + ", scope=" + scope + ", key=" + key + ", fromRulesFile=" + fromRulesFile + ", throttles=" + throttles + "]";
	}
}
