/*
 * Stand-in for the security framework's request wrapper (com.adventnet.iam.security), an outside
 * framework that no registry serves. The SecurityFilter wraps each request in one; it holds the
 * JSON parameters that the URL rule declares, already parsed.
 */
package com.adventnet.iam.security;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.json.JSONObject;

public class SecurityRequestWrapper extends HttpServletRequestWrapper {

	private final Map<String, JSONObject> jsonParams = new HashMap<>();

	SecurityRequestWrapper(HttpServletRequest request) {
		super(request);
	}

	/** The filter's wrapper under this request's wrappers, or a new wrapper when there is none. */
	public static SecurityRequestWrapper getInstance(HttpServletRequest request) {
		ServletRequest r = request;
		while (true) {
			if (r instanceof SecurityRequestWrapper) {
				return (SecurityRequestWrapper) r;
			}
			if (!(r instanceof ServletRequestWrapper)) {
				return new SecurityRequestWrapper(request);
			}
			r = ((ServletRequestWrapper) r).getRequest();
		}
	}

	/** A JSON parameter that the URL rule declares (<json-param>), or null when absent or not declared. */
	public JSONObject getJSONObjectParameter(String name) {
		return jsonParams.get(name);
	}

	void putJSONObjectParameter(String name, JSONObject value) {
		jsonParams.put(name, value);
	}

	/** The client's address: the first X-Forwarded-For entry, else the remote address. */
	public String getRemoteUserIPAddr() {
		String forwarded = getHeader("X-Forwarded-For");
		if (forwarded != null && !forwarded.trim().isEmpty()) {
			return forwarded.split(",")[0].trim();
		}
		return getRemoteAddr();
	}
}
