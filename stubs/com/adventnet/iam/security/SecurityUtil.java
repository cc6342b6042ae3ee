/*
 * Stand-in for the security framework's helpers (com.adventnet.iam.security), an outside
 * framework that no registry serves.
 */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

public class SecurityUtil {

	private SecurityUtil() {
	}

	/** The request URI without the context path. */
	public static String getRequestPath(HttpServletRequest request) {
		return request.getRequestURI().substring(request.getContextPath().length());
	}

	/** True when the whole value matches the regular expression. */
	public static boolean isValidPattern(String value, String regex) {
		return value != null && Pattern.matches(regex, value);
	}

	/** The value of the named cookie, or null. */
	public static String getCookie(HttpServletRequest request, String name) {
		Cookie[] cookies = request.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (cookie.getName().equals(name)) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}

	/**
	 * Validates a file that the program reads through the API as the rule says (extension, size,
	 * content type); throws IAMSecurityException with the failed check's code.
	 */
	public static void validateFileViaApi(UploadFileRule rule, File file, String fileName, SecurityFilterProperties context) throws IOException {
		rule.check(new UploadedFileItem(fileName, null, file.length()));
		rule.checkContentType(file, context);
	}
}
