/*
 * Reads one setting from GlobalConfig by category and parameter, querying the table on every call
 * rather than using the GLOBALCONFIG_CACHE that ServiceDeskUtil exposes.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;

/** Settings kept in the GlobalConfig table, by category and parameter. */
public class GlobalConfigUtil {

	private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

	private GlobalConfigUtil() {
	}

	public static GlobalConfigUtil getInstance() {
		return INSTANCE;
	}

	/** The value of the parameter in the category, or null when it is not set. */
	public String getGlobalConfigValue(String parameter, String category) throws DataAccessException {
		// The parameter comes first and the category second, so getGlobalConfigValue("BUILD_TYPE",
		// "SERVER") matches CATEGORY SERVER and PARAMETER BUILD_TYPE. When several rows match, the
		// first row's PARAMVALUE wins.
		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
		return (String) DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
	}
}
