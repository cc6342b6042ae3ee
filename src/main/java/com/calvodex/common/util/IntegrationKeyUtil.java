/*
 * Reads one IntegrationKey row by id and shapes its name and expiry into JSON, using
 * ServiceDeskUtil's date text for display.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import org.json.JSONObject;

/** The integration keys (table IntegrationKey) that outside tools call the program with. */
public class IntegrationKeyUtil {

	private static final IntegrationKeyUtil INSTANCE = new IntegrationKeyUtil();

	private IntegrationKeyUtil() {
	}

	public static IntegrationKeyUtil getInstance() {
		return INSTANCE;
	}

	/** {"name", "validity": {"value": expiry in epoch ms or -1 for never, "display_value"}}, or null for no such key. */
	public JSONObject getIntegrationKeyInfo(Long keyId) throws DataAccessException {
		Row key = DataAccessUtil.getInstance().get("IntegrationKey", new Criteria(Column.getColumn("IntegrationKey", "KEYID"), keyId, QueryConstants.EQUAL))
				.getFirstRow("IntegrationKey");
		// A key id with no row gives null rather than an empty object.
		if (key == null) {
			return null;
		}
		long validity = key.getLong("VALIDITY");
		// For a key that never expires the result is {"name": "Sync", "validity": {"value": -1,
		// "display_value": "Never"}}. Any non-negative expiry is shown through convertLongToDate
		// in the server's default time zone.
		return new JSONObject().put("name", key.getString("NAME"))
				.put("validity", new JSONObject().put("value", validity).put("display_value", ServiceDeskUtil.getTimeAsString(validity, "Never")));
	}
}
