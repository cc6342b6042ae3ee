/*
 * Checks the executor class that each JobExecutorEnum constant is mapped to, as a fully qualified
 * class name. A constant with no mapping carries null.
 */
package com.calvodex.jobscheduler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.calvodex.servicedesk.mail.sender.MailSenderFactory;

import org.junit.jupiter.api.Test;

/** Each constant's executor class from conf/jobexecutors.properties. */
class JobExecutorEnumTest {

	@Test
	void mappedModuleNamesItsClassAndUnmappedHasNone() {
		assertEquals("MAIL_NOTIFICATION_JOB", JobExecutorEnum.MAIL_NOTIFICATION_JOB.moduleName);
		assertEquals(MailSenderFactory.class.getName(), JobExecutorEnum.MAIL_NOTIFICATION_JOB.executorClass);
		// COMMENT_NOTIFICATION_JOB has no mapping, so its executorClass stays null rather than
		// failing.
		assertNull(JobExecutorEnum.COMMENT_NOTIFICATION_JOB.executorClass);
	}
}
