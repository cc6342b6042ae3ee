/*
 * Checks the technician key that a V3 API call sends in its authtoken header and binds the key's
 * user to the call. The key is encrypted and looked up among the active keys, its VALIDITY is
 * checked, and its LOGIN_ID is turned into a USER_ID through AaaLogin. Every failure is an
 * SDPAPIException with status 401.
 */
package com.calvodex.servicedesk.sdpapi.util;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.TechnicianKeyUtil;
import com.calvodex.sdpod.v3api.SDPAPIException;

import javax.servlet.http.HttpServletRequest;

/** Authenticates an API call by the technician key in its "authtoken" header. */
public class SDPAPIAuthenticationUtil {

	/**
	 * HTTP 401 Unauthorized, the status of every rejection here.
	 */
	private static final int UNAUTHORISED = 401;

	private SDPAPIAuthenticationUtil() {
	}

	/** Associates the key's user with the request, or throws when the key is missing or not valid. */
	public static void authenticateAPICall(HttpServletRequest request) throws Exception {
		String authToken = request.getHeader("authtoken");
		if (authToken == null || authToken.trim().isEmpty()) {
			throw new SDPAPIException(UNAUTHORISED, "The authtoken is missing");
		}
		// Stored keys are matched in encrypted form, so the trimmed header is encrypted before the
		// equality test; a key whose STATUS is not active never matches.
		Criteria criteria = new Criteria(Column.getColumn("TechnicianKeyDefinition", "TECHNICIANKEY"),
				TechnicianKeyUtil.getInstance().getEncryptedTechKey(authToken.trim()), QueryConstants.EQUAL)
				.and(new Criteria(Column.getColumn("TechnicianKeyDefinition", "STATUS"), "active", QueryConstants.EQUAL, false));
		DataObject keys = DataAccessUtil.getInstance().get("TechnicianKeyDefinition", criteria);
		Row key = keys.getFirstRow("TechnicianKeyDefinition");
		if (key == null) {
			throw new SDPAPIException(UNAUTHORISED, "The authtoken is not valid");
		}
		Long validity = key.getLong("VALIDITY");
		// VALIDITY is an epoch time in milliseconds, and null or -1 means the key never expires; a
		// key with VALIDITY 1000 is long past and is rejected.
		if (validity != null && validity != -1L && validity < System.currentTimeMillis()) {
			throw new SDPAPIException(UNAUTHORISED, "The authtoken has expired");
		}
		DataObject login = DataAccessUtil.getInstance().get("AaaLogin",
				new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), key.getLong("LOGIN_ID"), QueryConstants.EQUAL));
		AssociateCredential.setUserId((Long) login.getFirstValue("AaaLogin", "USER_ID"));
	}
}
