/*
 * Lists the names of the admin-group entities that the current user may read, for building the
 * admin module list.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;

import java.util.List;
import java.util.Vector;

public class AdminUtil {

	private static final AdminUtil INSTANCE = new AdminUtil();

	private AdminUtil() {
	}

	public static AdminUtil getInstance() {
		return INSTANCE;
	}

	/**
	 * The admin modules (entities of the group "admin") that the current user may read, leaving
	 * out the excluded ones.
	 */
	public Vector<String> getModules(Object context, List<String> excludedModules) throws Exception {
		Vector<String> modules = new Vector<>();
		for (Entity entity : Entity.getAll()) {
			// The group and exclusion tests run first, so the permission lookup runs only for
			// admin entities that are not excluded; it uses the user id from ServiceDeskUtil. A
			// null excludedModules list throws.
			if ("admin".equalsIgnoreCase(entity.getGroup()) && !excludedModules.contains(entity.getName())
					&& CustomPermissionUtil.isUserAllowed(entity.getName(), EntityOperation.GET, null, ServiceDeskUtil.getInstance().getUserId())) {
				modules.add(entity.getName());
			}
		}
		return modules;
	}
}
