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
		query.addJoin(new Join("UserDepartment", "DepartmentDefinition", new String[] {"DEPTID"}, new String[] {"DEPTID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("DepartmentDefinition", "*"));
		query.setCriteria(new Criteria(Column.getColumn("UserDepartment", "USERID"), userId, QueryConstants.EQUAL));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		return dataObject.containsTable("DepartmentDefinition") ? (Long) dataObject.getFirstValue("DepartmentDefinition", "SITEID") : null;
	}
}
