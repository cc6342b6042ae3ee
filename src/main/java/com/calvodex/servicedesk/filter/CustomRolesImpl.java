/*
 * Decides whether the current user may reach a URL whose rule asks for dynamic roles, by checking
 * the user's roles through ServiceDeskUtil.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The role check of a URL rule marked dynamic-roles: an administrator (SDAdmin) holds every role,
 * anyone else needs one of the rule's roles. A rule that names no role admits administrators only.
 */
public class CustomRolesImpl {

	private static final String ADMIN_ROLE = "SDAdmin";

	public boolean authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) throws Exception {
		ServiceDeskUtil util = ServiceDeskUtil.getInstance();
		// The admin check comes first, so an administrator passes even a rule with no roles.
		if (util.isUserContainsRole(ADMIN_ROLE)) {
			return true;
		}
		// A null role list skips the loop and denies.
		if (rule.getRoles() != null) {
			for (String role : rule.getRoles()) {
				if (util.isUserContainsRole(role)) {
					return true;
				}
			}
		}
		return false;
	}
}
