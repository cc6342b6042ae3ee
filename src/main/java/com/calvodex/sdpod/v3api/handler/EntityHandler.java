package com.calvodex.sdpod.v3api.handler;

import com.calvodex.sdpod.v3api.APIRequest;

public interface EntityHandler extends APIHandler {

	/** Serves the request; the result is left in apiRequest.result and apiRequest.er. */
	void handleAPICall(APIRequest apiRequest) throws Exception;
}
