/*
 * Stand-in for the security framework's authentication provider (com.adventnet.iam.security),
 * an outside framework that no registry serves. The SecurityFilter asks the provider class named
 * by its "authentication-provider" init-param; a product subclass overrides both methods.
 */
package com.adventnet.iam.security;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZSecAuthenticationProviderImpl {

	public ZSecAuthenticationProviderImpl() {
	}

	/** Whether the request comes from a signed-in user; the base knows no sign-in and says false. */
	public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		return false;
	}

	/** The sign-in cookie's value; the base knows no sign-in cookie and gives null. */
	public String GET_IAM_COOKIE(HttpServletRequest request) {
		return null;
	}
}
