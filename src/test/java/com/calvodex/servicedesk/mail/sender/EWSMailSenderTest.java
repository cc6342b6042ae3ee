/*
 * Sends mail through MailSenderFactory to a local EWS server and checks what that server recorded.
 * start initializes persistence, starts EwsServerStandIn on a free port and points every
 * OutgoingEWSServer row at it with pointAt, which the sample-mail test also uses to redirect to a
 * closed port and back. The server keeps every message across tests, so tests read the last one or
 * compare counts before and after. This assumes the tests send one at a time.
 */
package com.calvodex.servicedesk.mail.sender;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.OutgoingMail;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ews.EwsServerStandIn;
import standin.ews.EwsServerStandIn.Attachment;
import standin.ews.EwsServerStandIn.Message;

/** Mail sent through Exchange Web Services, to the EWS stand-in. */
class EWSMailSenderTest {

	/**
	 * Shared by all tests; its list of sent messages only grows while the class runs.
	 */
	private static EwsServerStandIn exchange;

	@BeforeAll
	static void start() throws Exception {
		// Persistence must be up before pointAt, whose update goes through DataAccessUtil.
		PersistenceInitializer.initialize(SDDataManager.getInstance().getConfDir());
		// Port 0 lets the server pick a free port, read back with getPort; the URL written by
		// pointAt uses plain http.
		exchange = EwsServerStandIn.start(0, null, false);
		pointAt(exchange.getPort());
	}

	@AfterAll
	static void stop() {
		exchange.stop();
	}

	/**
	 * The update has no criteria, so every OutgoingEWSServer row receives the URL.
	 */
	static void pointAt(int port) throws Exception {
		UpdateQueryImpl query = new UpdateQueryImpl("OutgoingEWSServer");
		query.setUpdateColumn("EWSURL", "http://127.0.0.1:" + port + "/EWS/Exchange.asmx");
		DataAccessUtil.getInstance().update(query);
	}

	/**
	 * The most recent message recorded by the server; throws if nothing has been sent yet.
	 */
	private static Message last() {
		List<Message> sent = exchange.getSentMessages();
		return sent.get(sent.size() - 1);
	}

	@Test
	void htmlMailArrivesWithRecipientsPartsAndSystemHeaders(@TempDir File dir) throws Exception {
		File report = new File(dir, "report.pdf");
		Files.write(report.toPath(), new byte[] {37, 80, 68, 70});
		HashMap<String, String> inline = new HashMap<>();
		inline.put("logo", Base64.getEncoder().encodeToString(new byte[] {1, 2, 3}));
		OutgoingMail mail = new OutgoingMailBuilder().setToAddress("a@example.com, b@example.com").setCcAddress("c@example.com")
				.setBccAddress("d@example.com").setTitle("Request 12 closed").setDescription("<p>Done <img src=\"cid:logo\"></p>")
				.setContentType("text/html").setFileAttachments(new String[] {report.getPath()}).setInlineAttachments(inline)
				.setHasBase64InlineImage(true).setSystemNotification(true).setInReplyTo("<r12@example.com>").build();

		// sendMail returns the message id, which must equal the Internet message id the server
		// recorded.
		String messageId = MailSenderFactory.sendMail(mail);

		Message received = last();
		assertEquals(received.internetMessageId, messageId);
		// The sender is not set on the builder; it comes from the configured mail server.
		assertEquals("servicedesk@example.com", received.from);
		assertEquals(List.of("a@example.com", "b@example.com"), received.to);
		assertEquals(List.of("c@example.com"), received.cc);
		assertEquals(List.of("d@example.com"), received.bcc);
		assertEquals("Request 12 closed", received.subject);
		assertEquals("HTML", received.bodyType);
		assertEquals("<p>Done <img src=\"cid:logo\"></p>", received.body);
		assertEquals("<r12@example.com>", received.inReplyTo);
		// A system notification carries the headers sdp-system-mail "yes" and sdp-instance-id with
		// the mail's instance id; the plain-text test sends none.
		assertEquals("yes", received.headers.get("sdp-system-mail"));
		assertEquals(mail.instanceId, received.headers.get("sdp-instance-id"));
		// Ordinary mail is sent with a saved copy; the sample mail below is not.
		assertTrue(received.savedCopy);
		// File attachments arrive before inline ones; the content type follows the file's .pdf
		// extension.
		Attachment file = received.attachments.get(0);
		assertEquals("report.pdf", file.name);
		assertEquals("application/pdf", file.contentType);
		assertFalse(file.inline);
		assertArrayEquals(new byte[] {37, 80, 68, 70}, file.content);
		// The inline part is decoded from the base64 string in the map, and its content id is the
		// map key, matching the cid in the body.
		Attachment logo = received.attachments.get(1);
		assertTrue(logo.inline);
		assertEquals("logo", logo.contentId);
		assertArrayEquals(new byte[] {1, 2, 3}, logo.content);
	}

	@Test
	void plainTextMailHasATextBodyAndNoInlinePartsOrSystemHeaders(@TempDir File dir) throws Exception {
		File notes = new File(dir, "notes.txt");
		Files.writeString(notes.toPath(), "notes");
		HashMap<String, String> inline = new HashMap<>();
		// With text/plain the inline map entry is dropped even though it names a real file, so
		// only the file attachment arrives.
		inline.put("logo", notes.getPath());
		MailSenderFactory.sendMail(new OutgoingMailBuilder().setToAddress("a@example.com").setTitle("Plain").setDescription("Just text")
				.setContentType("text/plain").setFileAttachments(new String[] {notes.getPath()}).setInlineAttachments(inline).build());

		Message received = last();
		assertEquals("Text", received.bodyType);
		assertTrue(received.headers.isEmpty());
		assertEquals(1, received.attachments.size());
		assertFalse(received.attachments.get(0).inline);
	}

	@Test
	void malformedAddressFailsWithMailSendingFailed() {
		// The count before is kept to prove that a malformed cc address fails with error code 413
		// before anything reaches the server.
		int before = exchange.getSentMessages().size();
		MailException error = assertThrows(MailException.class, () -> MailSenderFactory.sendMail(
				new OutgoingMailBuilder().setToAddress("a@example.com").setCcAddress("not an address").setTitle("t").setDescription("d").build()));
		assertEquals(413, error.getErrorCode());
		assertEquals(before, exchange.getSentMessages().size());
	}

	@Test
	void sampleMailArrivesOrItsFailureIsReported() throws Exception {
		JSONObject result = MailSenderFactory.sendSampleMail("admin@example.com");
		assertEquals("success", result.getJSONObject("response_status").getString("status"));
		Message received = last();
		assertEquals(List.of("admin@example.com"), received.to);
		assertEquals("servicedesk@example.com", received.from);
		assertEquals("Test mail through Exchange Web Services (EWS)", received.subject);
		// The sample body reports the configured EWS URL and its port, here those of the local
		// server.
		assertTrue(received.body.contains("http://127.0.0.1:" + exchange.getPort() + "/EWS/Exchange.asmx"), received.body);
		assertTrue(received.body.contains("<td>" + exchange.getPort() + "</td>"), received.body);
		assertFalse(received.savedCopy);

		int count = exchange.getSentMessages().size();
		// A bad recipient gives a failure status with a readable detail, and the server's count
		// stays the same.
		JSONObject refused = MailSenderFactory.sendSampleMail("not-an-address").getJSONObject("response_status");
		assertEquals("failure", refused.getString("status"));
		assertEquals("A mail address is not well formed.", refused.getString("detail"));
		assertEquals(count, exchange.getSentMessages().size());

		int closedPort;
		// The socket is closed before use, so connecting to this port is refused, which the sample
		// mail reports as unreachable.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		pointAt(closedPort);
		try {
			JSONObject status = MailSenderFactory.sendSampleMail("admin@example.com").getJSONObject("response_status");
			assertEquals("failure", status.getString("status"));
			assertEquals("The mail server could not be reached.", status.getString("detail"));
		} finally {
			// Restored in finally so a failed assertion does not leave the other tests pointed at
			// the closed port.
			pointAt(exchange.getPort());
		}
	}
}
