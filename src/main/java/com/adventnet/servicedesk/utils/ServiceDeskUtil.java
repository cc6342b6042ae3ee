package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.license.LicenseStandIn;
import com.adventnet.persistence.DataAccessException;
import com.calvodex.mdh.MDHThreadLocal;

public class ServiceDeskUtil {

	private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();

	private ServiceDeskUtil() {
	}

	public static ServiceDeskUtil getInstance() {
		return INSTANCE;
	}

	public static boolean isMSPLicense() {
		return LicenseStandIn.isEditionLicensed("MSP");
	}

	public static boolean isSCPLicense() {
		return LicenseStandIn.isEditionLicensed("SCP");
	}

	/** The multi-customer or the service-provider edition. */
	public static boolean isMSPOrSCP() {
		return isMSPLicense() || isSCPLicense();
	}

	/** The current user, or null. */
	public Long getUserId() {
		return MDHThreadLocal.getUserId();
	}

	/**
	 * Whether the current user holds the role in the current help desk (or in all desks, for a
	 * role given without one).
	 */
	public boolean isUserContainsRole(String roleName) throws DataAccessException {
		Long userId = getUserId();
		if (userId == null) {
			return false;
		}
		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaLogin"));
		query.addJoin(new Join("AaaLogin", "AaaAccount", new String[] {"LOGIN_ID"}, new String[] {"LOGIN_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("AaaAccount", "SDAuthorizedRole", new String[] {"ACCOUNT_ID"}, new String[] {"ACCOUNT_ID"}, Join.INNER_JOIN));
		query.addJoin(new Join("SDAuthorizedRole", "AaaRole", new String[] {"ROLE_ID"}, new String[] {"ROLE_ID"}, Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("AaaRole", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AaaLogin", "USER_ID"), userId, QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
		Long helpdeskId = MDHThreadLocal.getHelpdesk();
		if (helpdeskId != null) {
			criteria = criteria.and(new Criteria(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), helpdeskId, QueryConstants.EQUAL)
					.or(new Criteria(Column.getColumn("SDAuthorizedRole", "HELPDESKID"), null, QueryConstants.EQUAL)));
		}
		query.setCriteria(criteria);
		return DataAccessUtil.getInstance().get(query).containsTable("AaaRole");
	}
}
