/*
 * Runs the OAuth 2.0 authorization-code flow for stored client credentials and keeps the resulting
 * tokens in the OauthCredential and OauthToken tables. A caller builds the provider login URI with
 * getAuthUri, passes the callback parameters to parseCodeResponse for the code, exchanges the code
 * with obtainTokensFromCode, then persists the tokens with storeTokens or ensureAndStoreTokens.
 * Later, getValidAccessToken reloads the client settings and stored tokens, and refreshes and
 * rewrites them when the access token has expired. One static redirect URI, built when the class
 * loads, is used by the authorization request, the callback parsing and the code exchange, so all
 * three send the same value.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;
import com.nimbusds.oauth2.sdk.AccessTokenResponse;
import com.nimbusds.oauth2.sdk.AuthorizationCode;
import com.nimbusds.oauth2.sdk.AuthorizationCodeGrant;
import com.nimbusds.oauth2.sdk.AuthorizationErrorResponse;
import com.nimbusds.oauth2.sdk.AuthorizationGrant;
import com.nimbusds.oauth2.sdk.AuthorizationRequest;
import com.nimbusds.oauth2.sdk.AuthorizationResponse;
import com.nimbusds.oauth2.sdk.AuthorizationSuccessResponse;
import com.nimbusds.oauth2.sdk.RefreshTokenGrant;
import com.nimbusds.oauth2.sdk.ResponseMode;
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
import com.nimbusds.oauth2.sdk.token.AccessToken;
import com.nimbusds.oauth2.sdk.token.BearerAccessToken;
import com.nimbusds.oauth2.sdk.token.RefreshToken;

import java.net.Proxy;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

import org.json.JSONObject;

public class OauthUtil {

    private static Logger logger = Logger.getLogger(OauthUtil.class.getName());
    /**
     * Set once by the static initializer and shared by every call; stays null if building it
     * failed.
     */
    private static URI redirectUri;
    /**
     * Supplies per-module trust stores and socket factories for the token endpoint calls.
     */
    protected PKIXPathUtil pkixPathUtil = PKIXPathUtil.getInstance();

    static {
        // Runs when the class loads, so the redirect URI is ready before any instance method uses
        // it.
        setRedirectUri();
    }

    private static OauthUtil instance = null;

    OauthUtil() {
    }

    /**
     * Lazily creates the shared instance on first call and returns the same object afterwards.
     */
    public static OauthUtil getInstance() {
        if (instance == null) {
            instance = new OauthUtil();
        }
        return instance;
    }

    public static URI getRedirectUri() {
        return redirectUri;
    }

    /**
     * Builds the callback URI as scheme, then "://", then the web URL, then the servlet path; if
     * either lookup throws, the error is only logged and the previous value, initially null, is
     * kept.
     */
    public static void setRedirectUri() {
        try {
            String protocol = ServiceDeskUtil.getInstance().getScheme();
            String host = ServiceDeskUtil.getInstance().getSDWebUrl();
            redirectUri = URI.create(protocol+"://"+host+"/servlet/OauthServlet");
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while setting Host in OauthUtil!", e);
        }
    }

    /**
     * Builds a code-flow authorization URI whose state is the caller's OauthState string; with
     * form_post response mode the provider returns the code and state as form fields to the
     * redirect URI.
     */
    public URI getAuthUri(JSONObject oauthJson, Scope scope, OauthState oAuthState, Properties params) {
        AuthorizationRequest.Builder authRequestBuilder = new AuthorizationRequest.Builder(
                new ResponseType(ResponseType.Value.CODE), new ClientID(oauthJson.getString("clientid")))
                .endpointURI(URI.create(oauthJson.getString("authurl")))
                .responseMode(ResponseMode.FORM_POST)
                .redirectionURI(redirectUri)
                .scope(scope)
                .state(State.parse(oAuthState.toStateString()));
        // Each extra property becomes a query parameter; keys and values are cast to String, so a
        // non-String entry throws ClassCastException.
        if (params != null) {
            params.forEach((key, value) -> authRequestBuilder.customParameter((String)key, (String)value));
        }
        URI uri = authRequestBuilder.build().toURI();
        logger.log(Level.FINE, "The generated Auth URI is " + uri);
        return uri;
    }

    /**
     * Checks the callback parameters and returns the authorization code, or throws with the
     * provider's error JSON or on a state mismatch.
     */
    public AuthorizationCode parseCodeResponse(Map<String, String[]> parameterMap, OauthState oAuthState) throws Exception {
        // The servlet parameter map holds arrays, while the SDK parser takes lists, so each
        // String[] is wrapped as a List.
        Map<String, List<String>> params = parameterMap.entrySet().stream()
                .collect(Collectors.toMap(Map.Entry::getKey, e -> Arrays.asList(e.getValue())));
        // Parsing against the same redirect URI that was sent in the authorization request.
        AuthorizationResponse authResponse = AuthorizationResponse.parse(redirectUri, params);
        if (authResponse.indicatesSuccess()) {
            AuthorizationSuccessResponse successResponse = (AuthorizationSuccessResponse) authResponse;
            // The returned state must equal exactly the string this OauthState produced in
            // getAuthUri; any other value is rejected and no code is returned.
            if (successResponse.getState().getValue().equals(oAuthState.toStateString())) {
                logger.log(Level.INFO, "Authorization code obtained successfully");
                return successResponse.getAuthorizationCode();
            }
            throw new Exception("Unexpected state value!");
        } else {
            AuthorizationErrorResponse errorResponse = (AuthorizationErrorResponse) authResponse;
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * Exchanges the code for tokens with HTTP Basic client authentication at the configured token
     * URL, optionally through a proxy and a module-specific trust store.
     */
    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code, Proxy proxy, boolean skipHostNameVerification,String customTrustStoreModuleName) throws Exception {
        // Create the authorization code grant
        AuthorizationGrant codeGrant = new AuthorizationCodeGrant(code, redirectUri);
        
        // Create the client authentication
        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));

        // Create the token request
        TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, codeGrant);
        // The SDK request is turned into an HTTPRequest so transport settings can be applied
        // before sending.
        HTTPRequest httpRequest = request.toHTTPRequest();
        if (skipHostNameVerification) {
            httpRequest.setHostnameVerifier(new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    return true;
                }
            });
        }
        if(proxy != null) {
            httpRequest.setProxy(proxy);
        }
        // A custom socket factory is used only when a module name is given and that module has a
        // trust store configured; otherwise the default SSL setup applies.
        if(customTrustStoreModuleName != null && pkixPathUtil.isCustomTrustStoreConfigured(customTrustStoreModuleName)){
        	httpRequest.setSSLSocketFactory(pkixPathUtil.getSocketFactoryForModule(customTrustStoreModuleName));
        }
        HTTPResponse resp = httpRequest.send();
        // TokenResponse.parse decides between success and error from the HTTP response.
        TokenResponse response = TokenResponse.parse(resp);

        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            // The provider may omit a refresh token, so its presence is logged;
            // ensureAndStoreTokens rejects such a result.
            logger.log(Level.INFO, "Authorization tokens obtained successfully. RefreshTokenExists = " + (oauthTokens.getRefreshToken() != null));
            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }
  
    /**
     * Convenience overloads chain down to the full version with null proxy, hostname checking left
     * unchanged and no custom trust store.
     */
    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code) throws Exception {
        return obtainTokensFromCode(oauthJson, code, null);
    }

    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code, Proxy proxy) throws Exception {
        return obtainTokensFromCode(oauthJson, code, proxy, false);
    }

    public OauthTokens obtainTokensFromCode(JSONObject oauthJson, AuthorizationCode code, Proxy proxy, boolean skipHostNameVerification) throws Exception {
        return obtainTokensFromCode(oauthJson, code, proxy, skipHostNameVerification,null);
    }

    /**
     * Reads credentialid as a long and loads the stored token row for it; throws
     * NullPointerException when no row exists.
     */
    public OauthTokens getTokens(JSONObject oauthJson) throws Exception {
        Long credId = oauthJson.getLong("credentialid");
        return getFirstTokens(credId);
    }

    /**
     * Unpacks the credential id from the client JSON and delegates to the private storeTokens.
     */
    public void storeTokens(JSONObject oauthJson, OauthTokens tokens, boolean overwrite) throws Exception {
        Long credId = oauthJson.getLong("credentialid");
        storeTokens(tokens, credId, overwrite);
    }

    /**
     * Stores with overwrite only when a refresh token value is present, so a first exchange that
     * yields no refresh token is never saved.
     */
    public void ensureAndStoreTokens(JSONObject oauthJson, OauthTokens tokens) throws Exception {
        if (tokens.getRefreshToken() != null && tokens.getRefreshToken().getValue() != null) {
            storeTokens(oauthJson, tokens, true);
        } else {
            throw new NullPointerException("Refresh Token Not Found!");
        }
    }

    /**
     * Compares the current epoch milliseconds with the stored expiry; for example, an expiry 5000
     * ms ahead returns true and one 1 ms behind returns false.
     */
    public boolean isAccessTokenValid(OauthTokens tokens) throws Exception {
        if (tokens != null && tokens.getAccessToken() != null) {
            return System.currentTimeMillis() < tokens.getAccessTokenExpiry();
        } else {
            throw new Exception("Access Token Not found!");
        }
    }

    /**
     * Returns the stored refresh token or throws if the token row has none.
     */
    public RefreshToken getRefreshToken(JSONObject oauthJson) throws Exception {
        OauthTokens tokens = getTokens(oauthJson);
        if (tokens != null) {
            RefreshToken refreshToken = tokens.getRefreshToken();
            if (refreshToken == null) {
                throw new Exception("Refresh Token Not found!");
            }
            return refreshToken;
        } else {
            throw new Exception("Access Token Not found!");
        }
    }

    /**
     * Same request setup as the code exchange but with a refresh-token grant and without the
     * hostname verifier option.
     */
    protected OauthTokens refreshAccessToken(JSONObject oauthJson, Proxy proxy,String customTrustStoreModuleName) throws Exception {
        RefreshToken refreshToken = getRefreshToken(oauthJson);
        AuthorizationGrant refreshTokenGrant = new RefreshTokenGrant(refreshToken);
        ClientAuthentication clientSecretBasic = new ClientSecretBasic(new ClientID(oauthJson.getString("clientid")), new Secret(oauthJson.getString("clientsecret")));

        // Create the token request
        TokenRequest request = new TokenRequest(URI.create(oauthJson.getString("tokenurl")), clientSecretBasic, refreshTokenGrant);
        HTTPRequest httpRequest = request.toHTTPRequest();
        if (proxy != null) {
            httpRequest.setProxy(proxy);
        }
        if(customTrustStoreModuleName != null && pkixPathUtil.isCustomTrustStoreConfigured(customTrustStoreModuleName)){
       	  	httpRequest.setSSLSocketFactory(pkixPathUtil.getSocketFactoryForModule(customTrustStoreModuleName));
           }
      
        HTTPResponse resp = httpRequest.send();
        TokenResponse response = TokenResponse.parse(resp);

        if (response.indicatesSuccess()) {
            AccessTokenResponse successResponse = response.toSuccessResponse();
            OauthTokens oauthTokens = new OauthTokens(successResponse.getTokens());
            // A refresh response may omit a new refresh token; storeTokens then keeps the old
            // stored value when it updates an existing row.
            logger.log(Level.INFO, "Authorization tokens refreshed successfully for CredId " + oauthJson.get("credentialid") + ". RefreshTokenExists = " + (oauthTokens.getRefreshToken() != null));
            return oauthTokens;
        } else {
            TokenErrorResponse errorResponse = response.toErrorResponse();
            throw new Exception(errorResponse.getErrorObject().toJSONObject().toJSONString());
        }
    }

    /**
     * Loads the client settings and stored tokens for credId; only when the access token has
     * expired does it refresh and overwrite the stored row, so unexpired tokens cost no network
     * call.
     */
    public OauthTokens getValidAccessToken(Object credId, Proxy proxy,String customTrustStoreModuleName) throws Exception {
        JSONObject oauthJson = getOauthClientJson(credId);
        OauthTokens tokens = getTokens(oauthJson);
        if (!isAccessTokenValid(tokens)) {
            logger.log(Level.INFO, "Access Token has expired. Initiating Refresh Access Token");
            tokens = refreshAccessToken(oauthJson, proxy,customTrustStoreModuleName);
            // Persisted before returning so the next call reads the refreshed token and expiry
            // instead of refreshing again.
            storeTokens(oauthJson, tokens, true);
        }
        return tokens;
    }

    /**
     * Uses no proxy and no custom trust store.
     */
    public OauthTokens getValidAccessToken(Object credId) throws Exception {
        return getValidAccessToken(credId, null,null);
    }

    /**
     * Returns the whole OauthCredential table, loading it and caching it under a fixed key on the
     * first miss; later lookups filter this cached object.
     */
    public DataObject getOauthCredentialDO() throws Exception{
        DataObject dataObject=(DataObject) CacheUtil.getFromCache("MAIL_OAUTH_CREDENTIAL_DO");
        if (dataObject == null) {
            dataObject = DataAccessUtil.getInstance().get("OauthCredential", null);
            CacheUtil.addToCache("MAIL_OAUTH_CREDENTIAL_DO", dataObject, Collections.singletonList("OauthCredential"));
        }
        return dataObject;
    }

    /**
     * Same caching as the credential table, but for all OauthToken rows.
     */
    public DataObject getOauthTokenDO() throws Exception{
        DataObject dataObject=(DataObject) CacheUtil.getFromCache("MAIL_OAUTH_TOKEN_DO");
        if (dataObject == null) {
            dataObject = DataAccessUtil.getInstance().get("OauthToken", null);
            CacheUtil.addToCache("MAIL_OAUTH_TOKEN_DO", dataObject, Collections.singletonList("OauthToken"));
        }
        return dataObject;
    }

    /**
     * Picks the credential row matching credId from the cached table, or null if none matches.
     */
    public Row getOauthCredentialRow(Object credId) throws Exception {
        DataObject dataObject = getOauthCredentialDO();
        Criteria credIdCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), credId, QueryConstants.EQUAL);
        return dataObject.getRow("OauthCredential", credIdCriteria);
    }

    /**
     * Reads from the cached token table, whereas storeTokens queries the database directly.
     */
    protected Row getFirstOauthTokenRow(Object credId) throws Exception {
        DataObject dataObject = getOauthTokenDO();
        Criteria credIdCriteria = new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, QueryConstants.EQUAL);
        return dataObject.getRow("OauthToken", credIdCriteria);
    }

    /**
     * Copies the credential row into the JSON keys that the token and authorization methods read;
     * throws NullPointerException when credId has no row.
     */
    public JSONObject getOauthClientJson(Object credId) throws Exception {
        Row row = getOauthCredentialRow(credId);
        if (row == null) {
            throw new NullPointerException("No oauth row found for " + credId);
        }

        JSONObject oauthJson = new JSONObject();
        oauthJson.put("credentialid", row.getLong("CREDENTIALID"));
        oauthJson.put("clientid", row.getString("CLIENTID"));
        oauthJson.put("clientsecret", row.getString("CLIENTSECRET"));
        oauthJson.put("authurl", row.getString("AUTHURL"));
        oauthJson.put("tokenurl", row.getString("TOKENURL"));
        oauthJson.put("scope", row.getString("SCOPE"));
        
        return oauthJson;
    }

    /**
     * Rebuilds OauthTokens from the stored row, treating the access token as a bearer token.
     */
    private OauthTokens getFirstTokens(Object credId) throws Exception {
        Row row = getFirstOauthTokenRow(credId);
        if (row == null) {
            throw new NullPointerException("No oauth row found for " + credId);
        }

        AccessToken accessToken = new BearerAccessToken(row.getString("ACCESSTOKEN"));
        // A null REFRESHTOKEN column gives a null refresh token rather than an empty one.
        RefreshToken refreshToken = row.getString("REFRESHTOKEN") == null ? null : new RefreshToken(row.getString("REFRESHTOKEN"));
        Long accessTokenExpiry = row.getLong("ACCESSTOKENEXPIRY");
        return new OauthTokens(accessToken, refreshToken, accessTokenExpiry);
    }

    /**
     * With overwrite, looks up the existing row for credId and updates it; otherwise, or when none
     * exists, inserts a new row.
     */
    private void storeTokens(OauthTokens tokens, Long credId, boolean overwrite) throws Exception {
        logger.log(Level.INFO, "Storing Oauth Tokens for CredId: " + credId);

        Row row = null;
        DataObject oldDO = null;
        DataObject newDO = ResourcesUtil.getInstance().constructDataObject();
        boolean exists = false;
        // When overwrite is false no lookup happens, so every call adds a row even if one already
        // exists for this credId.
        if (overwrite) {
            Criteria credIdCriteria = new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, QueryConstants.EQUAL);
            oldDO = DataAccessUtil.getInstance().get("OauthToken", credIdCriteria);
            // Takes the row matching this credId from the freshly fetched data object, or null
            // when there is none.
            row = oldDO.getRow("OauthToken");
            exists = row != null;
        }

        // A new row starts empty, so when the incoming tokens carry no refresh token the inserted
        // row has no REFRESHTOKEN value.
        if (!exists) {
            row = new Row("OauthToken");
        }

        row.set("CREDENTIALID", credId);
        row.set("ACCESSTOKEN", tokens.getAccessToken().getValue());
        row.set("ACCESSTOKENEXPIRY", tokens.getAccessTokenExpiry());

        // Leaving REFRESHTOKEN untouched on an existing row keeps the old refresh token usable
        // after a refresh response that omits it.
        if (tokens.getRefreshToken() != null && tokens.getRefreshToken().getValue() != null) {
            row.set("REFRESHTOKEN", tokens.getRefreshToken().getValue());
        } else {
            logger.log(Level.WARNING, "Refresh Token Not found, retaining the old value (if any)");
        }

        // The update path writes back through the data object the row came from; the insert path
        // uses the empty one built above.
        if (exists) {
            oldDO.updateRow(row);
            ResourcesUtil.getInstance().update(oldDO);
            logger.log(Level.WARNING, "Updating entry " + row.get("ID") + " for credId " + credId);
        } else {
            newDO.addRow(row);
            ResourcesUtil.getInstance().add(newDO);
            logger.log(Level.WARNING, "Adding new entry for credId " + credId);
        }
    }

    /**
     * Updates the credential row for oauthCredID when one exists; a null id or an id with no row
     * leads to inserting a new row instead.
     */
    public Object addOrUpdateOauthCredentials(JSONObject oauthClientJSON, Object oauthCredID) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row oauthRow = null;

        // update condition
        if (oauthCredID != null) {
            Criteria pkCriteria = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), oauthCredID, QueryConstants.EQUAL);
            dataObject = DataAccessUtil.getInstance().get("OauthCredential", pkCriteria);
            // When the id matches no row this is null, which sends the flow to the insert branch
            // below.
            oauthRow = dataObject.getFirstRow("OauthCredential");
        }

        // add condition. This flow will execute if update condition fails to get oauth credentials
        boolean exists = oauthRow != null;
        if (!exists) {
            oauthRow = new Row("OauthCredential");
        }

        // Every client field is required in the JSON; getString throws if any key is missing.
        oauthRow.set("CLIENTID", oauthClientJSON.getString("clientid"));
        oauthRow.set("CLIENTSECRET", oauthClientJSON.getString("clientsecret"));
        oauthRow.set("AUTHURL", oauthClientJSON.getString("authurl"));
        oauthRow.set("TOKENURL", oauthClientJSON.getString("tokenurl"));
        oauthRow.set("SCOPE", oauthClientJSON.getString("scope"));

        if (exists) {
            dataObject.updateRow(oauthRow);
            ResourcesUtil.getInstance().update(dataObject);
        } else {
            dataObject.addRow(oauthRow);
            ResourcesUtil.getInstance().add(dataObject);
        }

        // Returns the row's CREDENTIALID as read after the add or update.
        return oauthRow.get("CREDENTIALID");
    }

    /**
     * Deletes the credential rows matching oauthCredID.
     */
    public void deleteOAuthCredentials(Object oauthCredID) throws Exception {
        Criteria c = new Criteria(Column.getColumn("OauthCredential", "CREDENTIALID"), oauthCredID, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(c);
    }

    /**
     * Deletes the stored token rows for oauthCredID; the credential row itself is left in place.
     */
    public void deleteOAuthTokens(Object oauthCredID) throws Exception {
        Criteria c = new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), oauthCredID, QueryConstants.EQUAL);
        ResourcesUtil.getInstance().delete(c);
    }
}
