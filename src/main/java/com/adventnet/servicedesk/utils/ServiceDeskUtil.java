package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.license.LicenseStandIn;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.QueryConstructor;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.util.CacheUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class ServiceDeskUtil {

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	private ServiceDeskUtil() {
	}

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public static boolean isMSPLicense() {
		return LicenseStandIn.isEditionLicensed("MSP");
	}

	public static boolean isSCPLicense() {
		return LicenseStandIn.isEditionLicensed("SCP");
	}

	/** The multi-customer or the service-provider edition. */
	public static boolean isMSPOrSCP() {
		return isMSPLicense() || isSCPLicense();
	}

	/** The current user, or null. */
	public Long getUserId() {
		return MDHThreadLocal.getUserId();
	}

	/** The current user's login, or null. */
	public Long getLoginId() throws DataAccessException {
		Long userId = getUserId();
		if (userId == null) {
			return null;
		}
		DataObject logins = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL));
		return logins.containsTable("AaaLogin") ? logins.getFirstRow("AaaLogin").getLong("LOGIN_ID") : null;
	}

	/** The user of the login, or null. */
	public Long getUserIdForLogin(Long loginId) throws DataAccessException {
		DataObject logins = DataAccessUtil.getInstance().get("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL));
		return logins.containsTable("AaaLogin") ? logins.getFirstRow("AaaLogin").getLong("USER_ID") : null;
	}

	/** The user's SDUser and UserDepartment rows, kept in the LRU cache until those tables change. */
	public DataObject getUserFromLRUCache(Long userId) throws DataAccessException {
		DataObject user = (DataObject) CacheUtil.getFromLRUCache("SDUSER_CACHE", userId);
		if (user == null) {
			boolean[] leftJoins = {false, true};
			user = DataAccessUtil.getInstance().get(QueryConstructor.get(Arrays.asList("SDUser", "UserDepartment"), leftJoins,
					new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL)));
			CacheUtil.addToLRUCache("SDUSER_CACHE", userId, user, Arrays.asList("SDUser", "UserDepartment"));
		}
		return user;
	}

	/** The date and time, e.g. "Dec 15 2026, 06:10 AM": a comma ends the date part. */
	public String convertLongToDate(long time) {
		return new SimpleDateFormat("MMM d yyyy, hh:mm a").format(new Date(time));
	}

	/** The folder that holds the fileAttachments folder: the server home. */
	public String getAttachmentPath() {
		return SDDataManager.getInstance().getRootDir();
	}

	/**
	 * Whether the current user holds the role in the current help desk (or in all desks, for a
	 * role given without one).
	 */
	public boolean isUserContainsRole(String roleName) throws DataAccessException {
		Long userId = getUserId();
		if (userId == null) {
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if (helpdeskId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), null, QueryConstants.EQUAL)));
		}
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query).containsTable("AaaRole");
	}

	/** The seeded user named System, who is recorded for what the program does by itself; null without one. */
	public Long getSystemUser() throws DataAccessException {
		return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL), "USER_ID");
	}
}
