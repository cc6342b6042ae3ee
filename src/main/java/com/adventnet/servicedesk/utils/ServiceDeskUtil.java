/*
 * Gathers the identity, role, site, licence and settings lookups that the rest of the program
 * needs. The current user and help desk come from MDHThreadLocal, so the results of the
 * no-argument methods depend on the calling thread. All role checks funnel into
 * isUserContainsRole(Long, String), and the site restriction builds on that check plus
 * UserSiteMapping. Settings go through GlobalConfigUtil, and most lookups query the database on
 * each call; only getUserFromLRUCache and the two table caches keep results between calls.
 */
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
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ServiceDeskUtil {

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	private ServiceDeskUtil() {
	}

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public static boolean isMSPLicense() {
		// The edition flags are asked of LicenseStandIn on every call, not stored.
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
		// This is whatever user was set on the calling thread, so background threads without one
		// get null.
		return MDHThreadLocal.getUserId();
	}

	/** The current user's login, or null. */
	public Long getLoginId() throws DataAccessException {
		Long userId = getUserId();
		if (userId == null) {
			return null;
		}
		// A user with no AaaLogin row yields null; with several rows, the first returned LOGIN_ID
		// is used.
		return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL), "LOGIN_ID");
	}

	/** The user of the login, or null. */
	public Long getUserIdForLogin(Long loginId) throws DataAccessException {
		return (Long) DBUtilities.getInstance().getResultObject("AaaLogin", new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), loginId, QueryConstants.EQUAL), "USER_ID");
	}

	/** The user's SDUser and UserDepartment rows, kept in the LRU cache until those tables change. */
	public DataObject getUserFromLRUCache(Long userId) throws DataAccessException {
		DataObject user = (DataObject) CacheUtil.getFromLRUCache("SDUSER_CACHE", userId);
		// On a miss, the rows are read through DataAccessUtil and stored in SDUSER_CACHE under the
		// user id; a hit skips the database.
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
		// SimpleDateFormat keeps mutable state, so one is built per call rather than shared across
		// threads. It uses the JVM's default locale and time zone, with hh as the 12-hour clock
		// and a as the AM/PM marker. For example, 0 in UTC gives "Jan 1 1970, 12:00 AM".
		return new SimpleDateFormat("MMM d yyyy, hh:mm a").format(new Date(time));
	}

	/** The folder that holds the fileAttachments folder: the server home. */
	public String getAttachmentPath() {
		// Returns the same directory as getServerHomeDir.
		return SDDataManager.getInstance().getRootDir();
	}

	/**
	 * Whether the current user holds the role in the current help desk (or in all desks, for a
	 * role given without one).
	 */
	public boolean isUserContainsRole(String roleName) throws DataAccessException {
		return isUserContainsRole(getUserId(), roleName);
	}

	/** Whether the user holds the role in the current help desk (or in all desks). */
	public boolean isUserContainsRole(Long userId, String roleName) throws DataAccessException {
		// No user means no role, so a thread without a signed-in user fails every role check.
		if (userId == null) {
			return false;
		}
		// The chain from AaaLogin to AaaAccount to SDAuthorizedRole to AaaRole uses only inner
		// joins, so a role counts only when every link exists. The answer is whether any AaaRole
		// row survives.
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
		// Without a current help desk, a grant in any desk counts. With one, the grant must be for
		// that desk or have a null HELPDESKID. For example, a role granted only in desk 2 is
		// denied while desk 3 is current, but allowed when no desk is set.
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if (helpdeskId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), null, QueryConstants.EQUAL)));
		}
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query).containsTable("AaaRole");
	}

	/** Whether this is the asset-management build (GlobalConfig SERVER/BUILD_TYPE "asset"). */
	public boolean isAssetBuild() throws DataAccessException {
		return "asset".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_TYPE", "SERVER"));
	}

	/** The sites the user is mapped to (UserSiteMapping); none means no restriction. */
	public Vector<Long> getUserSiteMappingCache(Long userId) throws DataAccessException {
		// Queries UserSiteMapping on every call, and nothing is kept between calls. Sites appear
		// in the order the rows are returned.
		Vector<Long> sites = new Vector<>();
		Iterator<com.adventnet.persistence.Row> rows = DataAccessUtil.getInstance()
				.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "USERID"), userId, QueryConstants.EQUAL)).getRows("UserSiteMapping");
		while (rows.hasNext()) {
			sites.add(rows.next().getLong("SITEID"));
		}
		return sites;
	}

	/** A user other than an administrator is restricted to the sites he is mapped to, if any. */
	public boolean doesUserHaveSiteRestriction() throws DataAccessException {
		return isUserSiteRestricted(getUserId());
	}

	private boolean isUserSiteRestricted(Long userId) throws DataAccessException {
		// False for a null user or an SDAdmin in the current help desk. Otherwise it is true only
		// when at least one site is mapped, so an unmapped technician sees every site.
		return userId != null && !isUserContainsRole(userId, "SDAdmin") && !getUserSiteMappingCache(userId).isEmpty();
	}

	/** The table's rows of the user's sites and of no site, for a restricted user; else null. */
	public Criteria getSiteRestrictionCriteria(Long userId, String tableName) throws DataAccessException {
		if (!isUserSiteRestricted(userId)) {
			return null;
		}
		// The mapping is read again here, and tableName must have a SITEID column. A user mapped
		// to sites 3 and 5 gets SITEID IN (3, 5) OR SITEID = null, so records tied to no site stay
		// visible to him.
		return new Criteria(Column.getColumn(tableName, "SITEID"), getUserSiteMappingCache(userId).toArray(), QueryConstants.IN)
				.or(new Criteria(Column.getColumn(tableName, "SITEID"), null, QueryConstants.EQUAL));
	}

	/** The seeded user named System, who is recorded for what the program does by itself; null without one. */
	public Long getSystemUser() throws DataAccessException {
		// Matches on FIRST_NAME only; if more than one user has that name, the first row returned
		// is used.
		return (Long) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "FIRST_NAME"), "System", QueryConstants.EQUAL), "USER_ID");
	}

	/** The scheme of the web client's URL, "http" or "https" (GlobalConfig SERVER SCHEME). */
	public String getScheme() throws DataAccessException {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SCHEME", "SERVER");
	}

	/** The host and port of the web client's URL, e.g. localhost:8080 (GlobalConfig SERVER SD_WEB_URL). */
	public String getSDWebUrl() throws DataAccessException {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("SD_WEB_URL", "SERVER");
	}

	/** Whether the licence holds the module (e.g. "ChangeModule", "Custom Modules"); the licence server is asked every time. */
	public boolean isModuleEnabled(String module) {
		return LicenseStandIn.isModuleLicensed(module);
	}

	/** The class registered under the key (GlobalConfig UTIL_CLASS) to stand in for a utility, made by its no-argument constructor; null when none is. */
	public static Object getUtilClassInstance(String key, Object[] args) throws Exception {
		String className = GlobalConfigUtil.getInstance().getGlobalConfigValue(key, "UTIL_CLASS");
		// A missing setting yields null. Class.forName and the constructor lookup can throw
		// ClassNotFoundException, NoSuchMethodException and the reflection errors, and these pass
		// straight to the caller. Each call makes a new instance.
		return className == null ? null : Class.forName(className).getDeclaredConstructor().newInstance();
	}

	/** Timesheets are not part of this program. */
	public static boolean IS_TIMESHEET_ENABLED = false;

	/** "Technician" for a user who holds the SDAdmin or SDTechnician role, else "Requester". */
	public String getUserType(Long userId) throws DataAccessException {
		// SDAdmin is tried first and short-circuits, so an administrator costs one role query and
		// anyone else two. A null user is a Requester.
		return isUserContainsRole(userId, "SDAdmin") || isUserContainsRole(userId, "SDTechnician") ? "Technician" : "Requester";
	}

	/** Whether the current user is a technician. */
	public boolean isTechnician() throws DataAccessException {
		// This depends on roles in the current help desk, so the same user can be a technician in
		// one desk and a requester in another.
		return "Technician".equals(getUserType(getUserId()));
	}

	/** "Technician" or "Requester": the current user's type. */
	public String getUserType() throws DataAccessException {
		return getUserType(getUserId());
	}

	public static SDAuthorizationUtil getSDAuthorizationUtil() {
		return SDAuthorizationUtil.getInstance();
	}

	/** Whether this is the service desk build (GlobalConfig SERVER/BUILD_TYPE "servicedesk"). */
	public boolean isServiceDeskBuild() throws DataAccessException {
		// equalsIgnoreCase(null) is false, so with no BUILD_TYPE set neither isAssetBuild nor
		// isServiceDeskBuild is true.
		return "servicedesk".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("BUILD_TYPE", "SERVER"));
	}

	/** The server home (server.dir), which holds the conf folder. */
	public String getServerHomeDir() {
		return SDDataManager.getInstance().getRootDir();
	}

	/** Whether this node is a remote server of the installation (GlobalConfig SERVER/REMOTE_SERVER "true"). */
	public boolean isRemoteServer() throws DataAccessException {
		return "true".equalsIgnoreCase(GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOTE_SERVER", "SERVER"));
	}

	/** The login account's stored preference of the name, or null. */
	public String getUserPreference(Long accountId, String prefName) throws DataAccessException {
		// Preferences are keyed by the login account's ACCOUNT_ID, not by the user id.
		Criteria criteria = new Criteria(Column.getColumn("UserPreference", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("UserPreference", "PREFNAME"), prefName, QueryConstants.EQUAL));
		return (String) DBUtilities.getInstance().getResultObject("UserPreference", criteria, "PREFVALUE");
	}

	/** Whether the GlobalConfig setting of the category is "true", e.g. ("ApprovalAction", "RequiresLogin"). */
	public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws DataAccessException {
		// Boolean.parseBoolean ignores case and gives false for null, so an unset setting reads as
		// false and only the text true gives true. The category comes first here, the reverse of
		// the order GlobalConfigUtil takes.
		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue(parameter, category));
	}

	/** Whether the user holds the role in the current help desk (or in all desks). */
	public boolean isUserContainsRole(String roleName, Long userId) throws DataAccessException {
		// This is the same check with the arguments the other way round; a call with a String and
		// then a Long picks this overload.
		return isUserContainsRole(userId, roleName);
	}

	/** The user's name (AaaUser FIRST_NAME), or null. */
	public String getUserName(Long userId) throws DataAccessException {
		// Looks up FIRST_NAME alone, so the result is null when the user has no AaaUser row or no
		// first name.
		return (String) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "FIRST_NAME");
	}

	/** The settings (GlobalConfig rows), from the cache. */
	public DataObject getGlobalConfigCache() throws DataAccessException {
		// Served by CacheUtil under the given cache name, unlike GlobalConfigUtil, which reads the
		// table each time.
		return CacheUtil.getTableCache("GLOBALCONFIG_CACHE", "GlobalConfig");
	}

	/** The technicians of each support group (Queue_Technician rows), from the cache. */
	public DataObject getQueueTechnicianCache() throws DataAccessException {
		return CacheUtil.getTableCache("QUEUE_TECHNICIAN_CACHE", "Queue_Technician");
	}

	/** The technicians mapped to the site (UserSiteMapping): their names by their ids. */
	public Hashtable<Long, String> getAllTechnician(Long siteId) throws DataAccessException {
		Hashtable<Long, String> technicians = new Hashtable<>();
		Iterator<com.adventnet.persistence.Row> rows = DataAccessUtil.getInstance()
				.get("UserSiteMapping", new Criteria(Column.getColumn("UserSiteMapping", "SITEID"), siteId, QueryConstants.EQUAL)).getRows("UserSiteMapping");
		while (rows.hasNext()) {
			// Each mapped user costs up to two role queries plus a name query. Only users typed
			// Technician in the current help desk are kept, and a user mapped twice to the site is
			// stored once.
			Long userId = rows.next().getLong("USERID");
			if ("Technician".equals(getUserType(userId))) {
				technicians.put(userId, getUserName(userId));
			}
		}
		return technicians;
	}

	/** The name of the Windows domain (DomainInfo) that users are imported from, or null. */
	public String getDomainName(Long domainId) throws DataAccessException {
		return (String) DBUtilities.getInstance().getResultObject("DomainInfo", new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), domainId, QueryConstants.EQUAL), "DOMAINNAME");
	}

	/** The time as convertLongToDate shows it, or the default for none; every user sees the server's time zone. */
	public static String getTimeAsString(Long userId, Long time, String defaultValue) {
		// A null time becomes -1, which the next overload turns into the default.
		return getTimeAsString(time == null ? -1L : time, defaultValue);
	}

	/** The time as convertLongToDate shows it, or the default for a negative time (none). */
	public static String getTimeAsString(long time, String defaultValue) {
		// Only negative times count as none, so 0 is formatted as the epoch. A key validity of -1
		// therefore shows as the given default text.
		return time < 0 ? defaultValue : getInstance().convertLongToDate(time);
	}
}
