/*
 * Answers questions about help desks by reading the HelpDesk table afresh on each call, and
 * questions about tables from their metadata definitions: a table is per desk when it has a
 * HELPDESKID column. getDynamicTableName combines both with the thread's desk from MDHThreadLocal
 * to pick a desk's own copy of a table. The single instance also holds the id of the desk whose
 * creation is under way, which MDHFactory sets and clears around its create hooks.
 */
package com.calvodex.mdh;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The help desks of the installation (table HelpDesk). A table whose rows belong to a desk has a
 * HELPDESKID column; a desk other than the default one may keep its own copy <Table>_<id>.
 */
public class MDHSettings {

	private static final MDHSettings INSTANCE = new MDHSettings();
	private static final String HELPDESK_COLUMN = "HELPDESKID";

	/**
	 * One value for the whole program, not one per thread; it is volatile so that every thread
	 * sees the latest value set.
	 */
	private volatile Long newHelpDeskId;

	private MDHSettings() {
	}

	public static MDHSettings getInstance() {
		return INSTANCE;
	}

	/** Whether the installation has more than one help desk. */
	public boolean isMDHSetup() throws DataAccessException {
		// One desk, or none, does not count as a multi-desk setup.
		return getHelpdeskStatusNameDetails().size() > 1;
	}

	public boolean isMDHTable(String tableName) {
		TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
		// A table the metadata doesn't know is not a desk table.
		return definition != null && definition.hasColumn(HELPDESK_COLUMN);
	}

	/** A desk table whose rows may also have no desk, i.e. be shared by all desks. */
	public boolean isReferredNullableMDHTable(String tableName) {
		return isMDHTable(tableName) && MetaDataUtil.getTableDefinitionByName(tableName).isNullable(HELPDESK_COLUMN);
	}

	/**
	 * Returns true as soon as one table in the list is a desk table; a null list and null entries
	 * count as no table.
	 */
	public boolean isMDHTableInvolvedInMickeyCache(List tableNames) {
		if (tableNames != null) {
			for (Object tableName : tableNames) {
				if (tableName != null && isMDHTable(tableName.toString())) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isDefaultHelpdesk(Long helpdeskId) {
		// Reads every desk row on each call. An unknown id, or an ISDEFAULT that is false or
		// unset, gives false.
		Row desk = getHelpdeskDetails().get(helpdeskId);
		return desk != null && Boolean.TRUE.equals(desk.getBoolean("ISDEFAULT"));
	}

	/** Each desk's HelpDesk row by its id; a failed read is an IllegalStateException. */
	public Map<Long, Row> getHelpdeskDetails() {
		Map<Long, Row> desks = new LinkedHashMap<>();
		try {
			// With no criteria this reads every HelpDesk row, and the map keeps the order the rows
			// arrive in. The checked DataAccessException is wrapped as an unchecked one, so
			// callers need no throws clause.
			DataAccessUtil.getInstance().get("HelpDesk", null).getRows("HelpDesk").forEachRemaining(row -> desks.put(row.getLong(HELPDESK_COLUMN), row));
		} catch (DataAccessException e) {
			throw new IllegalStateException(e);
		}
		return desks;
	}

	/** The current desk's copy of the table where it has one, else the table itself. */
	public String getDynamicTableName(String tableName) throws DataAccessException {
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		// All four conditions must hold: a thread desk, a desk table, a desk that isn't the
		// default, and a defined copy. Example: table WorkOrder on desk 7, which is not the
		// default, with WorkOrder_7 defined, gives WorkOrder_7; on the default desk, or with no
		// copy defined, it stays WorkOrder.
		if (helpdeskId != null && isMDHTable(tableName) && !isDefaultHelpdesk(helpdeskId)
				&& MetaDataUtil.getTableDefinitionByName(tableName + "_" + helpdeskId) != null) {
			return tableName + "_" + helpdeskId;
		}
		return tableName;
	}

	/** Each desk's id and status. */
	public Map<Long, String> getHelpdeskStatusNameDetails() throws DataAccessException {
		Map<Long, String> details = new LinkedHashMap<>();
		// Unlike getHelpdeskDetails, this passes a failed read on as a DataAccessException.
		Iterator<Row> rows = DataAccessUtil.getInstance().get("HelpDesk", null).getRows("HelpDesk");
		while (rows.hasNext()) {
			Row row = rows.next();
			details.put(row.getLong(HELPDESK_COLUMN), row.getString("STATUS"));
		}
		return details;
	}

	public boolean isHelpDeskCreationInProcess() {
		return newHelpDeskId != null;
	}

	/** The id of the desk being created, while its creation is in process. */
	public Long getNewHelpDeskId() {
		return newHelpDeskId;
	}

	/** Whether this is the asset-management build. */
	public boolean isAssetBuild() throws DataAccessException {
		return com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().isAssetBuild();
	}

	/** The rows of the table that the criteria selects, in whichever help desk they are. */
	public DataObject getAllHelpdeskData(String tableName, Criteria criteria) throws DataAccessException {
		return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.get(tableName, criteria);
	}

	/** Adds the rows as they are, each keeping the HELPDESKID it has. */
	public void addAllHelpdeskData(DataObject dataObject) throws DataAccessException {
		SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITH_NOTIFICATION.add(dataObject);
	}

	/** Marks the desk as the one being created; null when its creation is over. */
	public void setNewHelpDeskId(Long helpdeskId) {
		newHelpDeskId = helpdeskId;
	}

	/** The rows that the query selects, in whichever help desk they are. */
	public DataObject getAllHelpdeskData(SelectQuery query) throws DataAccessException {
		return SDPersistenceBeanUtil.ALL_PORTAL_PERSISTENCE_WITHOUT_NOTIFICATION.get(query);
	}

	/** The help desk of a record: records carry no desk of their own here, so it is the current desk, else the default one. */
	public Long getHelpdeskId(Long moduleId) {
		// The moduleId is not used. The thread's desk wins; otherwise the first desk row marked
		// ISDEFAULT is used, and the result is null when no row is marked.
		if (MDHThreadLocal.getHelpdesk() != null) {
			return MDHThreadLocal.getHelpdesk();
		}
		for (Row desk : getHelpdeskDetails().values()) {
			if (Boolean.TRUE.equals(desk.getBoolean("ISDEFAULT"))) {
				return desk.getLong(HELPDESK_COLUMN);
			}
		}
		return null;
	}

	public Object getHelpdeskName(Long helpdeskId) {
		// An unknown id finds no row, so calling get on it throws a NullPointerException;
		// getHelpdeskStatus behaves the same way.
		return getHelpdeskDetails().get(helpdeskId).get("NAME");
	}

	public Object getHelpdeskStatus(Long helpdeskId) {
		return getHelpdeskDetails().get(helpdeskId).get("STATUS");
	}

	/** Whether the user owns the desk, i.e. holds its SDAdmin role. */
	public boolean isPortalOwnerForHelpdesk(Long helpdeskId, Long userId) throws Exception {
		// The user counts as owner when their id is a key of the desk's SDAdmin list.
		return MDHUtil.getInstance().getSDAdminList(helpdeskId).containsKey(userId);
	}
}
