/*
 * Holds one credential's tokens, built either from a fresh token response or, through the second
 * constructor, from stored values.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;
import com.nimbusds.oauth2.sdk.token.Tokens;

/** The access token, its expiry (epoch milliseconds) and the refresh token, if any, of one OAuth credential. */
public class OauthTokens {

	private final AccessToken accessToken;
	private final RefreshToken refreshToken;
	/**
	 * Epoch milliseconds, boxed, so the second constructor accepts null for it.
	 */
	private final Long accessTokenExpiry;

	/** Tokens just issued: the access token expires its lifetime (seconds; 0 when not given) from now. */
	public OauthTokens(Tokens tokens) {
		// The lifetime in seconds times 1000 is added to now: e.g. 3600 puts the expiry 3,600,000
		// ms, one hour, ahead; 0 puts it at now.
		this(tokens.getAccessToken(), tokens.getRefreshToken(), System.currentTimeMillis() + tokens.getAccessToken().getLifetime() * 1000L);
	}

	public OauthTokens(AccessToken accessToken, RefreshToken refreshToken, Long accessTokenExpiry) {
		this.accessToken = accessToken;
		this.refreshToken = refreshToken;
		this.accessTokenExpiry = accessTokenExpiry;
	}

	public AccessToken getAccessToken() {
		return accessToken;
	}

	public RefreshToken getRefreshToken() {
		return refreshToken;
	}

	public Long getAccessTokenExpiry() {
		return accessTokenExpiry;
	}
}
