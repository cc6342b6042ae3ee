/*
 * Reads one approval setting from ApprovalConfig by parameter and category, either for the desk
 * held in MDHThreadLocal or for all desks. One query fetches both kinds of row, and the loop
 * chooses among them.
 */
package com.calvodex.servicedesk.approval.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;

/** The approval settings (table ApprovalConfig): a help desk's own row comes before the shared one (no HELPDESKID). */
public class ApprovalConfigUtil {

	private static final ApprovalConfigUtil INSTANCE = new ApprovalConfigUtil();

	private ApprovalConfigUtil() {
	}

	public static ApprovalConfigUtil getInstance() {
		return INSTANCE;
	}

	/** The current desk's value of the setting, else the shared one; null when neither is set. */
	public String getApprovalConfigValue(String parameter, String category) throws DataAccessException {
		Criteria criteria = new Criteria(Column.getColumn("ApprovalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("ApprovalConfig", "CATEGORY"), category, QueryConstants.EQUAL))
				.and(new Criteria(Column.getColumn("ApprovalConfig", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), QueryConstants.EQUAL)
						.or(new Criteria(Column.getColumn("ApprovalConfig", "HELPDESKID"), null, QueryConstants.EQUAL)));
		String value = null;
		Iterator<Row> rows = DataAccessUtil.getInstance().get("ApprovalConfig", criteria).getRows("ApprovalConfig");
		while (rows.hasNext()) {
			Row row = rows.next();
			// The desk's own row returns at once, so it wins whatever the row order: e.g. a shared
			// row "true" read before a desk row "false" gives "false".
			if (row.get("HELPDESKID") != null) {
				return row.getString("PARAMVALUE");
			}
			value = row.getString("PARAMVALUE");
		}
		// With only shared rows, the last one read is returned.
		return value;
	}
}
