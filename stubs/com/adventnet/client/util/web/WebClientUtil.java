/*
 * Stand-in for the web client framework's utilities (com.adventnet.client.util.web), which no
 * registry serves: the account of the signed-in user's login.
 */
package com.adventnet.client.util.web;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

public class WebClientUtil {

	private WebClientUtil() {
	}

	/** The AaaAccount id of the current user's login, or null. */
	public static Long getAccountId() throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
		query.addJoin(new Join("AaaAccount", "AaaLogin", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
		query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), AssociateCredential.getUserId(), QueryConstants.EQUAL));
		DataObject accounts = ((Persistence) BeanUtil.lookup("Persistence")).get(query);
		return accounts.containsTable("AaaAccount") ? accounts.getFirstRow("AaaAccount").getLong("ACCOUNT_ID") : null;
	}
}
