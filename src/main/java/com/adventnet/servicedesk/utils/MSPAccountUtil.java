/*
 * Maps users and sites to customer accounts by joining the organisation, site and department
 * tables; each method builds one SelectQuery and runs it through DataAccessUtil. An account id is
 * an SDOrganization ORG_ID that equals a SiteDefinition SITEID, and the provider's own
 * organisation is the one with no such site. Which accounts a user sees follows ServiceDeskUtil's
 * site restriction rules.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** The customer accounts of the MSP edition: an account is the organisation of a site. */
public class MSPAccountUtil {

	private static final MSPAccountUtil INSTANCE = new MSPAccountUtil();

	private MSPAccountUtil() {
	}

	public static MSPAccountUtil getInstance() {
		return INSTANCE;
	}

	/** The requester's account: the site of his department; null when he has none. */
	public Long getRequesterAccount(Long userId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("UserDepartment"));
		// This is an inner join, so a user with no department rows yields no DepartmentDefinition
		// table and hence null. With several departments, the SITEID of the first returned row is
		// used.
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		return dataObject.containsTable("DepartmentDefinition") ? (Long) dataObject.getFirstValue("DepartmentDefinition", "SITEID") : null;
	}

	/** The accounts the user may see, id to name: the organisations of the sites he is not restricted from. */
	public Map<Long, String> getAllAccounts(Long userId) throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[] {"ORG_ID"}, new String[] {"SITEID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		// For an unrestricted user (a null id, an SDAdmin, or no site mappings) this criteria is
		// null. Otherwise it keeps the rows whose SITEID is one of the user's sites or is null.
		query.setCriteria(ServiceDeskUtil.getInstance().getSiteRestrictionCriteria(userId, "SiteDefinition"));
		// LinkedHashMap keeps the order in which the rows come back, so callers listing accounts
		// see that order.
		Map<Long, String> accounts = new LinkedHashMap<>();
		Iterator<Row> rows = DataAccessUtil.getInstance().get(query).getRows("SDOrganization");
		while (rows.hasNext()) {
			Row row = rows.next();
			accounts.put(row.getLong("ORG_ID"), row.getString("NAME"));
		}
		return accounts;
	}

	/** The service provider's own account: the organisation that is no site; null without one. */
	public Long getMSPOrganization() throws DataAccessException {
		SelectQuery query = new SelectQueryImpl(Table.getTable("SDOrganization"));
		// The left join plus SITEID = null keeps only organisations with no matching site row,
		// which is the provider's own organisation rather than a customer account.
		query.addJoin(new Join("SDOrganization", "SiteDefinition", new String[] {"ORG_ID"}, new String[] {"SITEID"}, Join.LEFT_JOIN));
		query.addSelectColumn(Column.getColumn("SDOrganization", "*"));
		query.setCriteria(new Criteria(Column.getColumn("SiteDefinition", "SITEID"), null, QueryConstants.EQUAL));
		return (Long) DataAccessUtil.getInstance().get(query).getFirstValue("SDOrganization", "ORG_ID");
	}
}
