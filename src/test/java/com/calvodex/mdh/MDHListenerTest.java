/*
 * Covers the help desk lifecycle end to end through /api/v3/helpdesks on a running server. It
 * checks the files, rows, schedules and mail settings that creating a desk produces, the rollback
 * when one creation step fails, the cleanup when a desk is deleted, and the desk's administrator
 * list. Most tests create their own desk and delete it in a finally block, so a failed assertion
 * does not leave the desk behind for later tests. Each check reads the database through
 * DataAccessUtil and the filesystem under server.dir, so the tests depend on the server and the
 * test JVM sharing both.
 */
package com.calvodex.mdh;

import static com.calvodex.servicedesk.testutil.WebAppServer.api;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.testutil.WebAppServer;
import com.calvodex.zrmeinteg.config.ZRConfigurator;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mockito.MockedStatic;
import org.mockito.Mockito;

import standin.zia.ZiaBotStandIn;

/** Help desks created (H1), deleted (H2) and their administrators (H3), through /api/v3/helpdesks. */
class MDHListenerTest {

	private static final File SERVER = new File(System.getProperty("server.dir"));

	@BeforeAll
	static void start() throws Exception {
		WebAppServer.start();
	}

	/**
	 * Posts {"helpdesk":{"name":…}} and returns the new desk's id from the response.
	 */
	private static Long createDesk(String name) throws Exception {
		JSONObject response = api("POST", "helpdesks", new JSONObject().put("helpdesk", new JSONObject().put("name", name)).toString());
		return response.getJSONObject("helpdesk").getLong("id");
	}

	/**
	 * Fetches every row of the table whose column equals the value. The result has no rows for
	 * that table when nothing matches, which the tests check with containsTable.
	 */
	private static DataObject rows(String table, String column, Object value) throws Exception {
		return DataAccessUtil.getInstance().get(table, new Criteria(Column.getColumn(table, column), value, QueryConstants.EQUAL));
	}

	/**
	 * Returns the schedule names for the desk as plain objects. These can be compared directly to
	 * a List of strings.
	 */
	private static List<Object> schedules(Long deskId) throws Exception {
		return api("GET", "helpdesks/" + deskId + "/schedules", null).getJSONArray("schedules").toList();
	}

	/**
	 * Lists three per-desk files in a fixed order that the tests index into: 0 is the portal
	 * preview image, 1 is the reopen dataset CSV, and 2 is the user style sheet.
	 */
	private static File[] deskFiles(Long deskId) {
		return new File[] {new File(SERVER, "custom/widgets/SSP_" + deskId + "/PreviewImages/blank.png"),
				new File(SERVER, "ZIA/dataset/customized-reopen-" + deskId + ".csv"), new File(SERVER, "custom/style/user_styles_" + deskId + ".css")};
	}

	@Test
	void deskCreatedWithItsFilesRowsSchedulesAndMailSettings() throws Exception {
		Long deskId = createDesk("Facilities");
		try {
			for (File file : deskFiles(deskId)) {
				assertTrue(file.isFile(), file.getPath());
			}
			Row secure = rows("ESMSecureAttachmentConfig", "HELPDESKID", deskId).getFirstRow("ESMSecureAttachmentConfig");
			assertTrue(secure.getBoolean("ISPASSWORDPROTECTED"));
			// A new desk gets password-protected attachments, backed by an AttachmentAuthConfig
			// key of 20 characters.
			assertEquals(20, rows("AttachmentAuthConfig", "ID", secure.get("AUTHENTICATIONID")).getFirstRow("AttachmentAuthConfig").getString("AUTHENTICATIONKEY").length());
			// The new desk's outgoing EWS URL must equal desk 1's, so the setting is copied from
			// desk 1.
			assertEquals(rows("OutgoingEWSServer", "HELPDESKID", 1L).getFirstRow("OutgoingEWSServer").getString("EWSURL"),
					rows("OutgoingEWSServer", "HELPDESKID", deskId).getFirstRow("OutgoingEWSServer").getString("EWSURL"));
			// The list comparison is order-sensitive: the clarification reminder comes before the
			// plain approval reminder.
			assertEquals(List.of("ApprovalClarificationReminderSchedule_" + deskId, "ApprovalReminderSchedule_" + deskId), schedules(deskId));
			assertTrue(ZiaBotStandIn.LOADED.contains(deskId));
			// Creation must clear the thread's desk id when it ends, or later work on this thread
			// would run against the new desk.
			assertNull(MDHThreadLocal.getHelpdesk());
		} finally {
			api("DELETE", "helpdesks/" + deskId, null);
		}
	}

	@Test
	void failingStepRemovesTheDeskAndItsFiles() throws Exception {
		// A one-element array lets the lambda below record the desk id, since a lambda can only
		// capture effectively final locals.
		Long[] deskId = new Long[1];
		MailUtilities refusing = Mockito.mock(MailUtilities.class);
		// The desk id is captured from the thread-local while creation is running. The style sheet
		// already exists at that point, so the failure is raised after files have been written and
		// the rollback must remove them.
		Mockito.doAnswer(call -> {
			deskId[0] = MDHThreadLocal.getHelpdesk();
			assertTrue(deskFiles(deskId[0])[2].isFile());
			throw new IllegalStateException("refused");
		}).when(refusing).migrateDefaultOutgoingSettings();
		// The static mock only lasts inside this try block, so MailUtilities.getInstance returns
		// the real instance again for the other tests.
		try (MockedStatic<MailUtilities> mail = Mockito.mockStatic(MailUtilities.class)) {
			mail.when(MailUtilities::getInstance).thenReturn(refusing);
			assertThrows(IllegalStateException.class, () -> MDHFactory.getInstance().createHelpdesk("Failing", 1L));
		}
		assertFalse(new File(SERVER, "custom/widgets/SSP_" + deskId[0]).exists());
		assertFalse(deskFiles(deskId[0])[2].exists());
		assertFalse(rows("HelpDesk", "HELPDESKID", deskId[0]).containsTable("HelpDesk"));
		// The in-process flag must be reset even though creation threw, or further desk creation
		// would see one still running.
		assertFalse(MDHSettings.getInstance().isHelpDeskCreationInProcess());
		// The dataset CSV is deleted here by hand; no assertion above covers it.
		deskFiles(deskId[0])[1].delete();
	}

	@Test
	void deskDeletedWithItsFilesSchedulesTrustStoresAndSettings() throws Exception {
		Long deskId = createDesk("Payroll");
		// Besides the desk's own files, this also touches the shared esm_directory trust store,
		// and it must be gone after the delete too.
		File[] extra = {new File(SERVER, "conf/ssl/" + deskId + "/truststore.p12"), new File(SERVER, "conf/ssl/esm_directory/truststore.p12"),
				new File(SERVER, "fileAttachments/" + deskId + "/a.txt"), new File(SERVER, "custom/scripts/CustomScripts_PORTALID_" + deskId + ".js"),
				new File(SERVER, "lib/resources/ApplicationResources_" + deskId + ".properties")};
		for (File file : extra) {
			FileUtils.touch(file);
		}
		// This OutgoingEWSServer row has no HELPDESKID, so it is stored with a null desk. The
		// delete below must remove it while leaving desk 1's row in place.
		DataObject organisation = DataAccessUtil.getInstance().constructDataObject();
		Row server = new Row("OutgoingEWSServer");
		server.set("EWSURL", "http://127.0.0.1:8025/EWS/Exchange.asmx");
		server.set("FROMADDRESS", "organisation@example.com");
		organisation.addRow(server);
		DataAccessUtil.getInstance().add(organisation);

		// 2000 is the success status code of the v3 API response.
		assertEquals(2000, api("DELETE", "helpdesks/" + deskId, null).getJSONObject("response_status").getInt("status_code"));

		for (File file : deskFiles(deskId)) {
			assertFalse(file.exists(), file.getPath());
		}
		for (File file : extra) {
			assertFalse(file.exists(), file.getPath());
		}
		assertFalse(new File(SERVER, "conf/ssl/" + deskId).exists());
		assertEquals(List.of(), schedules(deskId));
		assertFalse(rows("OutgoingEWSServer", "HELPDESKID", deskId).containsTable("OutgoingEWSServer"));
		assertFalse(rows("OutgoingEWSServer", "HELPDESKID", null).containsTable("OutgoingEWSServer"));
		assertTrue(rows("OutgoingEWSServer", "HELPDESKID", 1L).containsTable("OutgoingEWSServer"));
		// The last entry recorded by ZRConfigurator holds the deleted desk's id and name at
		// positions 0 and 1.
		Object[] removed = ZRConfigurator.getInstance().removed.get(ZRConfigurator.getInstance().removed.size() - 1);
		assertEquals(List.of(deskId, "Payroll"), List.of(removed[0], removed[1]));
		// These directories exist only because FileUtils.touch created them above, so they are
		// removed to leave the server tree as it was.
		FileUtils.deleteDirectory(new File(SERVER, "custom/scripts"));
		FileUtils.deleteDirectory(new File(SERVER, "lib"));
	}

	@Test
	void administratorsOfADeskLeaveItsTechnicianOut() throws Exception {
		Long deskId = createDesk("Security");
		try {
			// Creates deskadmin for the new desk and grants a role there. The expected set below
			// then holds only administrator and deskadmin, which shows the desk's other users are
			// left out.
			WebAppServer.createUser("deskadmin", false, 1L, deskId);
			WebAppServer.grantRole(2L, 2L, deskId);

			JSONArray admins = api("GET", "helpdesks/" + deskId + "/administrators", null).getJSONArray("administrators");
			Set<String> names = new HashSet<>();
			admins.forEach(admin -> names.add(((JSONObject) admin).getString("name")));
			assertEquals(Set.of("administrator", "deskadmin"), names);
		} finally {
			api("DELETE", "helpdesks/" + deskId, null);
		}
	}

	@Test
	void deskOwnReminderSettingComesBeforeTheSharedOne() throws Exception {
		// Turns off the clarification reminder for desk 1 only. updateApprovalRemainder must
		// honour this desk-level row, so only the plain approval reminder is scheduled.
		DataObject config = DataAccessUtil.getInstance().constructDataObject();
		Row off = new Row("ApprovalConfig");
		off.set("HELPDESKID", 1L);
		off.set("CATEGORY", "APPROVAL_CLARIFICATION_REMINDER");
		off.set("PARAMETER", "ISENABLED");
		off.set("PARAMVALUE", "false");
		config.addRow(off);
		DataAccessUtil.getInstance().add(config);
		try {
			MDHUtil.getInstance().updateApprovalRemainder(1L);
			assertTrue(CalendarScheduler.getScheduleNames().contains("ApprovalReminderSchedule_1"));
			assertFalse(CalendarScheduler.getScheduleNames().contains("ApprovalClarificationReminderSchedule_1"));
			assertNull(MDHThreadLocal.getHelpdesk());
		} finally {
			// Removes the schedule and the config row by their generated APPROVALCONFIGID, so desk
			// 1's reminders are not left changed for other tests.
			CalendarScheduler.deleteSchedule("ApprovalReminderSchedule_1");
			DataAccessUtil.getInstance().delete(new Criteria(Column.getColumn("ApprovalConfig", "APPROVALCONFIGID"), off.get("APPROVALCONFIGID"), QueryConstants.EQUAL));
		}
	}
}
