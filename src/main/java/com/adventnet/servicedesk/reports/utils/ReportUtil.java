/*
 * Gives report code one entry point to the ReportSubModules table, which it reads in full through
 * DataAccessUtil with no criteria.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;

public class ReportUtil {

	private static final ReportUtil INSTANCE = new ReportUtil();

	private ReportUtil() {
	}

	public static ReportUtil getInstance() {
		return INSTANCE;
	}

	/** The submodules (joined tables) of every report module. */
	public DataObject getReportSubModules() throws DataAccessException {
		return DataAccessUtil.getInstance().get("ReportSubModules", null);
	}
}
