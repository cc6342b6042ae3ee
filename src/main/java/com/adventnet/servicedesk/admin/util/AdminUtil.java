package com.adventnet.servicedesk.admin.util;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.entity.Entity;

import java.util.List;
import java.util.Vector;

import org.json.JSONArray;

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
			if ("admin".equalsIgnoreCase(entity.getGroup()) && !excludedModules.contains(entity.getName()) && mayRead(entity)) {
				modules.add(entity.getName());
			}
		}
		return modules;
	}

	private static boolean mayRead(Entity entity) throws Exception {
		JSONArray roles = entity.getRoles("get");
		if (roles == null) {
			return true;
		}
		for (Object role : roles) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(role.toString())) {
				return true;
			}
		}
		return false;
	}
}
