/*
 * Checks how ErrorServlet routes error dispatches: 400 and 403 forward to the authorization error
 * page, 404 to the not-found page, and a direct request is turned into a 404 page. For an API URI
 * carrying an IAMSecurityException, it writes a JSON failure instead of forwarding. The helper
 * stubs both dispatchers on the mocked request; because Mockito returns the same stub for the same
 * argument, verify can fetch a dispatcher again through the request and check its forward.
 */
package com.calvodex.servicedesk.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.adventnet.iam.security.IAMSecurityException;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.servlet.DispatcherType;
import javax.servlet.RequestDispatcher;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class ErrorServletTest {

	private final ErrorServlet servlet = new ErrorServlet();

	/**
	 * The response status is stubbed on the response passed in, so the servlet reads the status
	 * being tested.
	 */
	private HttpServletRequest forwardedWithStatus(HttpServletResponse response, int status, DispatcherType type) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(response.getStatus()).thenReturn(status);
		when(request.getDispatcherType()).thenReturn(type);
		// Both pages get dispatchers, so each branch has one to forward to, whichever it takes.
		when(request.getRequestDispatcher("/jsp/AuthError.jsp")).thenReturn(mock(RequestDispatcher.class));
		when(request.getRequestDispatcher("/jsp/pagenotfound.jsp")).thenReturn(mock(RequestDispatcher.class));
		return request;
	}

	@Test
	void routesByStatus() throws Exception {
		for (int status : new int[] {400, 403}) {
			HttpServletResponse response = mock(HttpServletResponse.class);
			HttpServletRequest request = forwardedWithStatus(response, status, DispatcherType.ERROR);
			servlet.doGet(request, response);
			// Calling getRequestDispatcher here returns the dispatcher already stubbed, so the
			// forward can be verified on it.
			verify(request.getRequestDispatcher("/jsp/AuthError.jsp")).forward(request, response);
		}
		HttpServletResponse response = mock(HttpServletResponse.class);
		HttpServletRequest request = forwardedWithStatus(response, 404, DispatcherType.ERROR);
		// doPost routes the same way as doGet: a 404 goes to the not-found page.
		servlet.doPost(request, response);
		verify(request.getRequestDispatcher("/jsp/pagenotfound.jsp")).forward(request, response);
	}

	@Test
	void directRequestBecomesNotFound() throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		// A REQUEST dispatch means the servlet was called directly rather than as an error page,
		// here with status 200.
		HttpServletRequest request = forwardedWithStatus(response, 200, DispatcherType.REQUEST);
		servlet.doGet(request, response);
		// The servlet sets the status to 404 itself before forwarding.
		verify(response).setStatus(404);
		verify(request.getRequestDispatcher("/jsp/pagenotfound.jsp")).forward(request, response);
	}

	@Test
	void apiUriWithSecurityExceptionAnswersJson() throws Exception {
		HttpServletResponse response = mock(HttpServletResponse.class);
		HttpServletRequest request = forwardedWithStatus(response, 403, DispatcherType.ERROR);
		StringWriter body = new StringWriter();
		when(response.getWriter()).thenReturn(new PrintWriter(body, true));
		// The forwarded URI under /api/v3 is what makes the servlet answer in JSON.
		when(request.getAttribute("javax.servlet.forward.request_uri")).thenReturn("/api/v3/requests");
		// The exception is looked up under its class name as a request attribute; its code becomes
		// the message.
		when(request.getAttribute(IAMSecurityException.class.getName())).thenReturn(new IAMSecurityException("UNAUTHORISED"));
		servlet.doGet(request, response);
		JSONObject status = new JSONObject(body.toString()).getJSONObject("response_status");
		assertEquals("failed", status.getString("status"));
		assertEquals("UNAUTHORISED", status.getString("message"));
		// In the JSON case nothing is forwarded to the authorization error page.
		verify(request, never()).getRequestDispatcher("/jsp/AuthError.jsp");
	}
}
