/*
 * Stand-in for the web client framework's utilities (com.adventnet.client.util.web), which no
 * registry serves: the account of the signed-in user's login.
 */
package com.adventnet.client.util.web;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;

import java.util.Arrays;

public class WebClientUtil {

	private WebClientUtil() {
	}

	/** The AaaAccount id of the current user's login, or null. */
	public static Long getAccountId() throws Exception {
		DataObject accounts = ((Persistence) BeanUtil.lookup("Persistence")).get(Arrays.asList("AaaAccount", "AaaLogin"),
				new Criteria(Column.getColumn("AaaLogin", "USER_ID"), AssociateCredential.getUserId(), QueryConstants.EQUAL));
		return accounts.containsTable("AaaAccount") ? accounts.getFirstRow("AaaAccount").getLong("ACCOUNT_ID") : null;
	}
}
