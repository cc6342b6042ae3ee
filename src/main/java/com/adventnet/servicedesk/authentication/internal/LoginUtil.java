/*
 * Reads how long an account stays locked out from the global configuration.
 */
package com.adventnet.servicedesk.authentication.internal;

import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;

/** The sign-in policy. */
public class LoginUtil {

	/** How long an account stays locked after failed sign-ins, in minutes (GlobalConfig ACCOUNT_LOCKOUT UNLOCK_INTERVAL). */
	public int getUnlockIntervalTime() throws DataAccessException {
		// Integer.parseInt throws NumberFormatException when the value is missing or is not a
		// whole number.
		return Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("UNLOCK_INTERVAL", "ACCOUNT_LOCKOUT"));
	}
}
