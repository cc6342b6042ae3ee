/*
 * Turns a sign-in's parameters into one opaque state string, fixed at construction, so
 * toStateString returns the same string on every call.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.id.State;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONObject;

/**
 * The OAuth state of one sign-in: its parameters (the credential id "credId", ...) and a random
 * value, sent to the provider as one string and compared with the one it sends back.
 */
public class OauthState {

	private final Map<String, Object> params;
	private final String stateString;

	public OauthState(Map<String, Object> params) {
		this.params = params;
		// A fresh random value from the OAuth library's State is added under "nonce", replacing
		// any nonce in the parameters, so two states with equal parameters still differ.
		JSONObject state = new JSONObject(params).put("nonce", new State().getValue());
		// URL-safe Base64 without padding lets the string travel in a redirect URL unescaped.
		stateString = Base64.getUrlEncoder().withoutPadding().encodeToString(state.toString().getBytes(StandardCharsets.UTF_8));
	}

	public Map<String, Object> getParams() {
		return params;
	}

	public String toStateString() {
		return stateString;
	}
}
