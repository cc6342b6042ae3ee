/*
 * Checks the TLS handshake check and per-module custom trust stores against a loopback TLS server.
 * An untrusted certificate fails the check with PKIX_FAILED until the module's store is added; it
 * is trusted again only until the store is removed. Adding and removing write history rows and
 * keystore files, and a helpdesk copy can be removed on its own. Persistence is started before the
 * server so the store operations can write their rows.
 */
package com.calvodex.servicedesk.ssl.util.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.net.Authenticator;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocket;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ews.EwsServerStandIn;

/** The TLS handshake check and a module's custom trust store, against a loopback TLS server. */
class PKIXPathUtilTest {

	/**
	 * One TLS server is shared by all tests and stopped after the last one.
	 */
	private static EwsServerStandIn tlsServer;

	@BeforeAll
	static void start() throws Exception {
		// The database layer is initialized from the conf directory before any trust store row is
		// read or written.
		PersistenceInitializer.initialize(SDDataManager.getInstance().getConfDir());
		// The server is started with port 0, and the port actually used is read back through
		// getPort.
		tlsServer = EwsServerStandIn.start(0, null, true);
	}

	@AfterAll
	static void stop() {
		tlsServer.stop();
	}

	/** The module's history rows of the operation, as "description by owner". */
	private static List<String> history(String operation, String module) throws Exception {
		List<String> rows = new ArrayList<>();
		DataAccessUtil.getInstance().get("CustomTrustStoreHistory", new Criteria(Column.getColumn("CustomTrustStoreHistory", "OPERATION"), operation, QueryConstants.EQUAL))
				.getRows("CustomTrustStoreHistory").forEachRemaining(row -> {
					// Only rows whose description starts with Module= and this module's name are
					// kept, so rows of other modules are ignored.
					if (row.getString("DESCRIPTION").startsWith("Module=" + module)) {
						rows.add(row.getString("DESCRIPTION") + " by " + row.get("OPERATIONOWNERID"));
					}
				});
		return rows;
	}

	@Test
	void untrustedCertificateIsTrustedOnceAddedToTheModuleStoreUntilRemoved() throws Exception {
		PKIXPathUtil util = PKIXPathUtil.getInstance();
		String module = "TEST_TLS_SERVER";
		int port = tlsServer.getPort();
		// With no custom store the server's certificate is untrusted, so the check fails as a
		// warning.
		JSONObject untrusted = util.getHandshakeStatus("localhost", port, (JSONObject) null);
		assertEquals("failed", untrusted.getString("status"));
		assertEquals("warning", untrusted.getString("type"));
		assertEquals(PKIXPathUtil.ErrorCode.PKIX_FAILED.getErrorCode(), untrusted.getInt("code"));

		// The JSON has no user_id, and the history row that follows is owned by the System user.
		util.addorUpdateCustomTrustStoreForModule(module, "localhost", port, true, new JSONObject().put("connect_with_proxy", false));
		assertTrue(util.isCustomTrustStoreConfigured(module));
		assertEquals("success", util.getHandshakeStatusWithCustomTrustStore("localhost", port, null, module).getString("status"));
		// A socket from the module's factory completes a handshake, so the store is used for real
		// connections as well as for the check.
		try (SSLSocket socket = (SSLSocket) util.getSocketFactoryForModule(module).createSocket("localhost", port)) {
			socket.startHandshake();
		}
		// The System user's id is found by first name, to match the owner of the add history row.
		Long systemUser = (Long) DataAccessUtil.getInstance().get("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL))
				.getFirstValue("AaaUser", "USER_ID");
		assertEquals(List.of("Module=" + module + ",Host=localhost:" + port + " by " + systemUser), history("add_custom_truststore", module));
		// The module's keystore lives under the esm_directory folder of the custom trust store
		// path.
		File keystore = new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + "esm_directory", module + ".keystore");
		assertTrue(keystore.exists());

		// The user_id given here (2) becomes the owner of the remove history row.
		util.removeCustomTrustStore(module, new JSONObject().put("user_id", 2L));
		assertFalse(util.isCustomTrustStoreConfigured(module));
		assertFalse(keystore.exists());
		assertEquals(List.of("Module=" + module + " by 2"), history("remove_custom_truststore", module));
		// With the store removed, the check fails with PKIX_FAILED again.
		assertEquals(PKIXPathUtil.ErrorCode.PKIX_FAILED.getErrorCode(),
				util.getHandshakeStatusWithCustomTrustStore("localhost", port, null, module).getInt("code"));
	}
	@Test
	void theStoreOfTheHelpdeskGivenIsRemoved() throws Exception {
		PKIXPathUtil util = PKIXPathUtil.getInstance();
		String module = "TEST_DESK_STORE";
		util.addorUpdateCustomTrustStoreForModule(module, "localhost", tlsServer.getPort(), true, new JSONObject().put("connect_with_proxy", false));
		// The store is copied for helpdesk 1, into a folder named after the helpdesk id.
		util.copyTrustStore(module, null, 1L);
		File desk = new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + "1", module + ".keystore");
		assertTrue(desk.exists());

		// Only the helpdesk's copy is removed; the esm_directory keystore remains.
		util.removeCustomTrustStore(module, 1L, null);
		assertFalse(desk.exists());
		assertTrue(new File(PKIXPathUtil.CUSTOM_TRUSTSTORE_PATH + "esm_directory", module + ".keystore").exists());
		// With no helpdesk on the thread, the module still reads as configured through the
		// esm_directory store.
		assertTrue(util.isCustomTrustStoreConfigured(module));
		MDHThreadLocal.setHelpdeskId(1L);
		try {
			// With helpdesk 1 on the thread, the module reads as not configured, since that
			// helpdesk's copy is gone.
			assertFalse(util.isCustomTrustStoreConfigured(module));
		} finally {
			// The thread's helpdesk id is cleared even if the assertion fails.
			MDHThreadLocal.setHelpdeskId(null);
		}
		// The shared store is removed so the module does not remain for other tests.
		util.removeCustomTrustStore(module, null);
	}

	@Test
	void theProxyCredentialsOfACheckAnswerOnlyAProxy() {
		JSONObject proxy = new JSONObject().put("proxyHost", "127.0.0.1").put("proxyPort", 9).put("proxyUsername", "proxyuser").put("proxyPassword", "proxypass");
		try {
			PKIXPathUtil.getInstance().getHandshakeStatus("localhost", tlsServer.getPort(), proxy);
			// After the check, the default Authenticator answers proxy requests with the proxy
			// username.
			assertEquals("proxyuser", Authenticator.requestPasswordAuthentication("www.example.com", null, 443, "https", "", "basic", null,
					Authenticator.RequestorType.PROXY).getUserName());
			// Requests for server credentials get null, so the credentials are only given to a
			// proxy.
			assertNull(Authenticator.requestPasswordAuthentication("www.example.com", null, 443, "https", "", "basic", null, Authenticator.RequestorType.SERVER));
		} finally {
			// The default Authenticator is reset so other tests in the JVM do not receive these
			// credentials.
			Authenticator.setDefault(null);
		}
	}

	/** A TLS server waits for the client to speak first, so it sends no SMTP greeting. */
	@Test
	void aStartTlsCheckOfAServerThatSendsNoGreetingFails() {
		// The true flag asks for the STARTTLS check; the preemptive 30-second limit ends the test
		// if the check waits forever for a greeting.
		JSONObject status = assertTimeoutPreemptively(Duration.ofSeconds(30),
				() -> PKIXPathUtil.getInstance().getHandshakeStatus("localhost", tlsServer.getPort(), (JSONObject) null, true));
		// A missing greeting is reported as UNKNOWN_ERROR, not as a PKIX failure.
		assertEquals(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR.getErrorCode(), status.getInt("code"));
	}
}
