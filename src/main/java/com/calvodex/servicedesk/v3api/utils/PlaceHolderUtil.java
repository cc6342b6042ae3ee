/*
 * Resolves placeholder values through one shared row reader, lookUp, which queries a table by a
 * criteria and converts each row to the form the target field stores. Single-valued placeholders
 * take the first row through lookUpOne, and list placeholders return the whole array. Module
 * settings come from setting, which turns a stored id into a record only when the field references
 * an entity. Several look-ups filter on SDPAPIUtil.getCurrentUser(), so they depend on the user of
 * the calling thread's API context. Every public method swallows its failure, logs it and yields
 * null.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPAccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The values of PlaceHolder's look-ups, each as the field holds it: a record of the entity the field
 * refers to, else the name for a text field, else the id; a look-up of several gives an Object[]. The
 * current user is SDPAPIUtil.getCurrentUser(). Request statuses are rows of StatusDefinition, approval
 * statuses of ApprovalStatusDefinition; what belongs to modules this program does not hold (vendor,
 * O365 schedules, OLA, worklog) is a setting of the GlobalConfig category PlaceHolder. A failed look-up
 * is logged and gives null.
 */
public class PlaceHolderUtil {

	private static final Logger LOGGER = Logger.getLogger(PlaceHolderUtil.class.getName());
	/**
	 * The class has no fields besides the logger, so the one shared instance is usable from any
	 * thread.
	 */
	private static final PlaceHolderUtil INSTANCE = new PlaceHolderUtil();

	private PlaceHolderUtil() {
	}

	public static PlaceHolderUtil getInstance() {
		return INSTANCE;
	}

	/** The rows of the table that the criteria selects, each as the field holds it. */
	private Object[] lookUp(Field field, String table, String idColumn, String nameColumn, Criteria criteria) {
		// An empty list yields an empty array when no row matches, while null is kept for a failed
		// query; callers can tell "none" from "error".
		List<Object> values = new ArrayList<>();
		try {
			Iterator<Row> rows = DataAccessUtil.getInstance().get(table, criteria).getRows(table);
			while (rows.hasNext()) {
				Row row = rows.next();
				// The id column is always read, even for a text field, because a referencing field
				// is built from the id.
				Long id = row.getLong(idColumn);
				// For a status row with id 2 and name "Open": a field referring to an entity gets
				// getTempObject(refEntity, 2), a text field gets "Open", and any other field, or a
				// null field, gets 2L. Where the name column equals the id column, as for sites
				// and groups, a text field also receives the id.
				values.add(field != null && field.getRefEntity() != null ? EntityBeanUtil.getTempObject(field.getRefEntity(), id)
						: field != null && field.isStringInDB() ? row.get(nameColumn) : id);
			}
		} catch (Exception e) {
			// Any exception, including a missing table or column, ends the whole look-up, so rows
			// read before the failure are dropped.
			LOGGER.log(Level.SEVERE, "Unable to look up the values of " + table, e);
			return null;
		}
		return values.toArray();
	}

	/** The first value of the look-up, or null. */
	private Object lookUpOne(Field field, String table, String idColumn, String nameColumn, Criteria criteria) {
		Object[] values = lookUp(field, table, idColumn, nameColumn, criteria);
		// "First" is whatever order DataAccessUtil returns the rows in, because no sort is
		// applied.
		return values == null || values.length == 0 ? null : values[0];
	}

	private Object status(Field field, String column, Object value) {
		// Used both by name and by STATUSTYPE. A type such as "cancelled" may match several rows,
		// and only the first is kept.
		return lookUpOne(field, "StatusDefinition", "STATUSID", "STATUSNAME", new Criteria(Column.getColumn("StatusDefinition", column), value, QueryConstants.EQUAL));
	}

	private Object[] statuses(Field field, Criteria criteria) {
		return lookUp(field, "StatusDefinition", "STATUSID", "STATUSNAME", criteria);
	}

	private Criteria statusType(String type) {
		return new Criteria(Column.getColumn("StatusDefinition", "STATUSTYPE"), type, QueryConstants.EQUAL);
	}

	private Object approvalStatus(Field field, String name) {
		return lookUpOne(field, "ApprovalStatusDefinition", "STATUSID", "STATUSNAME",
				new Criteria(Column.getColumn("ApprovalStatusDefinition", "STATUSNAME"), name, QueryConstants.EQUAL));
	}

	private Object user(Field field, Long userId) {
		return lookUpOne(field, "AaaUser", "USER_ID", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL));
	}

	private Criteria ofCurrentUser(String table, String column) {
		// The current user is read at the moment the criteria is built, so it reflects the API
		// context of the calling thread.
		return new Criteria(Column.getColumn(table, column), SDPAPIUtil.getCurrentUser(), QueryConstants.EQUAL);
	}

	/** A setting of the GlobalConfig category PlaceHolder, as the field holds it; null when it is not set. */
	private Object setting(Field field, String parameter) {
		try {
			String value = GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, "PlaceHolder");
			// Only a referencing field turns the value into a record, through Long.valueOf. A
			// non-numeric value there throws NumberFormatException, which is caught below and
			// gives null. A null field, as from getVendorId, always gets the raw string.
			return value != null && field != null && field.getRefEntity() != null ? EntityBeanUtil.getTempObject(field.getRefEntity(), Long.valueOf(value)) : value;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to read the setting " + parameter, e);
			return null;
		}
	}

	public Object getDefaultO365ScheduleStatus(Field field) {
		return setting(field, "O365_SCHEDULE_DEFAULT_STATUS");
	}

	public Object getSystemUser(Field field) {
		try {
			// The system user's id is looked up in AaaUser, so a text field receives that user's
			// FIRST_NAME.
			return user(field, ServiceDeskUtil.getInstance().getSystemUser());
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to look up the system user", e);
			return null;
		}
	}

	/** The sites the current user is mapped to. */
	public Object getSitesForUser(Field field) {
		// Returns an Object[], possibly empty, with one entry per mapping row of the current user.
		return lookUp(field, "UserSiteMapping", "SITEID", "SITEID", ofCurrentUser("UserSiteMapping", "USERID"));
	}

	/** The support groups the current user is a technician of. */
	public Object getGroupsForUser(Field field) {
		return lookUp(field, "Queue_Technician", "QUEUEID", "QUEUEID", ofCurrentUser("Queue_Technician", "TECHNICIANID"));
	}

	public Object getDepartmentForUser(Field field) {
		// A user with several department rows gets only the first.
		return lookUpOne(field, "UserDepartment", "DEPTID", "DEPTID", ofCurrentUser("UserDepartment", "USERID"));
	}

	public Object getPendingStatuses(Field field) {
		return statuses(field, statusType("pending"));
	}

	/** The pending statuses that do not stop the timer. */
	public Object getAllTimerRunningStatuses(Field field) {
		// The combined criteria selects rows whose type is pending and whose STOPTIMER is false. A
		// pending status with STOPTIMER true is left out.
		return statuses(field, statusType("pending").and(new Criteria(Column.getColumn("StatusDefinition", "STOPTIMER"), false, QueryConstants.EQUAL)));
	}

	public Object getCompletedStatuses(Field field) {
		return statuses(field, statusType("completed"));
	}

	public Object getCancelledStatus(Field field) {
		// Selects by type rather than by name, unlike the Open, Closed and Onhold look-ups below.
		return status(field, "STATUSTYPE", "cancelled");
	}

	public Object getApprovedStatus(Field field) {
		return approvalStatus(field, "Approved");
	}

	public Object getPendingApprovalStatus(Field field) {
		return approvalStatus(field, "Pending Approval");
	}

	public Object getPendingClarificationStatus(Field field) {
		return approvalStatus(field, "Pending Clarification");
	}

	public Object getRejectedStatus(Field field) {
		return approvalStatus(field, "Rejected");
	}

	/** The changes of the current user: those he owns. */
	public Object getMyChanges(Field field) {
		// Returns the current user's AaaUser record, the same look-up as getSystemUser but for
		// SDPAPIUtil.getCurrentUser().
		return user(field, SDPAPIUtil.getCurrentUser());
	}

	public Object getWorklogIncludeNonOperationalHrs(Field field) {
		return setting(field, "WORKLOG_INCLUDE_NON_OPERATIONAL_HOURS");
	}

	public Object getOpenStatus(Field field) {
		return status(field, "STATUSNAME", "Open");
	}

	public Object getClosedStatus(Field field) {
		return status(field, "STATUSNAME", "Closed");
	}

	public Object getOnholdStatus(Field field) {
		return status(field, "STATUSNAME", "Onhold");
	}

	public Object getOLATimer(Field field) {
		return setting(field, "OLA_TIMER");
	}

	public Object getOLAStatusID(Field field) {
		return setting(field, "OLA_STATUS");
	}

	/** The department of the current user as a requester. */
	public Object getRequesterDepartment(Field field) {
		// Delegates entirely, so it always gives the same value as getDepartmentForUser.
		return getDepartmentForUser(field);
	}

	/** The site of the current user's department, as a requester: his account. */
	public Object getRequesterSite(Field field) {
		return getUserAccount(field);
	}

	public Object getUserAccount(Field field) {
		try {
			// The requester account id from MSPAccountUtil becomes the ORG_ID filter on
			// SDOrganization. A text field gets NAME and a referencing field gets an account
			// record.
			Long site = MSPAccountUtil.getInstance().getRequesterAccount(SDPAPIUtil.getCurrentUser());
			return lookUpOne(field, "SDOrganization", "ORG_ID", "NAME", new Criteria(Column.getColumn("SDOrganization", "ORG_ID"), site, QueryConstants.EQUAL));
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to look up the account of the user", e);
			return null;
		}
	}

	public Object getVendorId() {
		// No field is passed, so the setting is always returned as its stored string.
		return setting(null, "VENDORID");
	}
}
