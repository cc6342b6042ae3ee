/*
 * Builds a Graph client per help desk and reads mail through it, using a local OAuth server and a
 * Graph server that serves the .eml files of a temporary mailbox. start runs the OAuth
 * authorization code flow to store tokens for a new credential, points GraphMailServer at the
 * Graph server with that credential, and adds a trust store for the incoming Graph module. The
 * help desk id lives in MDHThreadLocal: setup sets it, leaveTheDesk clears it after each test, and
 * each test sets its own. The throttle tests use help desk ids unused elsewhere, so their
 * semaphores start fresh.
 */
package com.calvodex.servicedesk.mailutils.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.calvodex.servicedesk.testutil.WebAppServer;
import com.microsoft.graph.models.Message;
import com.microsoft.graph.requests.GraphServiceClient;
import com.nimbusds.oauth2.sdk.AuthorizationCode;

import java.io.File;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Request;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.graph.GraphServerStandIn;
import standin.oauth.OauthServerStandIn;

/** Each help desk's Graph client, through the Graph and OAuth stand-ins, and the throttle of Graph calls. */
class GraphUtilTest {

	/**
	 * A multipart message with an HTML part and a base64 text attachment; the test expects the
	 * HTML and the base64 text to come back unchanged in the JSON.
	 */
	private static final String MAIL = "From: Alice <alice@example.com>\r\nTo: servicedesk@example.com\r\nSubject: Printer on floor 2\r\n"
			+ "Date: Tue, 15 Dec 2026 09:00:00 +0000\r\nMessage-ID: <p2@example.com>\r\nMIME-Version: 1.0\r\n"
			+ "Content-Type: multipart/mixed; boundary=\"b\"\r\n\r\n--b\r\nContent-Type: text/html; charset=utf-8\r\n\r\n<p>It is jammed.</p>\r\n"
			+ "--b\r\nContent-Type: text/plain; name=\"error.log\"\r\nContent-Disposition: attachment; filename=\"error.log\"\r\n"
			+ "Content-Transfer-Encoding: base64\r\n\r\ncGFwZXIgamFt\r\n--b--\r\n";

	/**
	 * Read by the Graph server; the single .eml written in start is the only inbox message.
	 */
	@TempDir
	static File mailbox;
	private static OauthServerStandIn provider;
	private static GraphServerStandIn graph;

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
		provider = OauthServerStandIn.start(0, Map.of("graph", "graph-secret"), "servicedesk@example.com", 60);
		String tenant = "http://127.0.0.1:" + provider.getPort() + "/microsoft/";
		// The Graph server is given the OAuth server's key URL under the same tenant path.
		graph = GraphServerStandIn.start(0, mailbox, tenant + "discovery/v2.0/keys");
		Files.writeString(new File(mailbox, "0001.eml").toPath(), MAIL);

		OauthMailUtil oauth = OauthMailUtil.getInstance();
		Object credId = oauth.addOrUpdateOauthCredentials(new JSONObject().put("clientid", "graph").put("clientsecret", "graph-secret")
				.put("authurl", tenant + "oauth2/v2.0/authorize").put("tokenurl", tenant + "oauth2/v2.0/token").put("scope", "Mail.Read offline_access"), null);
		// Following the authorization URI, with a state carrying the credential id, returns an
		// HTML form whose hidden "code" value the regex extracts; assertTrue guards group(1).
		String form = HttpClient.newHttpClient().send(HttpRequest.newBuilder(oauth.getAuthUri(new OauthState(Map.of("credId", credId)), null)).build(),
				HttpResponse.BodyHandlers.ofString()).body();
		Matcher code = Pattern.compile("name=\"code\" value=\"([^\"]+)\"").matcher(form);
		assertTrue(code.find());
		JSONObject client = oauth.getOauthClientJson(credId);
		// Trades the code for tokens and stores them with the credential, which the Graph client
		// then uses for its bearer token.
		oauth.ensureAndStoreTokens(client, oauth.obtainTokensFromCode(client, new AuthorizationCode(code.group(1))));

		UpdateQueryImpl server = new UpdateQueryImpl("GraphMailServer");
		// The host must match the one the Graph trust store is added for below, and the port is
		// the local Graph server's.
		server.setUpdateColumn("GRAPHENDPOINT", "https://graph.microsoft.com:" + graph.getPort() + "/v1.0");
		server.setUpdateColumn("OAUTHCREDENTIALID", credId);
		DataAccessUtil.getInstance().update(server);
		// The trust store below is added with help desk 1 set on this thread.
		MDHThreadLocal.setHelpdeskId(1L);
		MailPKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule("INCOMING_GRAPH_OAUTH_MAIL_SERVER", "graph.microsoft.com", graph.getPort(), true,
				new JSONObject().put("connect_with_proxy", false));
	}

	@AfterEach
	void leaveTheDesk() {
		// Clears the thread's help desk so one test's id cannot carry into the next.
		MDHThreadLocal.setHelpdeskId(null);
	}

	@AfterAll
	static void stop() {
		graph.stop();
		provider.stop();
	}

	@Test
	void eachHelpDeskHasItsOwnClientUntilItIsReinitialized() throws Exception {
		// The client is cached per help desk: the same id returns the same object, another id a
		// different one, and reinitializeGraphClient replaces the cached client of the current id.
		MDHThreadLocal.setHelpdeskId(1L);
		GraphServiceClient<Request> client = GraphUtil.getInstance().getGraphServiceClient(true);
		assertSame(client, GraphUtil.getInstance().getGraphServiceClient(true));
		MDHThreadLocal.setHelpdeskId(2L);
		assertNotSame(client, GraphUtil.getInstance().getGraphServiceClient(true));
		MDHThreadLocal.setHelpdeskId(1L);
		GraphUtil.getInstance().reinitializeGraphClient(true);
		assertNotSame(client, GraphUtil.getInstance().getGraphServiceClient(true));
	}

	@Test
	void theMailboxIsListedAndReadWithTheBearerToken() throws Exception {
		MDHThreadLocal.setHelpdeskId(1L);
		GraphServiceClient<Request> client = GraphUtil.getInstance().getGraphServiceClient(true);
		// Lists the inbox with the basic select and takes the only message's id, then fetches it
		// with the full select and its attachments expanded.
		String id = client.users("servicedesk@example.com").mailFolders("inbox").messages().buildRequest().select(GraphUtil.getBasicSelect()).get()
				.getCurrentPage().get(0).id;
		Message message = client.users("servicedesk@example.com").messages(id).buildRequest().select(GraphUtil.getAllSelect()).expand("attachments").get();

		// getJson wraps the message under "message", with from and to as arrays of objects holding
		// email_address.
		JSONObject json = GraphUtil.getJson(message).getJSONObject("message");
		assertEquals("Printer on floor 2", json.getString("subject"));
		assertEquals("alice@example.com", json.getJSONArray("from").getJSONObject(0).getString("email_address"));
		assertEquals("servicedesk@example.com", json.getJSONArray("to").getJSONObject(0).getString("email_address"));
		assertEquals("<p>It is jammed.</p>", json.getString("body"));
		JSONObject attachment = json.getJSONArray("attachments").getJSONObject(0);
		assertEquals("error.log", attachment.getString("name"));
		assertEquals("cGFwZXIgamFt", attachment.getString("content"));
	}

	@Test
	void aThirdCallWaitsForAPermitAndFailsAfterItsTimeout() throws Exception {
		// A help desk unused so far gets a semaphore with two permits; the third acquire waits and
		// returns false after its timeout, which the assertion requires to be at least 20 seconds.
		MDHThreadLocal.setHelpdeskId(21L);
		assertTrue(GraphUtil.acquireLock());
		assertTrue(GraphUtil.acquireLock());
		long start = System.currentTimeMillis();
		assertFalse(GraphUtil.acquireLock());
		assertTrue(System.currentTimeMillis() - start >= 20000);
		// Both permits are returned so the semaphore is left as it was found.
		GraphUtil.releaseLock();
		GraphUtil.releaseLock();
	}

	@Test
	void permitsOfJobsAndWebRequestsComeFromMailConfigAndABadValueGivesTwo() throws Exception {
		// A permit that is not a number yields two; the user semaphore takes USERPERMIT and is
		// read with a user id set.
		setPermit("JOBPERMIT", "many");
		setPermit("USERPERMIT", "3");
		try {
			// Help desk 22 is new, so its semaphores are built from the values just written.
			MDHThreadLocal.setHelpdeskId(22L);
			assertEquals(2, GraphUtil.getJobSemaphore().availablePermits());
			AssociateCredential.setUserId(1L);
			assertEquals(3, GraphUtil.getUserSemaphore().availablePermits());
		} finally {
			// The finally clears the user and writes back 2 for both parameters even when an
			// assertion fails.
			AssociateCredential.setUserId(null);
			setPermit("JOBPERMIT", "2");
			setPermit("USERPERMIT", "2");
		}
	}

	/**
	 * Sets PARAMVALUE only on the MAILCONFIG row whose PARAMETER matches.
	 */
	private static void setPermit(String parameter, String value) throws Exception {
		UpdateQueryImpl update = new UpdateQueryImpl("MAILCONFIG");
		update.setUpdateColumn("PARAMVALUE", value);
		update.setCriteria(new Criteria(Column.getColumn("MAILCONFIG", "PARAMETER"), parameter, QueryConstants.EQUAL));
		DataAccessUtil.getInstance().update(update);
	}
}
