/*
 * Holds, per thread, the API request being served and a map of values, and derives the user and
 * the navigation info from that request. setAPIRequest returns the request it replaces, so a
 * nested call can put the earlier one back when it is done.
 */
package com.calvodex.sdpod.v3api;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.HashMap;
import java.util.Map;

/** The API request that the current thread serves. */
public class APIContext {

	private static final ThreadLocal<APIRequest> REQUEST = new ThreadLocal<>();
	private static final ThreadLocal<Map<String, Object>> VALUES = ThreadLocal.withInitial(HashMap::new);

	private APIContext() {
	}

	public static APIRequest getAPIRequest() {
		return REQUEST.get();
	}

	/** Makes the request the current one; returns the one it replaces, to restore afterwards. */
	public static APIRequest setAPIRequest(APIRequest apiRequest) {
		APIRequest previous = REQUEST.get();
		// Null clears the slot, so getAPIRequest then returns null.
		if (apiRequest == null) {
			REQUEST.remove();
		} else {
			REQUEST.set(apiRequest);
		}
		return previous;
	}

	/** The user the current request acts for, else the signed-in user. */
	public static Long getLoggedInUserId() {
		APIRequest apiRequest = REQUEST.get();
		// Falls back to the credential's user when there is no request, or when the request
		// carries no user.
		return apiRequest != null && apiRequest.userId != null ? apiRequest.userId : MDHThreadLocal.getUserId();
	}

	public static NavigationInfo getNavigationInfo() {
		APIRequest apiRequest = REQUEST.get();
		// Null when the thread is serving no request.
		return apiRequest == null ? null : apiRequest.navigationInfo;
	}

	/** Values the current thread keeps across the API calls it makes. */
	public static Map<String, Object> getThreadLocal() {
		return VALUES.get();
	}
}
