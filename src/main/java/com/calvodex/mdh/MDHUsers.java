/*
 * Tells whether a user is a requester from the user type that ServiceDeskUtil reports.
 */
package com.calvodex.mdh;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/** The users of the help desks. */
public class MDHUsers {

	private static final MDHUsers INSTANCE = new MDHUsers();

	private MDHUsers() {
	}

	public static MDHUsers getInstance() {
		return INSTANCE;
	}

	/** Whether the user is a requester (no technician's role) in the current help desk. */
	public boolean isPortalRequester(Long userId) throws DataAccessException {
		// The constant comes first, so a null user type gives false; any other type, such as a
		// technician's, also gives false.
		return "Requester".equals(ServiceDeskUtil.getInstance().getUserType(userId));
	}
}
