/*
 * Gets, refreshes and builds authorization URIs for OAuth tokens outside the mail settings,
 * routing every token request through the system proxy from HttpClientUtil.fetchProxyDetails and
 * passing no custom trust store module. It overrides the code exchange, the refresh and the auth
 * URI build of OauthUtil. Token requests send the client id and secret both as a Basic header and
 * as extra form fields. A token endpoint error becomes a plain Exception whose message is the
 * error object as JSON.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.calvodex.servicedesk.setup.util.HttpClientUtil;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseType;
import com.nimbusds.oauth2.sdk.Scope;
import com.nimbusds.oauth2.sdk.TokenErrorResponse;
import com.nimbusds.oauth2.sdk.TokenRequest;
import com.nimbusds.oauth2.sdk.TokenResponse;
import com.nimbusds.oauth2.sdk.auth.ClientAuthentication;
import com.nimbusds.oauth2.sdk.auth.ClientSecretBasic;
import com.nimbusds.oauth2.sdk.auth.Secret;
import com.nimbusds.oauth2.sdk.http.HTTPRequest;
import com.nimbusds.oauth2.sdk.http.HTTPResponse;
import com.nimbusds.oauth2.sdk.id.ClientID;
import com.nimbusds.oauth2.sdk.id.State;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.net.Authenticator;
import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class OauthOpOdMigUtil extends OauthUtil {

    protected static OauthOpOdMigUtil instance = null;
    private static Logger logger = Logger.getLogger(OauthOpOdMigUtil.class.getName());

    public static OauthOpOdMigUtil getInstance() {
        if (instance == null) {
            // Lazily created single instance shared by all callers.
            instance = new OauthOpOdMigUtil();
        }
        return instance;
    }

    /**
     * Returns null when no proxy details exist, so requests go direct. When both username and
     * password are non-empty, it installs a JVM-wide default Authenticator on every call. It
     * answers the proxy authentication of every connection in the process, and no server's. A
     * non-numeric port throws NumberFormatException.
     */
    private Proxy getProxy() throws Exception {
        HashMap<String, String> proxyMap = HttpClientUtil.fetchProxyDetails();
        if (proxyMap != null) {
            // Both proxyUsername and proxyPassword keys must be present in the map, since isEmpty
            // is called on each value.
            if (!proxyMap.get("proxyUsername").isEmpty() && !proxyMap.get("proxyPassword").isEmpty()) {
                logger.log(Level.INFO, "Setting username and password for proxy");
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        if (getRequestorType() != RequestorType.PROXY) {
                            return null;
                        }
                        // Credentials are read from the captured map when a challenge arrives, not
                        // copied when the Authenticator is installed.
                        return new PasswordAuthentication(proxyMap.get("proxyUsername"), proxyMap.get("proxyPassword").toCharArray());
                    }
                });
            }
            return new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyMap.get("proxyHost"), Integer.parseInt(proxyMap.get("proxyPort"))));
        } else {
            return null;
        }
    }

    public String getAccessTokenValue(Object credId) throws Exception {
        logger.log(Level.INFO, "Inside getAccessTokenValue...");
        // The proxy is looked up again on every call, and null is passed as the trust store
        // module.
        OauthTokens tokens = getValidAccessToken(credId, getProxy(), null);
        return tokens.getAccessToken().getValue();
    }

    @Override
    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code) throws Exception {
        logger.log(Level.INFO, "Inside obtainTokensFromCode...");
        Proxy proxy = getProxy();
        // Uses the same getRedirectUri value as getAuthUri; the token endpoint expects the
        // redirect URI that the authorization request sent.
        AuthorizationGrant codeGrant = new AuthorizationCodeGrant(code, OauthUtil.getRedirectUri());
        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));
        TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, codeGrant);
        HTTPRequest req = request.toHTTPRequest();
        if (proxy != null) {
            req.setProxy(proxy);
        }
        // For this POST request the SDK's query holds the form parameters it built (grant type,
        // code, redirect URI); the client credentials are appended to them URL-encoded, so a
        // secret "a&b" is sent as "a%26b".
        String queryParams = req.getQuery();
        req.setQuery(queryParams + "&client_id=" + URLEncoder.encode(oauthJson.getString("clientid"), StandardCharsets.UTF_8) + "&client_secret=" + URLEncoder.encode(oauthJson.getString("clientsecret"), StandardCharsets.UTF_8));
        HTTPResponse resp = req.send();
        // A success response is wrapped in OauthTokens; the refresh token may be absent, and the
        // log records only whether it exists.
        TokenResponse response = TokenResponse.parse(resp);
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            logger.log(Level.INFO, "Authorization tokens obtained successfully. RefreshTokenExists = " + (oauthTokens.getRefreshToken() != null));
            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            // The message is the error object as JSON, for example {"error":"invalid_grant",...},
            // so callers see the endpoint's error code.
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    protected OauthTokens refreshAccessToken(JSONObject oauthJson) throws Exception {
        Proxy proxy = getProxy();
        // The refresh token comes from the stored credential JSON through the inherited
        // getRefreshToken.
        RefreshToken refreshToken = getRefreshToken(oauthJson);
        AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);
        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));
        TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, refreshTokenGrant);
        HTTPRequest req = request.toHTTPRequest();
        if (proxy != null) {
            req.setProxy(proxy);
        }
        String queryParams = req.getQuery();
        // Unlike obtainTokensFromCode, these values are appended without URLEncoder, so they go
        // into the form exactly as stored.
        req.setQuery(queryParams + "&client_id=" + oauthJson.getString("clientid") + "&client_secret=" + oauthJson.getString("clientsecret"));
        HTTPResponse resp = req.send();
        TokenResponse response = TokenResponse.parse(resp);
        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            // Logs the credentialid of the refreshed credential together with whether the response
            // carried a new refresh token.
            logger.log(Level.INFO, "Authorization tokens refreshed successfully for CredId " + oauthJson.get("credentialid") + ". RefreshTokenExists = " + (oauthTokens.getRefreshToken() != null));
            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    @Override
    public URI getAuthUri(JSONObject oauthJson, Scope scope, OauthState oAuthState, Properties params) {
        // Builds an authorization-code request whose state is the OauthState's serialized string,
        // so the callback can rebuild that state and its params.
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(new ResponseType(ResponseType.Value.CODE), new ClientID(oauthJson.getString("clientid"))).endpointURI(URI.create(oauthJson.getString("authurl"))).redirectionURI(getRedirectUri()).scope(scope).state(State.parse(oAuthState.toStateString()));
        if (params != null) {
            // Each custom property becomes an extra query parameter, for example prompt=consent
            // adds "prompt=consent"; a key or value that is not a String throws
            // ClassCastException.
            params.forEach((key, value) -> {
                authRequestBuilder.customParameter((String) key, (String) value);
            });
        }
        URI uri = authRequestBuilder.build().toURI();
        // Logged at FINE, so the URI appears only when that level is enabled.
        logger.log(Level.FINE, "The generated Auth URI is " + uri);
        return uri;
    }
}
