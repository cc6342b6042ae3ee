/*
 * Gathers helpers for the mail senders and fetchers: finding the configured server row and proxy,
 * mapping send failures to MailErrorCodes and their texts, building response JSON, caching, and
 * copying settings between help desks. getMailServerRow picks the table from the direction and
 * mail type through getMailServerTable, and getProxy and getIncomingMailAliases build on it. The
 * exception mappers share hasCause, which walks an exception's cause chain, so a failure is
 * classified by any cause it wraps. The instance id is created on first use and kept in
 * GlobalConfig, so later calls and restarts return the same value.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailErrorCodes;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.cert.CertificateException;
import java.util.Iterator;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.mail.internet.AddressException;
import javax.net.ssl.SSLException;

import microsoft.exchange.webservices.data.core.enumeration.misc.error.ServiceError;
import microsoft.exchange.webservices.data.core.exception.service.remote.ServiceResponseException;

import org.json.JSONObject;

/** Settings, texts and checks shared by the mail senders and fetchers. */
public class MailUtilities {

	private static final Logger LOGGER = Logger.getLogger(MailUtilities.class.getName());
	private static final MailUtilities INSTANCE = new MailUtilities();
	/**
	 * Entity group whose members share one history view; isMailEntity and
	 * getAdditionalEntityCriteria use it.
	 */
	private static final String MAIL_GROUP = "mail";

	private MailUtilities() {
	}

	public static MailUtilities getInstance() {
		return INSTANCE;
	}

	/**
	 * Drops the control characters that XML 1.0 does not allow (all below a space except tab,
	 * line feed and carriage return), since the mail goes out inside a SOAP message. Null stays
	 * null.
	 */
	public String sanitizeContent(String content) {
		return content == null ? null : content.replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F]", "");
	}

	/**
	 * The id of this installation, sent in the sdp-instance-id header of system mails so that the
	 * mail fetcher can tell them from other mail. It is made on first use and kept in GlobalConfig;
	 * null when it cannot be read or stored.
	 */
	public String getInstanceIdHeaderValue() {
		try {
			String instanceId = GlobalConfigUtil.getInstance().getGlobalConfigValue("INSTANCE_ID", "MailSettings");
			// Only the first call finds no row; it stores a random UUID, so every later call
			// returns that same value.
			if (instanceId == null) {
				instanceId = UUID.randomUUID().toString();
				Row row = new Row("GlobalConfig");
				row.set("CATEGORY", "MailSettings");
				row.set("PARAMETER", "INSTANCE_ID");
				row.set("PARAMVALUE", instanceId);
				DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
				dataObject.addRow(row);
				ResourcesUtil.getInstance().add(dataObject);
			}
			return instanceId;
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Unable to get the instance id", e);
			return null;
		}
	}

	/** E.g. ("outgoing", "ews", BASIC) → OUTGOING_EWS_BASIC_MAIL_SERVER, whatever the case given. */
	public String getCustomTrustStoreModuleName(String direction, String protocol, MailAuthType authType) {
		// A null authType throws NullPointerException from name().
		return (direction + "_" + protocol + "_" + authType.name() + "_MAIL_SERVER").toUpperCase();
	}

	/** The response_status of a mail operation: its status ("success" or "failure") and message. */
	public static JSONObject constructResponseMessage(String status, String message) {
		JSONObject response = new JSONObject();
		response.put("status", status);
		response.put("message", message);
		return response;
	}

	/** The same, with the detail of a failure. */
	public static JSONObject constructResponseMessage(String status, String message, String detail) {
		// JSONObject.put returns the same object, so the detail is added to the two-field response
		// and that response is returned.
		return constructResponseMessage(status, message).put("detail", detail);
	}

	/**
	 * A failure through the proxy: no connection (the proxy or, through it, the server cannot be
	 * reached) is CONNECTION_ERROR; anything else is mapped as for the protocol.
	 */
	public int getErrorIdForProxyException(Exception ex, String protocol) {
		LOGGER.log(Level.INFO, "Mail failure of {0} through the proxy: {1}", new Object[]{protocol, ex.toString()});
		// SSLException is itself an IOException, so it is excluded here. Certificate failures
		// through the proxy then fall through to the EWS mapping and become
		// CUSTOM_TRUSTSTORE_ERROR, while a wrapped ConnectException, for example, gives
		// CONNECTION_ERROR.
		if (hasCause(ex, IOException.class) && !hasCause(ex, SSLException.class)) {
			return MailErrorCodes.CONNECTION_ERROR;
		}
		return getEWSErrorIdForException(ex);
	}

	/**
	 * An untrusted server certificate is CUSTOM_TRUSTSTORE_ERROR (a custom trust store fixes it), a
	 * server that cannot be reached is CONNECTION_ERROR, a malformed address
	 * or a recipient the server refuses WRONGLY_FORMATTED_ADDRESS, and anything else MAIL_SENDING_FAILED.
	 */
	public int getEWSErrorIdForException(Exception ex) {
		// The order decides the result when a cause chain holds more than one of these types:
		// certificate causes win over connection causes, which win over address causes.
		if (hasCause(ex, SSLException.class) || hasCause(ex, CertificateException.class)) {
			return MailErrorCodes.CUSTOM_TRUSTSTORE_ERROR;
		}
		if (hasCause(ex, ConnectException.class) || hasCause(ex, UnknownHostException.class) || hasCause(ex, SocketTimeoutException.class)) {
			return MailErrorCodes.CONNECTION_ERROR;
		}
		// && binds tighter than ||, so this matches an AddressException anywhere in the chain, or
		// ex itself being a ServiceResponseException with ErrorInvalidRecipients. A wrapped
		// ServiceResponseException is not examined.
		if (hasCause(ex, AddressException.class) || ex instanceof ServiceResponseException
				&& ((ServiceResponseException) ex).getErrorCode() == ServiceError.ErrorInvalidRecipients) {
			return MailErrorCodes.WRONGLY_FORMATTED_ADDRESS;
		}
		return MailErrorCodes.MAIL_SENDING_FAILED;
	}

	/** The text of the error id (key sdp.mail.error.<id>), or that of MAIL_SENDING_FAILED. */
	public String getMailErrorMessage(int errorId) {
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(null);
		String key = "sdp.mail.error." + errorId;
		// An id that has no text in the bundle falls back to the MAIL_SENDING_FAILED text; if that
		// key is missing too, getString throws MissingResourceException.
		return bundle.getString(bundle.containsKey(key) ? key : "sdp.mail.error." + MailErrorCodes.MAIL_SENDING_FAILED);
	}

	private static boolean hasCause(Throwable ex, Class<? extends Throwable> type) {
		// The walk starts at ex itself, so hasCause(e, e.getClass()) is true, and then follows
		// getCause until it reaches null.
		for (Throwable cause = ex; cause != null; cause = cause.getCause()) {
			if (type.isInstance(cause)) {
				return true;
			}
		}
		return false;
	}

	/** Whether the entity is one of the mail settings (group "mail"), which share one history. */
	public static boolean isMailEntity(Entity entity) {
		return MAIL_GROUP.equalsIgnoreCase(entity.getGroup());
	}

	/** The history rows of all the mail entities. */
	public static Criteria getAdditionalEntityCriteria(Entity entity, boolean isHistory) {
		// An IN test on the ENTITY column of the entity's history table over every mail-group
		// name, so the history of one mail setting lists the changes to all of them.
		return new Criteria(Column.getColumn(entity.getHistoryTable(), "ENTITY"), Entity.getNamesInGroup(MAIL_GROUP).toArray(), QueryConstants.IN);
	}

	/** Copies the default help desk's outgoing mail settings as those of the current desk. */
	public void migrateDefaultOutgoingSettings() throws Exception {
		// ISDEFAULT marks the default help desk, and the first matching HELPDESKID is the one
		// copied from.
		Object defaultDesk = ResourcesUtil.getInstance().get("HelpDesk", new Criteria(Column.getColumn("HelpDesk", "ISDEFAULT"), Boolean.TRUE, QueryConstants.EQUAL))
				.getFirstValue("HelpDesk", "HELPDESKID");
		Iterator<Row> servers = MDHSettings.getInstance()
				.getAllHelpdeskData("OutgoingEWSServer", new Criteria(Column.getColumn("OutgoingEWSServer", "HELPDESKID"), defaultDesk, QueryConstants.EQUAL))
				.getRows("OutgoingEWSServer");
		DataObject copies = ResourcesUtil.getInstance().constructDataObject();
		while (servers.hasNext()) {
			Row server = servers.next();
			Row copy = new Row("OutgoingEWSServer");
			for (String column : server.getColumns()) {
				// SERVERID is left unset so that the copy does not carry the source row's id.
				if (!"SERVERID".equalsIgnoreCase(column)) {
					copy.set(column, server.get(column));
				}
			}
			// The copy belongs to the help desk set on the current thread, so this must run with
			// that desk set in MDHThreadLocal.
			copy.set("HELPDESKID", MDHThreadLocal.getHelpdesk());
			copies.addRow(copy);
		}
		// All the copies are added in one call after the loop.
		MDHSettings.getInstance().addAllHelpdeskData(copies);
		LOGGER.log(Level.INFO, "Outgoing mail settings copied for help desk {0}: {1}", new Object[] {MDHThreadLocal.getHelpdesk(), copies.size("OutgoingEWSServer")});
	}

	/** Removes the organisation's outgoing mail settings: those of no help desk. */
	public void deleteESMOutgoingSettings() throws Exception {
		// A null value with EQUAL selects the rows that have no HELPDESKID, leaving each help
		// desk's own rows in place.
		SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.delete(new Criteria(Column.getColumn("OutgoingEWSServer", "HELPDESKID"), null, QueryConstants.EQUAL));
	}

	/** Null or empty. */
	public static boolean isNullOrEmptyString(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * The configured mail server of the direction and type ("javamail", "ews" or "graph") when it
	 * signs in with the auth type (Graph always with OAuth); a NullPointerException "No mail server
	 * row configured ..." otherwise.
	 */
	public static Row getMailServerRow(boolean isIncoming, String mailType, MailAuthType authType) throws DataAccessException {
		String table = getMailServerTable(isIncoming, mailType);
		// GraphMailServer holds both directions in one table, told apart by ISINCOMING, and
		// ignores authType; the EWS and JavaMail tables are filtered by the auth type's id
		// instead.
		Criteria criteria = "GraphMailServer".equals(table) ? new Criteria(Column.getColumn(table, "ISINCOMING"), isIncoming, QueryConstants.EQUAL)
				: new Criteria(Column.getColumn(table, "AUTHTYPEID"), authType.getId(), QueryConstants.EQUAL);
		// Outgoing JavaMail and unknown mail types map to no table, so they also end in the
		// NullPointerException below; for example, outgoing "javamail" always throws.
		Row row = table == null ? null : DataAccessUtil.getInstance().get(table, criteria).getFirstRow(table);
		if (row == null) {
			throw new NullPointerException("No mail server row configured for " + (isIncoming ? "incoming " : "outgoing ") + mailType + " with " + authType);
		}
		return row;
	}

	private static String getMailServerTable(boolean isIncoming, String mailType) {
		if ("graph".equalsIgnoreCase(mailType)) {
			return "GraphMailServer";
		}
		if ("ews".equalsIgnoreCase(mailType)) {
			return isIncoming ? "IncomingEWSServer" : "OutgoingEWSServer";
		}
		// JavaMail has only an incoming table here; outgoing "javamail" gives null.
		return isIncoming && "javamail".equalsIgnoreCase(mailType) ? "IncomingMailServer" : null;
	}

	/** The installation's proxy when that mail server uses one (its PROXYID is set), else null. */
	public static Proxy getProxy(boolean isIncoming, String mailType, MailAuthType authType) throws DataAccessException {
		// PROXYID only says whether a proxy is used; the host and port always come from the
		// installation-wide proxy details. The server row is looked up first, so a missing row
		// throws before any proxy is read.
		HashMap<String, String> proxy = getMailServerRow(isIncoming, mailType, authType).getLong("PROXYID") == null ? null : HttpClientUtil.fetchProxyDetails();
		// The port goes through Integer.parseInt, so a missing or non-numeric proxyPort throws
		// NumberFormatException.
		return proxy == null ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxy.get("proxyHost"), Integer.parseInt(proxy.get("proxyPort"))));
	}

	/** The incoming server in use: "javamail", "ews" or "graph" (GlobalConfig MailSettings INCOMING_SERVER). */
	public String getSelectedIncomingServer() throws DataAccessException {
		return GlobalConfigUtil.getInstance().getGlobalConfigValue("INCOMING_SERVER", "MailSettings");
	}

	public DataObject getEnabledIncomingJavaMailServer() throws DataAccessException {
		return DataAccessUtil.getInstance().get("IncomingMailServer", null);
	}

	public DataObject getEnabledIncomingEwsMailServer() throws DataAccessException {
		return DataAccessUtil.getInstance().get("IncomingEWSServer", null);
	}

	/** The addresses of the incoming mailbox in use (its EMAILID), trimmed, in lower case and joined by commas. */
	public String getIncomingMailAliases() throws DataAccessException {
		String emails = getMailServerRow(true, getSelectedIncomingServer(), MailAuthType.OAUTH).getString("EMAILID");
		return Arrays.stream(emails.split(",")).map(email -> email.trim().toLowerCase()).collect(Collectors.joining(","));
	}

	/** The thread works on the enterprise-wide directory, not on one help desk. */
	public static boolean isESMOperation() {
		return MDHThreadLocal.isESMDirectory();
	}

	/** The incoming Graph mailbox (GraphMailServer); with enabledOnly, only when Graph is the incoming server in use. */
	public static DataObject getIncomingGraphMailServer(boolean enabledOnly) throws DataAccessException {
		// When Graph is not the selected incoming server, an empty DataObject is returned instead
		// of null, so callers can test it the same way as a query result.
		if (enabledOnly && !"graph".equalsIgnoreCase(getInstance().getSelectedIncomingServer())) {
			return DataAccessUtil.getInstance().constructDataObject();
		}
		return DataAccessUtil.getInstance().get("GraphMailServer", new Criteria(Column.getColumn("GraphMailServer", "ISINCOMING"), true, QueryConstants.EQUAL));
	}

	public static DataObject getOutgoingGraphMailServer() throws DataAccessException {
		return DataAccessUtil.getInstance().get("GraphMailServer", new Criteria(Column.getColumn("GraphMailServer", "ISINCOMING"), false, QueryConstants.EQUAL));
	}

	/** The current help desk's cached value; null when it is not cached or one of its tables was written since. */
	public Object getFromCache(String key, List<String> tableNames) {
		return CacheUtil.getFromCache(key);
	}

	public void addToCache(String key, Object value, List<String> tableNames) {
		CacheUtil.addToCache(key, value, tableNames);
	}

	/** A flag of the mail settings such as maildebug (CommonMailProperties); false when it is not set. */
	public Boolean getCommonMailProperty(String name) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("CommonMailProperties", "PROPERTYNAME"), name, QueryConstants.EQUAL);
		// Boolean.valueOf gives true only for "true" in any case; null or any other text gives
		// false.
		return Boolean.valueOf((String) DataAccessUtil.getInstance().get("CommonMailProperties", criteria).getFirstValue("CommonMailProperties", "PROPERTYVALUE"));
	}

	/** The MAILCONFIG rows (category, parameter, value), cached until the table is written. */
	public DataObject getMailConfigCache() throws DataAccessException {
		// The cache key and the table name are both MAILCONFIG, so a write to that table drops the
		// entry and the next call reloads it.
		return CacheUtil.getTableCache("MAILCONFIG", "MAILCONFIG");
	}
}
