/*
 * Reads module definitions from EntityDefinition, each with its category name from
 * EntityCategories, along with the links from additional fields to modules and report modules. It
 * also changes table columns and foreign keys with DDL. The lookups share two private readers:
 * modules, which builds SDModuleDetail objects, and values, which collects one Long column from
 * the matching rows. Every DDL statement goes through executeDDL, which runs it on its own
 * connection and then calls MetaDataUtil.clear, whether the statement succeeded or not.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DBConnections;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.SDModuleDetail;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The modules of the program (EntityDefinition), the additional fields mapped to them
 * (EntityFieldMapping), their report modules, and the columns that hold additional fields.
 */
public class CustomModuleUtil {

	/** The delete rules of addForeignKey, by the constants of java.sql.DatabaseMetaData (importedKeyCascade = 0, ...). */
	private static final String[] DELETE_RULES = {"CASCADE", "RESTRICT", "SET NULL", "NO ACTION", "SET DEFAULT"};

	private CustomModuleUtil() {
	}

	/** The module of that id, or null. */
	public static SDModuleDetail getModuleDetails(long entityId) throws DataAccessException {
		// ENTITY_ID should match at most one row, and moduleDetail takes the first either way.
		return moduleDetail(new Criteria(Column.getColumn("EntityDefinition", "ENTITY_ID"), entityId, QueryConstants.EQUAL));
	}

	/** The module of that entity name, or null; unchecked, as the import config asks it where nothing is declared. */
	public static SDModuleDetail getModuleDetails(String entityName) {
		try {
			return moduleDetail(new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), entityName, QueryConstants.EQUAL));
		} catch (DataAccessException e) {
			// A read failure becomes an unchecked IllegalStateException, so this overload and
			// getEntityID declare no checked exception.
			throw new IllegalStateException("Unable to read the module " + entityName, e);
		}
	}

	private static SDModuleDetail moduleDetail(Criteria criteria) throws DataAccessException {
		List<SDModuleDetail> modules = modules(criteria);
		// With several matches the first row read wins, and with none the result is null.
		return modules.isEmpty() ? null : modules.get(0);
	}

	private static List<SDModuleDetail> modules(Criteria criteria) throws DataAccessException {
		List<SDModuleDetail> modules = new ArrayList<>();
		// A null criteria, as passed by getModuleListByPredicate, reads every module.
		Iterator<Row> rows = DataAccessUtil.getInstance().get("EntityDefinition", criteria).getRows("EntityDefinition");
		while (rows.hasNext()) {
			Row row = rows.next();
			// Each module that has a CATEGORY_ID costs one extra query, so reading n modules takes
			// up to n + 1 queries; a null CATEGORY_ID skips the query and gives a null category.
			Object category = row.get("CATEGORY_ID") == null ? null : DBUtilities.getInstance().getResultObject("EntityCategories",
					new Criteria(Column.getColumn("EntityCategories", "CATEGORY_ID"), row.get("CATEGORY_ID"), QueryConstants.EQUAL), "NAME");
			modules.add(new SDModuleDetail(row, (String) category));
		}
		return modules;
	}

	/** The modules that the predicate accepts. */
	public static Collection<SDModuleDetail> getModuleListByPredicate(Predicate<SDModuleDetail> predicate) throws DataAccessException {
		List<SDModuleDetail> modules = modules(null);
		// Keeps only what the predicate accepts; the list is freshly built, so the caller may
		// change it.
		modules.removeIf(predicate.negate());
		return modules;
	}

	/** The id of the entity's module, or null; a failed read is an IllegalStateException. */
	public static Long getEntityID(String entityName) {
		SDModuleDetail module = getModuleDetails(entityName);
		// An unknown name gives null, not an exception.
		return module == null ? null : module.getId();
	}

	/** The entity name of the module, or null. */
	public static String getEntityName(long entityId) throws DataAccessException {
		SDModuleDetail module = getModuleDetails(entityId);
		return module == null ? null : module.getName();
	}

	/** The id of the category of additional fields of that name, or null. */
	public static Long getCategoryId(String categoryName) throws DataAccessException {
		// The cast expects CATEGORY_ID to come back as a Long.
		return (Long) DBUtilities.getInstance().getResultObject("EntityCategories",
				new Criteria(Column.getColumn("EntityCategories", "NAME"), categoryName, QueryConstants.EQUAL), "CATEGORY_ID");
	}

	/** The modules above the module (its parent, the parent's parent, ...), in a list the caller may change. */
	public static List<Long> getParentModules(long entityId) throws DataAccessException {
		List<Long> parents = new ArrayList<>();
		SDModuleDetail module = getModuleDetails(entityId);
		// Walks the parent links one read at a time: if module 5 has parent 3 and 3 has parent 1,
		// which has none, the result is [3, 1].
		Long parentId = module == null ? null : module.getParentId();
		// The contains check stops the walk when a parent repeats, so the links 3 → 1 → 3 still
		// end with [3, 1].
		while (parentId != null && !parents.contains(parentId)) {
			parents.add(parentId);
			parentId = getModuleDetails(parentId).getParentId();
		}
		return parents;
	}

	/** The modules the additional field is mapped to. */
	public static List<Long> getEntitiesForField(long fieldId) throws DataAccessException {
		return values("EntityFieldMapping", new Criteria(Column.getColumn("EntityFieldMapping", "FIELD_ID"), fieldId, QueryConstants.EQUAL), "ENTITY_ID");
	}

	/** The first module the additional field is mapped to, or null. */
	public static Long getEntityIDForField(Long fieldId) throws DataAccessException {
		List<Long> entities = getEntitiesForField(fieldId);
		// No ordering is asked for, so "first" is whichever mapping the read returns first.
		return entities.isEmpty() ? null : entities.get(0);
	}

	/** The report modules of the module. */
	public static List<Long> getReportIdForModule(Long entityId) throws DataAccessException {
		return values("ReportModules", new Criteria(Column.getColumn("ReportModules", "ENTITY_ID"), entityId, QueryConstants.EQUAL), "REPORT_ID");
	}

	/** The report modules of the modules the additional field is mapped to. */
	public static List<Long> getReportModulesForField(Long fieldId) throws DataAccessException {
		List<Long> entities = getEntitiesForField(fieldId);
		// An empty mapping returns at once, so no IN criteria is built over an empty array; a
		// field mapped to modules 4 and 7 gets the report modules of both.
		return entities.isEmpty() ? new ArrayList<>()
				: values("ReportModules", new Criteria(Column.getColumn("ReportModules", "ENTITY_ID"), entities.toArray(), QueryConstants.IN), "REPORT_ID");
	}

	private static List<Long> values(String table, Criteria criteria, String column) throws DataAccessException {
		List<Long> values = new ArrayList<>();
		DataObject dataObject = DataAccessUtil.getInstance().get(table, criteria);
		// One entry per row, in read order, and duplicates stay.
		dataObject.getRows(table).forEachRemaining(row -> values.add(row.getLong(column)));
		return values;
	}

	/** Whether the module runs custom functions before and after its operations (pre/post hooks). */
	public static boolean isPrePostHooksEnabled(Long entityId) throws DataAccessException {
		// Reads the whole list on every call.
		return getModulesWithPrePostHooksEnabled().contains(entityId);
	}

	/** The modules whose pre/post hooks are enabled. */
	public static ArrayList<Long> getModulesWithPrePostHooksEnabled() throws DataAccessException {
		// Copied so that the result is an ArrayList, as the return type requires.
		return new ArrayList<>(values("EntityDefinition", new Criteria(Column.getColumn("EntityDefinition", "PRE_POST_HOOKS"), true, QueryConstants.EQUAL), "ENTITY_ID"));
	}

	/** Whether the licence holds custom modules. */
	public static boolean isCustomModuleEnabled() {
		// The check is the one in the V3 SDPAPIUtil under the key "custom_module", not the one in
		// the sdpapi.util SDPAPIUtil.
		return SDPAPIUtil.validateLicenseForEntity("custom_module");
	}

	/** Adds the column of an additional field to the table. */
	public static void addColumn(String table, String column, String dataType) throws DataAccessException {
		// Identifiers go through quote, but dataType is inserted as written, so it must be
		// complete SQL such as VARCHAR(250); table t and column c then give ALTER TABLE "T" ADD
		// COLUMN "C" VARCHAR(250).
		executeDDL("ALTER TABLE " + quote(table) + " ADD COLUMN " + quote(column) + " " + dataType);
	}

	/** Drops the column (and its foreign keys) from the table. */
	public static void removeColumn(String table, String column) throws DataAccessException {
		// The foreign keys are dropped first so that no constraint on the column stands in the way
		// of the drop.
		removeForeignKeys(table, column);
		executeDDL("ALTER TABLE " + quote(table) + " DROP COLUMN " + quote(column));
	}

	/** Makes the column refer to the referred table's column; deleteRule is a DatabaseMetaData.importedKey* constant. */
	public static void addForeignKey(String table, String refTable, String column, String refColumn, int deleteRule) throws DataAccessException {
		// deleteRule indexes DELETE_RULES, so DatabaseMetaData.importedKeySetNull (2) gives ON
		// DELETE SET NULL; a value outside 0 to 4 throws ArrayIndexOutOfBoundsException before any
		// SQL runs.
		executeDDL("ALTER TABLE " + quote(table) + " ADD FOREIGN KEY (" + quote(column) + ") REFERENCES " + quote(refTable) + " (" + quote(refColumn)
				+ ") ON DELETE " + DELETE_RULES[deleteRule]);
	}

	/** Drops the foreign keys of the table's column. */
	public static void removeForeignKeys(String table, String column) throws DataAccessException {
		// A set, so that a constraint reported more than once is dropped once, in the order it was
		// found.
		Set<String> constraints = new LinkedHashSet<>();
		try (Connection connection = DBConnections.getConnection();
				ResultSet keys = connection.getMetaData().getImportedKeys(null, "PUBLIC", table.toUpperCase())) {
			while (keys.next()) {
				if (keys.getString("FKCOLUMN_NAME").equalsIgnoreCase(column)) {
					constraints.add(keys.getString("FK_NAME"));
				}
			}
		} catch (SQLException e) {
			throw new DataAccessException(e.getMessage(), e);
		}
		// The metadata connection is already closed here, and each drop runs on its own connection
		// through executeDDL.
		for (String constraint : constraints) {
			executeDDL("ALTER TABLE " + quote(table) + " DROP CONSTRAINT " + quote(constraint));
		}
	}

	private static String quote(String identifier) {
		// Upper-cases the name and strips any double quote before wrapping it, so my"col becomes
		// "MYCOL".
		return "\"" + identifier.toUpperCase().replace("\"", "") + "\"";
	}

	private static void executeDDL(String sql) throws DataAccessException {
		try (Connection connection = DBConnections.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			// The failed SQL is added to the message to show which statement failed.
			throw new DataAccessException(e.getMessage() + " [" + sql + "]", e);
		} finally {
			MetaDataUtil.clear();
		}
	}
}
