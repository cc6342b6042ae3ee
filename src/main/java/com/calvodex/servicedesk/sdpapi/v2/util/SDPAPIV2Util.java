/*
 * Splits a request path into its segments for the version 2 API.
 */
package com.calvodex.servicedesk.sdpapi.v2.util;

import java.util.ArrayList;
import java.util.List;

public class SDPAPIV2Util {

	private static final SDPAPIV2Util INSTANCE = new SDPAPIV2Util();

	private SDPAPIV2Util() {
	}

	public static SDPAPIV2Util getInstance() {
		return INSTANCE;
	}

	/** The path's non-empty segments, in order; the second argument is not used. */
	public List<String> getV2URLTokensAsList(String pathInfo, Object unused) {
		List<String> tokens = new ArrayList<>();
		if (pathInfo != null) {
			// Leading, trailing and doubled slashes give empty pieces that are dropped:
			// "/requests//12/" yields [requests, 12], and a null path yields an empty list.
			for (String token : pathInfo.split("/")) {
				if (!token.isEmpty()) {
					tokens.add(token);
				}
			}
		}
		return tokens;
	}
}
