/*
 * Runs a mailbox's OAuth sign-in end to end: the web app's OauthServlet sends the signed-in
 * administrator to a local OAuth provider, the provider's form is posted back, and OauthUtil
 * stores the resulting tokens. start points every stored credential at the provider's authorize
 * and token URLs, stores the server's web address and sets the redirect URI, then signs the
 * administrator's HttpClient in; its cookies carry the session and the OAuth state between the
 * servlet's two calls. Further tests cover refreshing on sending mail, a missing refresh token, a
 * vanished credential row and the migration's token exchange through a proxy.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import static com.calvodex.servicedesk.testutil.WebAppServer.request;
import static com.calvodex.servicedesk.testutil.WebAppServer.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mail.sender.MailSenderFactory;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.testutil.WebAppServer;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;

import java.net.Authenticator;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ews.EwsServerStandIn;
import standin.oauth.OauthServerStandIn;

/**
 * The OAuth sign-in of a mailbox through /servlet/OauthServlet, its token kept valid, and
 * the migration's token flow, with the OAuth stand-in as the provider.
 */
class OauthMailSignInTest {

	/**
	 * Shared provider on a free port; it knows the clients servicedesk and migration with their
	 * secrets and signs one mailbox in, which setUpn can change.
	 */
	private static OauthServerStandIn provider;
	private static HttpClient admin;

	@BeforeAll
	static void start() throws Exception {
		String base = WebAppServer.start();
		provider = OauthServerStandIn.start(0, Map.of("servicedesk", "servicedesk-secret", "migration", "a+b&c"), "servicedesk@example.com", 60);
		// Has no criteria, so every OauthCredential row points at the provider.
		UpdateQueryImpl query = new UpdateQueryImpl("OauthCredential");
		query.setUpdateColumn("AUTHURL", url("authorize"));
		query.setUpdateColumn("TOKENURL", url("token"));
		DataAccessUtil.getInstance().update(query);
		WebAppServer.setGlobalConfig("SERVER", "SD_WEB_URL", URI.create(base).getAuthority());
		// Runs after SD_WEB_URL is stored, so the redirect URI is set with the server's current
		// address.
		OauthUtil.setRedirectUri();
		// Keeps cookies so the session from signIn and the OAuth state stay with this client, and
		// follows redirects so the servlet's hop ends on the provider's form.
		admin = HttpClient.newBuilder().cookieHandler(new CookieManager()).followRedirects(HttpClient.Redirect.NORMAL).build();
		WebAppServer.signIn(admin, "administrator", "admin");
	}

	@AfterAll
	static void stop() {
		provider.stop();
	}

	private static String url(String endpoint) {
		return "http://127.0.0.1:" + provider.getPort() + "/microsoft/oauth2/v2.0/" + endpoint;
	}

	private static Object addCredential(String clientId, String secret) throws Exception {
		// The null second argument adds a new credential; the returned id is passed on as it is.
		return OauthUtil.getInstance().addOrUpdateOauthCredentials(new JSONObject().put("clientid", clientId).put("clientsecret", secret)
				.put("authurl", url("authorize")).put("tokenurl", url("token")).put("scope", "openid offline_access"), null);
	}

	/** The administrator signs the incoming EWS mailbox in with the credential: to the provider, and its form posted back. */
	private static JSONObject signInMailbox(Object credId) throws Exception {
		// Following redirects, the body is the provider's answer; the regex picks out each of its
		// named fields with its value.
		String form = send(admin, request("/servlet/OauthServlet?isIncoming=true&mailType=ews&credId=" + credId)).body();
		Matcher field = Pattern.compile("name=\"(\\w+)\" value=\"([^\"]*)\"").matcher(form);
		StringBuilder body = new StringBuilder();
		while (field.find()) {
			// Each value is URL-encoded and joined as name=value&, with the trailing & left on.
			body.append(field.group(1)).append('=').append(URLEncoder.encode(field.group(2), StandardCharsets.UTF_8)).append('&');
		}
		return post(body.toString());
	}

	private static JSONObject post(String form) throws Exception {
		// Posts in the same session as the first call, so the servlet can compare the state it
		// sent; only response_status is returned.
		return new JSONObject(send(admin, request("/servlet/OauthServlet").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form))).body()).getJSONObject("response_status");
	}

	private static OauthTokens storedTokens(Object credId) throws Exception {
		return OauthUtil.getInstance().getTokens(OauthUtil.getInstance().getOauthClientJson(credId));
	}

	@Test
	void signInStoresTheTokens() throws Exception {
		assertEquals("success", signInMailbox(1).getString("status"));
		OauthTokens tokens = storedTokens(1L);
		assertTrue(tokens.getAccessTokenExpiry() > System.currentTimeMillis());
		assertTrue(tokens.getRefreshToken().getValue().length() > 0);
	}

	@Test
	void aStateOtherThanTheOneSentIsRefused() throws Exception {
		// Starts a sign-in so the session holds a state, then posts a different one.
		send(admin, request("/servlet/OauthServlet?isIncoming=true&mailType=ews&credId=1"));
		JSONObject status = post("code=abc&state=forged");
		assertEquals("failure", status.getString("status"));
		assertEquals("Unexpected state value!", status.getString("detail"));
	}

	@Test
	void theProvidersErrorIsAnswered() throws Exception {
		// The provider doesn't know the client unregistered, so its error JSON comes back as the
		// detail text.
		JSONObject status = signInMailbox(addCredential("unregistered", "secret"));
		assertEquals("failure", status.getString("status"));
		assertEquals("unauthorized_client", new JSONObject(status.getString("detail")).getString("error"));
	}

	@Test
	void aTokenOfAnotherMailboxDeletesTheTokens() throws Exception {
		signInMailbox(1);
		// The provider now signs another mailbox in; finally restores the original so later tests
		// sign in as before.
		provider.setUpn("Someone@example.org");
		JSONObject status;
		try {
			status = signInMailbox(1);
		} finally {
			provider.setUpn("servicedesk@example.com");
		}
		// A token for an account other than the configured one gets error 418, a detail beginning
		// with that account and ;;, and the incoming EWS tokens are deleted.
		assertEquals(418, status.getInt("error_code"));
		assertTrue(status.getString("detail").startsWith("Someone@example.org;;"));
		assertFalse(OauthMailUtil.getInstance().tokensExist(true, "ews"));
	}

	@Test
	void anExpiredTokenIsRefreshedForTheOutgoingExchangeServer() throws Exception {
		// Local EWS server on a free port that records each message it receives.
		EwsServerStandIn exchange = EwsServerStandIn.start(0, null, false);
		UpdateQueryImpl server = new UpdateQueryImpl("OutgoingEWSServer");
		server.setUpdateColumn("EWSURL", "http://127.0.0.1:" + exchange.getPort() + "/EWS/Exchange.asmx");
		// Changed for this test only; finally sets AUTHTYPEID back to 1 and stops the server.
		server.setUpdateColumn("AUTHTYPEID", 2L);
		DataAccessUtil.getInstance().update(server);
		try {
			signInMailbox(1);
			String expired = storedTokens(1L).getAccessToken().getValue();
			UpdateQueryImpl expire = new UpdateQueryImpl("OauthToken");
			// An expiry one millisecond in the past, on every OauthToken row, makes the next send
			// refresh the token.
			expire.setUpdateColumn("ACCESSTOKENEXPIRY", System.currentTimeMillis() - 1);
			DataAccessUtil.getInstance().update(expire);

			MailSenderFactory.sendMail(new OutgoingMailBuilder().setToAddress("a@example.com").setTitle("t").setDescription("d").build());

			OauthTokens refreshed = storedTokens(1L);
			assertNotEquals(expired, refreshed.getAccessToken().getValue());
			assertTrue(refreshed.getAccessTokenExpiry() > System.currentTimeMillis());
			// The mail reached the EWS server with the refreshed token as its Bearer
			// authorization.
			assertEquals("Bearer " + refreshed.getAccessToken().getValue(), exchange.getSentMessages().get(0).authorization);
		} finally {
			server.setUpdateColumn("AUTHTYPEID", 1L);
			DataAccessUtil.getInstance().update(server);
			exchange.stop();
		}
	}

	@Test
	void anExpiredTokenWithoutRefreshTokenIsReported() throws Exception {
		Object credId = addCredential("servicedesk", "servicedesk-secret");
		// Stores an access token with no refresh token and expiry 0, so it is expired and cannot
		// be renewed.
		OauthUtil.getInstance().storeTokens(OauthUtil.getInstance().getOauthClientJson(credId), new OauthTokens(new BearerAccessToken("old"), null, 0L), false);
		Exception error = assertThrows(Exception.class, () -> OauthUtil.getInstance().getValidAccessToken(credId));
		assertEquals("Refresh Token Not found!", error.getMessage());
	}

	@Test
	void aCredentialWhoseRowIsGoneIsAdded() throws Exception {
		JSONObject client = new JSONObject().put("clientid", "c").put("clientsecret", "s").put("authurl", url("authorize")).put("tokenurl", url("token")).put("scope", "openid");
		// 999L names a credential row that doesn't exist; the call adds a new credential instead
		// of failing.
		Object credId = OauthUtil.getInstance().addOrUpdateOauthCredentials(client, 999L);
		assertEquals("c", OauthUtil.getInstance().getOauthClientJson(credId).getString("clientid"));
	}

	/** Through the installation's proxy, without credentials: the provider's own address, which answers a proxy's request too. */
	@Test
	void migrationExchangesTheCodeWithTheSecretInTheBodyThroughTheProxy() throws Exception {
		JSONObject client = OauthUtil.getInstance().getOauthClientJson(addCredential("migration", "a+b&c"));
		OauthOpOdMigUtil migration = OauthOpOdMigUtil.getInstance();
		// The authorize URI for the migration client, with an empty state.
		URI authUri = migration.getAuthUri(client, Scope.parse("openid offline_access"), new OauthState(Map.of()), null);
		// A new client that doesn't follow redirects, so the provider's redirect is seen and its
		// Location carries the code.
		HttpResponse<Void> redirect = HttpClient.newHttpClient().send(HttpRequest.newBuilder(authUri).build(), HttpResponse.BodyHandlers.discarding());
		Matcher code = Pattern.compile("[?&]code=([^&]+)").matcher(redirect.headers().firstValue("Location").orElseThrow());
		assertTrue(code.find());
		// Added only after the authorize step, so just the token exchange uses the proxy; finally
		// deletes the row so later calls connect directly.
		DataObject proxy = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("NetworkProxyDetails");
		row.set("PROXYHOST", "127.0.0.1");
		row.set("PROXYPORT", provider.getPort());
		proxy.addRow(row);
		DataAccessUtil.getInstance().add(proxy);
		try {
			OauthTokens tokens = migration.obtainTokensFromCode(client, new AuthorizationCode(code.group(1)));
			migration.ensureAndStoreTokens(client, tokens);
			// The access token stored for the credential must be the one the exchange returned.
			assertEquals(tokens.getAccessToken().getValue(), migration.getAccessTokenValue(client.get("credentialid")));
		} finally {
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("NetworkProxyDetails", "PROXYID"), row.get("PROXYID"), QueryConstants.EQUAL));
		}
	}
	@Test
	void theMigrationsProxyCredentialsAnswerOnlyAProxy() throws Exception {
		JSONObject client = OauthUtil.getInstance().getOauthClientJson(addCredential("migration", "a+b&c"));
		DataObject proxy = DataAccessUtil.getInstance().constructDataObject();
		Row row = new Row("NetworkProxyDetails");
		row.set("PROXYHOST", "127.0.0.1");
		row.set("PROXYPORT", provider.getPort());
		row.set("USERNAME", "proxyuser");
		row.set("PASSWORD", "proxypass");
		proxy.addRow(row);
		DataAccessUtil.getInstance().add(proxy);
		try {
			// An unknown code must fail; the attempt still leaves behind a default Authenticator
			// that the next two checks query.
			assertThrows(Exception.class, () -> OauthOpOdMigUtil.getInstance().obtainTokensFromCode(client, new AuthorizationCode("unknown")));
			assertEquals("proxyuser", Authenticator.requestPasswordAuthentication("www.example.com", null, 443, "https", "", "basic", null,
					Authenticator.RequestorType.PROXY).getUserName());
			// Proxy credentials are given only to proxy requests; a server request gets null.
			assertNull(Authenticator.requestPasswordAuthentication("www.example.com", null, 443, "https", "", "basic", null, Authenticator.RequestorType.SERVER));
		} finally {
			// Clears the JVM-wide Authenticator so other tests don't get the proxy user.
			Authenticator.setDefault(null);
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("NetworkProxyDetails", "PROXYID"), row.get("PROXYID"), QueryConstants.EQUAL));
		}
	}
}
