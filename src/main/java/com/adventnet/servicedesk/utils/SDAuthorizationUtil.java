/*
 * Turns a permission check into a role lookup for the thread's current user in the current help
 * desk.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.persistence.DataAccessException;

import javax.servlet.http.HttpServletRequest;

/** Permission checks of the signed-in user: a permission (e.g. ViewRequests) is a role he holds. */
public class SDAuthorizationUtil {

	private static final SDAuthorizationUtil INSTANCE = new SDAuthorizationUtil();

	private SDAuthorizationUtil() {
	}

	public static SDAuthorizationUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The permission name is checked as a role name against the user and help desk held by the
	 * thread. A thread with no user is never permitted.
	 */
	public boolean isUserPermitted(HttpServletRequest request, String permission) throws DataAccessException {
		return ServiceDeskUtil.getInstance().isUserContainsRole(permission);
	}
}
