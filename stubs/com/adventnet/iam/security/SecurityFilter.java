/*
 * Stand-in for the security framework's servlet filter (com.adventnet.iam.security), an outside
 * framework that no registry serves.
 *
 * Init-params: "security-provider" (a DefaultSecurityProvider class), "authentication-provider"
 * (a ZSecAuthenticationProviderImpl class) and "rules-file" (the URL rules, see
 * SecurityFilterProperties, as a path relative to the system property server.dir).
 *
 * For each request: the URL rule for its path and method, authentication when the rule asks for
 * it, the security provider's authorize, the upload file rules, the throttles (counted in this
 * server's memory) and the rule's JSON parameters. A request with an Origin header gets the CORS
 * allow headers when the security provider trusts that origin for CORS. A failed check sets the request attribute
 * named after IAMSecurityException to the exception and sends the error status (401, 403, 429,
 * otherwise 400), so the container's error page answers.
 */
package com.adventnet.iam.security;

import java.io.File;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.MultipartConfigElement;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONException;
import org.json.JSONObject;

public class SecurityFilter implements Filter {

	private static final Logger LOGGER = Logger.getLogger(SecurityFilter.class.getName());

	/** Jetty parses multipart bodies only for a request that carries this attribute. */
	private static final String JETTY_MULTIPART_CONFIG = "org.eclipse.jetty.multipartConfig";

	private SecurityFilterProperties properties;
	private DefaultSecurityProvider securityProvider;
	private ZSecAuthenticationProviderImpl authenticationProvider;
	private final Map<String, Window> windows = new ConcurrentHashMap<>();

	@Override
	public void init(FilterConfig config) throws ServletException {
		String rulesFile = config.getInitParameter("rules-file");
		String serverDir = System.getProperty("server.dir");
		if (rulesFile == null || serverDir == null) {
			throw new ServletException("SecurityFilter needs the init-param rules-file and the system property server.dir");
		}
		try {
			securityProvider = (DefaultSecurityProvider) newInstance(config.getInitParameter("security-provider"), DefaultSecurityProvider.class);
			authenticationProvider = (ZSecAuthenticationProviderImpl) newInstance(config.getInitParameter("authentication-provider"), ZSecAuthenticationProviderImpl.class);
			properties = new SecurityFilterProperties(new File(serverDir, rulesFile));
		}
		catch (Exception e) {
			throw new ServletException("SecurityFilter cannot start", e);
		}
		config.getServletContext().setAttribute(SecurityFilterProperties.class.getName(), properties);
	}

	/** The configuration the filter of this web application loaded. */
	public static SecurityFilterProperties getInitParameters(HttpServletRequest request) {
		return (SecurityFilterProperties) request.getServletContext().getAttribute(SecurityFilterProperties.class.getName());
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		SecurityRequestWrapper request = new SecurityRequestWrapper((HttpServletRequest) req);
		HttpServletResponse response = (HttpServletResponse) res;
		try {
			if (!check(request, response)) {
				return;
			}
		}
		catch (IAMSecurityException e) {
			sendError(request, response, e);
			return;
		}
		chain.doFilter(request, response);
	}

	/** False when the authentication provider refused and answered the request itself. */
	private boolean check(SecurityRequestWrapper request, HttpServletResponse response) throws IOException, ServletException {
		boolean multipart = request.getContentType() != null && request.getContentType().toLowerCase(Locale.ROOT).startsWith("multipart/form-data");
		if (multipart && request.getAttribute(JETTY_MULTIPART_CONFIG) == null) {
			request.setAttribute(JETTY_MULTIPART_CONFIG, new MultipartConfigElement(System.getProperty("java.io.tmpdir")));
		}
		String path = SecurityUtil.getRequestPath(request);
		URLRule rule = properties.getURLRule(path, request.getMethod());
		if (rule == null) {
			throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED");
		}
		request.setAttribute("urlrule", rule);
		if (rule.isAuthenticationRequired() && !authenticationProvider.isAuthenticated(request, response)) {
			if (response.isCommitted() || response.getStatus() >= 400) {
				return false;
			}
			throw new IAMSecurityException("UNAUTHENTICATED");
		}
		securityProvider.authorize(request, response, rule);
		String origin = request.getHeader("Origin");
		if (origin != null && securityProvider.isTrusted(request, origin, ZSecConstants.TRUSTED_FEATURES.CORS.value)) {
			response.setHeader("Access-Control-Allow-Origin", origin);
			response.setHeader("Access-Control-Allow-Credentials", "true");
		}
		if (multipart) {
			checkFiles(request, rule);
		}
		if (!securityProvider.isDOSControlDisabled(request, rule)) {
			checkThrottles(request, rule, path);
		}
		for (String name : rule.getJSONParams()) {
			String value = request.getParameter(name);
			if (value != null) {
				try {
					request.putJSONObjectParameter(name, new JSONObject(value));
				}
				catch (JSONException e) {
					throw new IAMSecurityException("JSON_PARSE_ERROR");
				}
			}
		}
		return true;
	}

	private void checkFiles(SecurityRequestWrapper request, ActionRule rule) throws IOException, ServletException {
		for (Part part : request.getParts()) {
			String fileName = part.getSubmittedFileName();
			if (fileName == null || fileName.isEmpty()) {
				continue;
			}
			UploadedFileItem item = new UploadedFileItem(fileName, part.getName(), part.getSize());
			UploadFileRule fileRule = securityProvider.getDynamicFileRule(request, rule, item);
			if (fileRule == null) {
				fileRule = rule.getFileRule(item.getFieldName());
			}
			if (fileRule != null) {
				fileRule = securityProvider.getUpdatedFileRule(request, rule, item, fileRule);
			}
			if (fileRule == null) {
				throw new IAMSecurityException("FILE_NOT_ALLOWED");
			}
			fileRule.check(item);
		}
	}

	private void checkThrottles(SecurityRequestWrapper request, ActionRule rule, String path) {
		List<ThrottlesRule> all = new ArrayList<>(rule.getThrottles());
		List<ThrottlesRule> dynamic = securityProvider.getDynamicThrottlesRuleList(request, rule);
		if (dynamic != null) {
			all.addAll(dynamic);
		}
		long now = System.currentTimeMillis();
		for (ThrottlesRule throttles : all) {
			StringBuilder key = new StringBuilder(throttles.getName());
			for (String part : throttles.getKey().split("\\+")) {
				key.append('|');
				if ("url.path".equals(part)) {
					key.append(path);
				}
				else if ("url.dynamic_key".equals(part)) {
					key.append(securityProvider.getDynamicThrottlesKey(request, rule, throttles, throttles.getName()));
				}
				else {
					key.append(part);
				}
			}
			List<ThrottleRule> list = throttles.getThrottles();
			for (int i = 0; i < list.size(); i++) {
				Window window = windows.computeIfAbsent(i + "|" + key, k -> new Window());
				if (!window.allow((RollingWindowThrottleRule) list.get(i), now)) {
					throw new IAMSecurityException("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED");
				}
			}
		}
	}

	private static void sendError(HttpServletRequest request, HttpServletResponse response, IAMSecurityException e) throws IOException {
		LOGGER.log(Level.INFO, "SecurityFilter refused {0}: {1}", new Object[] { request.getRequestURI(), e.getErrorCode() });
		if (response.isCommitted()) {
			return;
		}
		int status;
		switch (e.getErrorCode()) {
			case "UNAUTHENTICATED": status = HttpServletResponse.SC_UNAUTHORIZED; break;
			case "UNAUTHORISED": status = HttpServletResponse.SC_FORBIDDEN; break;
			case "URL_ROLLING_THROTTLES_LIMIT_EXCEEDED": status = 429; break;
			default: status = HttpServletResponse.SC_BAD_REQUEST;
		}
		request.setAttribute(IAMSecurityException.class.getName(), e);
		response.sendError(status);
	}

	private static Object newInstance(String className, Class<?> base) throws ReflectiveOperationException {
		Class<?> c = className == null ? base : Class.forName(className.trim());
		return c.getDeclaredConstructor().newInstance();
	}

	@Override
	public void destroy() {
	}

	/** The requests of one throttle key in its rolling window, and until when the key is blocked. */
	private static class Window {
		private final ArrayDeque<Long> hits = new ArrayDeque<>();
		private long blockedUntil;

		synchronized boolean allow(RollingWindowThrottleRule throttle, long now) {
			if (now < blockedUntil) {
				return false;
			}
			while (!hits.isEmpty() && hits.peekFirst() <= now - throttle.getWindowMillis()) {
				hits.pollFirst();
			}
			if (hits.size() >= throttle.getMaxRequests()) {
				hits.clear();
				blockedUntil = now + throttle.getBlockMillis();
				return false;
			}
			hits.addLast(now);
			return true;
		}
	}
}
