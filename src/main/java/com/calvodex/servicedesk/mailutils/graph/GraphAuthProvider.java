/*
 * Supplies OAuth bearer tokens to the Microsoft Graph client from a settings map. ISINCOMING picks
 * incoming or outgoing when looking up the trust-store module, and GRAPHOAUTHCREDID and GRAPHPROXY
 * go to the token utility. Tokens are fetched synchronously and wrapped in completed futures, and
 * any failure is logged and yields a null token.
 */
package com.calvodex.servicedesk.mailutils.graph;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.microsoft.graph.authentication.BaseAuthenticationProvider;
import com.nimbusds.oauth2.sdk.token.AccessToken;

import java.net.Proxy;
import java.net.URL;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nonnull;

public class GraphAuthProvider extends BaseAuthenticationProvider {
	private static Logger logger = Logger.getLogger(GraphAuthProvider.class.getName());

	/**
	 * The map is held by reference, so changes the caller makes later show up in the next token
	 * request.
	 */
	HashMap<String, Object> graphMap;
	
	public GraphAuthProvider(HashMap<String, Object> graphMap) {
		this.graphMap = graphMap;
	}

	// This method is used to get the access token.
	String getAccessToken() {

		try {
			// If ISINCOMING is missing, unboxing throws NullPointerException, which the catch
			// below turns into a null token.
			boolean isIncoming = (Boolean) graphMap.get("ISINCOMING");
			String customTrustStoreModule = MailUtilities.getInstance().getCustomTrustStoreModuleName(isIncoming ? "incoming" : "outgoing","graph",MailAuthType.OAUTH);
			OauthTokens tokens = OauthMailUtil.getInstance().getValidAccessToken(graphMap.get("GRAPHOAUTHCREDID"), (Proxy) graphMap.get("GRAPHPROXY"), customTrustStoreModule);
			AccessToken accessToken = tokens.getAccessToken();
			return accessToken.getValue();
		} catch (Exception ex) {
			logger.log(Level.INFO, "Exception while getting valid access token");
			ex.printStackTrace();
		}

		return null;

	}

	// This method is used to get the auth token for requests that need authentication.
	@Nonnull
	public CompletableFuture<String> getAuthorizationTokenAsync(@Nonnull final URL requestUrl) {
		if (shouldAuthenticateRequestWithUrl(requestUrl)) {
			// Accepted URLs block here while the token is fetched. URLs the base provider declines
			// get a null token without any fetch.
			return CompletableFuture.completedFuture(getAccessToken());
		}
		return CompletableFuture.completedFuture(null);
	}
}
