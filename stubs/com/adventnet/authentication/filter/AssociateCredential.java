/*
 * Stand-in for the authentication framework's credential filter
 * (com.adventnet.authentication.filter), an outside framework that no registry serves. Puts the
 * signed-in user of the session (session attribute "USER_ID", a Long) on the request's thread for
 * the length of the request; getUserId() reads it, setUserId() associates a user authenticated
 * otherwise.
 */
package com.adventnet.authentication.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class AssociateCredential implements Filter {

	private static final String[] STATIC_SUFFIXES = { ".css", ".js", ".png", ".gif", ".jpg", ".ico" };
	private static final String SIGN_IN_PAGE = "/Login.do";
	private static final ThreadLocal<Long> USER_ID = new ThreadLocal<>();

	public AssociateCredential() {
	}

	/** The signed-in user of the current request, or null. */
	public static Long getUserId() {
		return USER_ID.get();
	}

	/** Associates a user authenticated otherwise (e.g. by an API key) with the current request. */
	public static void setUserId(Long userId) {
		USER_ID.set(userId);
	}

	@Override
	public void init(FilterConfig config) {
	}

	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest hreq = (HttpServletRequest) req;
		if (ignoreCredentialForRequest(hreq, hreq.getRequestURI())) {
			chain.doFilter(req, res);
			return;
		}
		HttpSession session = hreq.getSession(false);
		USER_ID.set(session == null ? null : (Long) session.getAttribute("USER_ID"));
		try {
			chain.doFilter(req, res);
		}
		finally {
			USER_ID.remove();
		}
	}

	/** True for static resources and the sign-in page, which need no credential. */
	protected boolean ignoreCredentialForRequest(HttpServletRequest hreq, String reqURI) {
		String context = hreq.getContextPath();
		String path = reqURI.startsWith(context) ? reqURI.substring(context.length()) : reqURI;
		if (SIGN_IN_PAGE.equals(path)) {
			return true;
		}
		for (String suffix : STATIC_SUFFIXES) {
			if (path.endsWith(suffix)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public void destroy() {
	}
}
