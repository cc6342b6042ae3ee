/*
 * Checks which GET requests SDPAssociateCredential lets through without credentials, using Mockito
 * requests whose context path, URI, method and key parameter get sets. Keyed attachment downloads
 * and inline images are skipped; a request without key, another API path, or a non-empty context
 * path is not.
 */
package com.calvodex.servicedesk.authentication.filter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.Test;

class SDPAssociateCredentialTest {

	private final SDPAssociateCredential filter = new SDPAssociateCredential();

	private static HttpServletRequest get(String contextPath, String uri, boolean withKey) {
		HttpServletRequest request = mock(HttpServletRequest.class);
		when(request.getContextPath()).thenReturn(contextPath);
		when(request.getRequestURI()).thenReturn(contextPath + uri);
		when(request.getMethod()).thenReturn("GET");
		// withKey adds one key parameter with a single value; otherwise the map is empty.
		when(request.getParameterMap()).thenReturn(withKey ? Map.of("key", new String[] {"k1"}) : Map.of());
		return request;
	}

	@Test
	void keyedImageAndAttachmentGetsSkipCredentials() {
		String download = "/api/v3/requests/4/attachments/7/download";
		String image = "/api/v3/requests/4/_images/abc123.png";
		assertTrue(filter.ignoreCredentialForRequest(get("", download, true), download));
		assertTrue(filter.ignoreCredentialForRequest(get("", image, true), image));
		assertFalse(filter.ignoreCredentialForRequest(get("", download, false), download));
		assertFalse(filter.ignoreCredentialForRequest(get("", "/api/v3/requests/4", true), "/api/v3/requests/4"));
		// Under context path /sd the same keyed download is not skipped, though the path passed
		// includes /sd.
		assertFalse(filter.ignoreCredentialForRequest(get("/sd", download, true), "/sd" + download));
	}
}
