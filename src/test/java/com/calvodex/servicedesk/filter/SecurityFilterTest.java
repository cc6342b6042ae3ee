/*
 * Sends real HTTP requests through the security filter. It checks session sign-in and authtoken
 * keys with their validity, role rules on API paths, upload extension and throttle limits, and
 * CORS. Keys are added straight through TechnicianKeyUtil for a login id. Each check then uses a
 * fresh client, so no session cookie answers in place of the key. The throttle limit is global
 * configuration and is restored in a finally block.
 */
package com.calvodex.servicedesk.filter;

import static com.calvodex.servicedesk.testutil.WebAppServer.newClient;
import static com.calvodex.servicedesk.testutil.WebAppServer.request;
import static com.calvodex.servicedesk.testutil.WebAppServer.send;
import static com.calvodex.servicedesk.testutil.WebAppServer.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.servicedesk.testutil.WebAppServer;

import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Requests through the security filter, SdpSecurityProvider and SdpAuthenticationProviderImpl. */
class SecurityFilterTest {

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * The validity is passed as a string. -1 is used for a key that stays valid, and a past
	 * epoch-millisecond time for an expired one.
	 */
	private static void addKey(long loginId, String key, long validity) throws Exception {
		TechnicianKeyUtil.getInstance().addTechnicianKeyInfo(key, String.valueOf(validity), loginId);
	}

	private static HttpResponse<String> get(HttpClient client, String path, String authToken) throws Exception {
		HttpRequest.Builder request = request(path);
		// A null token sends no authtoken header, which is how the missing-token case is made.
		if (authToken != null) {
			request.header("authtoken", authToken);
		}
		return send(client, request);
	}

	private static String failureMessage(HttpResponse<String> response) {
		// Failures carry their reason in response_status.message of the JSON body.
		return new JSONObject(response.body()).getJSONObject("response_status").getString("message");
	}

	@Test
	void signInAndTechnicianKeyAuthenticate() throws Exception {
		HttpClient client = newClient();
		// A wrong password answers 401 and leaves the client unauthenticated, so the API call
		// without a token is still refused. A correct sign-in redirects with 302, and the session
		// cookie then authorises the API call.
		assertEquals(401, signIn(client, "administrator", "wrong").statusCode());
		assertEquals(401, get(client, "/api/v3/requests", null).statusCode());
		assertEquals(302, signIn(client, "administrator", "admin").statusCode());
		assertEquals(200, get(client, "/api/v3/entity_categories", null).statusCode());

		// A separate client with no session cookie, so only the authtoken decides from here on.
		HttpClient api = newClient();
		HttpResponse<String> missing = get(api, "/api/v3/requests", null);
		assertEquals(401, missing.statusCode());
		assertEquals("The authtoken is missing", failureMessage(missing));
		assertEquals("The authtoken is not valid", failureMessage(get(api, "/api/v3/requests", "no-such-key")));
		// Other API paths, including a history script and a request image, are also refused
		// without a token.
		assertEquals(401, get(api, "/api/v3/admin/history/x.js", null).statusCode());
		assertEquals(401, get(api, "/api/v3/requests/12/_images/ab12cd.png", null).statusCode());
		addKey(2L, "valid-key", -1L);
		assertEquals(200, get(api, "/api/v3/entity_categories", "valid-key").statusCode());
		// Expiry set one second in the past makes the key fail with "has expired" rather than "not
		// valid".
		addKey(2L, "old-key", System.currentTimeMillis() - 1000);
		assertEquals("The authtoken has expired", failureMessage(get(api, "/api/v3/requests", "old-key")));
	}

	@Test
	void rolesOfTheRuleDecide() throws Exception {
		addKey(1L, "admin-key", -1L);
		addKey(2L, "technician-key", -1L);
		// The admin history path needs the administrator's role. The technician's key is
		// authenticated but refused with 403 UNAUTHORISED.
		assertEquals(200, get(newClient(), "/api/v3/admin/history", "admin-key").statusCode());
		HttpResponse<String> refused = get(newClient(), "/api/v3/admin/history", "technician-key");
		assertEquals(403, refused.statusCode());
		assertEquals("UNAUTHORISED", failureMessage(refused));

		// dynamic roles: the technician holds the rule's role; a user without roles holds none
		assertEquals(200, get(newClient(), "/api/v3/entity_categories", "technician-key").statusCode());
		// A user created with no roles holds none, so even the requests list is forbidden.
		addKey(WebAppServer.createUser("roleless", true), "guest-key", -1L);
		assertEquals(403, get(newClient(), "/api/v3/requests", "guest-key").statusCode());
	}

	private static HttpResponse<String> upload(String fileName) throws Exception {
		// Always the same five-byte content under upload-key, so only the file name and the
		// throttle state vary.
		return WebAppServer.upload("upload-key", "requests/_upload", fileName, "hello".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void uploadsFollowTheAttachmentSettingsAndThrottle() throws Exception {
		addKey(2L, "upload-key", -1L);
		// The .exe extension is refused by the attachment settings with 400 before any throttling
		// counts.
		HttpResponse<String> refused = upload("run.exe");
		assertEquals(400, refused.statusCode());
		assertEquals("FILE_EXTENSION_NOT_ALLOWED", failureMessage(refused));
		// With a limit of 1, the first allowed upload passes and the second is refused with 429.
		WebAppServer.setGlobalConfig("FileAttachment", "Upload_Throttle_Limit", "1");
		try {
			// past the filter the API keeps the upload
			assertEquals(200, upload("notes.txt").statusCode());
			HttpResponse<String> throttled = upload("notes.txt");
			assertEquals(429, throttled.statusCode());
			assertEquals("URL_ROLLING_THROTTLES_LIMIT_EXCEEDED", failureMessage(throttled));
		} finally {
			// Restored to 15 even on failure, because the limit is global and other tests upload
			// too.
			WebAppServer.setGlobalConfig("FileAttachment", "Upload_Throttle_Limit", "15");
		}
	}

	@Test
	void onlyTheServersOwnOriginIsTrustedForCors() throws Exception {
		addKey(2L, "cors-key", -1L);
		HttpResponse<String> response = send(newClient(), request("/api/v3/entity_categories").header("authtoken", "cors-key")
				.header("Origin", "https://elsewhere.example"));
		// A foreign Origin gets no Access-Control-Allow-Origin header, yet the request itself
		// still succeeds.
		assertEquals(null, response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals(200, response.statusCode());
		// The value start returns is sent as the Origin, and it is echoed back in the allow
		// header.
		String own = WebAppServer.start();
		response = send(newClient(), request("/api/v3/entity_categories").header("authtoken", "cors-key").header("Origin", own));
		assertEquals(own, response.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
	}
}
