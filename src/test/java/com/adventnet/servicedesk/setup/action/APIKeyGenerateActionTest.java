/*
 * Drives the personal API-key action through a live web server, as signed-in users with HTTP
 * clients. It checks the XML answer, the stored key row, the history entry written after the
 * response, and that the key authenticates V3 calls. A second generation must replace the first
 * key. A user without the right, or a request for another login, must be refused without storing a
 * key.
 */
package com.adventnet.servicedesk.setup.action;

import static com.calvodex.servicedesk.testutil.WebAppServer.createUser;
import static com.calvodex.servicedesk.testutil.WebAppServer.newClient;
import static com.calvodex.servicedesk.testutil.WebAppServer.request;
import static com.calvodex.servicedesk.testutil.WebAppServer.send;
import static com.calvodex.servicedesk.testutil.WebAppServer.signIn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.common.util.TechnicianKeyUtil;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** /APIKeyGenerate.do?module=generateAPIKeyFromPersonalize as a signed-in user. */
class APIKeyGenerateActionTest {

	/**
	 * Group 1 is the status and group 2 is the key or the message. The greedy (.*) together with
	 * matches() requires the whole body to be one result element.
	 */
	private static final Pattern RESULT = Pattern.compile("<result><STATUS>(\\d+)</STATUS><MESSAGE>(.*)</MESSAGE></result>");

	private static Matcher generate(HttpClient client, String loginName, String expiryTime) throws Exception {
		// loginName goes into the query unencoded, and expirytime is sent only when it is given.
		HttpResponse<String> response = send(client, request("/APIKeyGenerate.do?module=generateAPIKeyFromPersonalize&loginName=" + loginName
				+ (expiryTime == null ? "" : "&expirytime=" + expiryTime)));
		Matcher result = RESULT.matcher(response.body());
		// On a mismatch the response body becomes the assertion message, which shows what the
		// server sent instead.
		assertTrue(result.matches(), response.body());
		return result;
	}

	/**
	 * Copies the matching rows out of the DataObject's iterator so that tests can check size and
	 * index.
	 */
	private static List<Row> rows(String table, String column, Object value) throws Exception {
		DataObject dataObject = DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
		List<Row> rows = new ArrayList<>();
		dataObject.getRows(table).forEachRemaining(rows::add);
		return rows;
	}

	@Test
	void permittedUserGetsAStoredKeyThatSignsInApiCalls() throws Exception {
		// The boolean given to createUser decides the outcome here: true gets a key, while
		// "nokeys" with false is refused in the other test.
		Long loginId = createUser("keymaker", true);
		HttpClient client = newClient();
		signIn(client, "keymaker", "keymaker");
		Matcher result = generate(client, "keymaker", null);
		assertEquals("200", result.group(1));
		String key = result.group(2);

		List<Row> keys = rows("TechnicianKeyDefinition", "LOGIN_ID", loginId);
		assertEquals(1, keys.size());
		// The row holds the encrypted form of the returned key, so the comparison encrypts the
		// plain key first.
		assertEquals(TechnicianKeyUtil.getInstance().getEncryptedTechKey(key), keys.get(0).getString("TECHNICIANKEY"));
		// -1 is stored when no expiry is sent, and it matches the "Never expires" history text
		// checked below.
		assertEquals(-1L, keys.get(0).getLong("VALIDITY"));
		Long userId = ServiceDeskUtil.getInstance().getUserIdForLogin(loginId);
		// the history is written after the response is sent
		List<Row> histories = rows("UserDeptHistory", "USERID", userId);
		// Polls up to 50 times with 20 ms pauses, about one second. If the history is still
		// missing, get(0) below throws and fails the test.
		for (int i = 0; i < 50 && histories.isEmpty(); i++) {
			Thread.sleep(20);
			histories = rows("UserDeptHistory", "USERID", userId);
		}
		Row history = histories.get(0);
		Row details = rows("UserDeptHistoryDetails", "HISTORYID", history.get("HISTORYID")).get(0);
		assertEquals("Authtoken generated", details.getString("ATTRIBUTE"));
		assertEquals("Never expires", details.getString("ADDITIONALINFO"));

		// the key signs the call in; the new user holds no role, so the URL rule then refuses it
		assertEquals(403, send(newClient(), request("/api/v3/requests").header("authtoken", key)).statusCode());

		// a second key replaces the first and keeps its expiry
		Matcher again = generate(client, "keymaker", "4102444800000");
		keys = rows("TechnicianKeyDefinition", "LOGIN_ID", loginId);
		assertEquals(1, keys.size());
		// The expiry value sent is stored exactly as given.
		assertEquals(4102444800000L, keys.get(0).getLong("VALIDITY"));
		assertEquals(TechnicianKeyUtil.getInstance().getEncryptedTechKey(again.group(2)), keys.get(0).getString("TECHNICIANKEY"));
		// The old key now gets 401 rather than the earlier 403: it no longer authenticates at all,
		// while before it authenticated and was refused by role.
		assertEquals(401, send(newClient(), request("/api/v3/requests").header("authtoken", key)).statusCode());
	}

	@Test
	void userWithoutTheRightOrForAnotherLoginIsRefused() throws Exception {
		Long loginId = createUser("nokeys", false);
		createUser("someoneelse", true);
		HttpClient client = newClient();
		signIn(client, "nokeys", "nokeys");
		HttpResponse<String> refused = send(client, request("/APIKeyGenerate.do?module=generateAPIKeyFromPersonalize&loginName=nokeys"));
		// A refused request gets HTTP 400, with status 201 inside the XML body.
		assertEquals(400, refused.statusCode());
		assertEquals("<result><STATUS>201</STATUS><MESSAGE>You do not have the privilege to perform this operation.</MESSAGE></result>", refused.body());
		// The refusal must leave no key row behind.
		assertEquals(0, rows("TechnicianKeyDefinition", "LOGIN_ID", loginId).size());

		HttpClient other = newClient();
		createUser("keymaker2", true);
		signIn(other, "keymaker2", "keymaker2");
		// A user with the right asking for a different login also gets status 201.
		assertEquals("201", generate(other, "someoneelse", null).group(1));
	}
}
