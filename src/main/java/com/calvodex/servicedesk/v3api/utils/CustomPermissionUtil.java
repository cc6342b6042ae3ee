/*
 * Decides whether a user may perform an entity operation by matching the user's roles against the
 * role names that the entity definition lists for that operation.
 */
package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;

import org.json.JSONArray;

public class CustomPermissionUtil {

	private CustomPermissionUtil() {
	}

	/** Whether the user holds one of the roles the module's definition gives the operation (none given: anyone); a failed read is an IllegalStateException. */
	public static boolean isUserAllowed(String moduleName, EntityOperation operation, Object context, Long userId) {
		JSONArray roles = Entity.getByName(moduleName).getRoles(operation.getName());
		// A null array means the definition restricts nothing, so every user passes. An empty
		// array skips the loop and denies everyone.
		if (roles == null) {
			return true;
		}
		try {
			for (Object role : roles) {
				// Each role is compared by its string form, and the first role the user holds ends
				// the check.
				if (ServiceDeskUtil.getInstance().isUserContainsRole(userId, role.toString())) {
					return true;
				}
			}
		} catch (DataAccessException e) {
			throw new IllegalStateException(e);
		}
		return false;
	}
}
