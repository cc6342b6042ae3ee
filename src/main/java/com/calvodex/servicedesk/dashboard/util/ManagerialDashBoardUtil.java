/*
 * Reads from the stored user preferences, through one shared instance, which dashboard view the
 * current request's account opens with.
 */
package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.client.util.web.WebClientUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The dashboard views of the users. */
public class ManagerialDashBoardUtil {

	private static final ManagerialDashBoardUtil INSTANCE = new ManagerialDashBoardUtil();

	private ManagerialDashBoardUtil() {
	}

	public static ManagerialDashBoardUtil getInstance() {
		return INSTANCE;
	}

	/** The view the current user's dashboard opens with: his preference "DefaultDashboardView", else "UserDashboard". */
	public String getDefaultUserDashboardView() throws Exception {
		String view = ServiceDeskUtil.getInstance().getUserPreference(WebClientUtil.getAccountId(), "DefaultDashboardView");
		// An account that never saved the preference falls back to UserDashboard.
		return view != null ? view : "UserDashboard";
	}
}
