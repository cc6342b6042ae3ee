package com.calvodex.servicedesk.mailutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** An outgoing mail built with OutgoingMailBuilder. */
class OutgoingMailBuilderTest {

	@BeforeAll
	static void startPersistence() throws Exception {
		PersistenceInitializer.initialize(SDDataManager.getInstance().getConfDir());
	}

	@Test
	void buildsASanitizedMailWithTheInstanceIdAndNotificationFieldsOnlyWhenAsked() {
		OutgoingMailBuilder builder = new OutgoingMailBuilder().setToAddress("a@example.com").setCcAddress("c@example.com")
				.setTitle("Disk\u0007 full").setDescription("<p>Line\u0000 one</p>\n").setContentType("text/html")
				.setSystemNotification(true).setRecipientId(7L).setNotificationType("REQ_APPROVAL");
		OutgoingMail mail = builder.build();
		assertEquals("a@example.com", mail.toAddress);
		assertEquals("c@example.com", mail.ccAddress);
		assertEquals("Disk full", mail.title);
		assertEquals("<p>Line one</p>\n", mail.description);
		assertTrue(mail.systemNotification);
		assertNull(mail.recipientId);
		assertNotNull(mail.instanceId);
		assertEquals(mail.instanceId, new OutgoingMailBuilder().build().instanceId);

		OutgoingMail notification = builder.build(true);
		assertEquals(7L, notification.recipientId);
		assertEquals("REQ_APPROVAL", notification.notificationType);
	}
}
