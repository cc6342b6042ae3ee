/*
 * Combines lookup of the ApplicationResources bundle by locale with thin wrappers over
 * DataAccessUtil, plus a delete that builds its criteria from a row's primary key. The wrappers
 * add no behaviour of their own. delete(Row) reads the key from the table metadata, so it works
 * for any table, including tables with composite keys.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class ResourcesUtil {

	private static final ResourcesUtil INSTANCE = new ResourcesUtil();

	private ResourcesUtil() {
	}

	public static ResourcesUtil getInstance() {
		return INSTANCE;
	}

	/** The user-facing text (ApplicationResources) in the request's locale, or the default one without a request. */
	public ResourceBundle getResourceBundle(HttpServletRequest request) {
		// A request's locale comes from its Accept-Language header or the server default.
		// getBundle then falls back through the parent locales to the base bundle, and throws
		// MissingResourceException if no ApplicationResources exists at all.
		Locale locale = request == null ? Locale.getDefault() : request.getLocale();
		return ResourceBundle.getBundle("ApplicationResources", locale);
	}

	public DataObject constructDataObject() throws DataAccessException {
		return DataAccessUtil.getInstance().constructDataObject();
	}

	public DataObject get(SelectQuery query) throws DataAccessException {
		return DataAccessUtil.getInstance().get(query);
	}

	public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
		return DataAccessUtil.getInstance().get(tableName, criteria);
	}

	public DataObject add(DataObject dataObject) throws DataAccessException {
		return DataAccessUtil.getInstance().add(dataObject);
	}

	public DataObject update(DataObject dataObject) throws DataAccessException {
		return DataAccessUtil.getInstance().update(dataObject);
	}

	public int delete(Criteria criteria) throws DataAccessException {
		return DataAccessUtil.getInstance().delete(criteria);
	}

	/** Deletes the stored row that has the row's primary key. */
	public int delete(Row row) throws DataAccessException {
		Criteria criteria = null;
		// Each primary key column adds an equality on the row's current value, and these are
		// AND-ed together. For example, a key (A, B) with values 4 and 9 gives A = 4 AND B = 9, so
		// only the stored row with that key matches.
		for (String column : MetaDataUtil.getTableDefinitionByName(row.getTableName()).getPrimaryKey().getColumnList()) {
			Criteria columnCriteria = new Criteria(Column.getColumn(row.getTableName(), column), row.get(column), QueryConstants.EQUAL);
			criteria = criteria == null ? columnCriteria : criteria.and(columnCriteria);
		}
		return delete(criteria);
	}
}
