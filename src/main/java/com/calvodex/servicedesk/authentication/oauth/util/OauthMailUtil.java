/*
 * Supplies the OAuth pieces the mail module uses: the consent URI built from a stored credential's
 * scope, the incoming mail type that uses OAuth, the credential id taken from the configured mail
 * server row, and a valid access token returned either as a raw value or as an Authorization
 * header on an Exchange service. Token lookup and refresh come from inherited OauthUtil methods,
 * with the proxy and trust store module chosen by direction and mail type. After authorization,
 * validateAccessTokenForConfiguredMailbox compares the token's upn claim with the configured
 * incoming aliases and deletes the credential's tokens when it is not listed.
 */
package com.calvodex.servicedesk.authentication.oauth.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailErrorCodes;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;
import com.nimbusds.oauth2.sdk.Scope;

import java.net.Proxy;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import microsoft.exchange.webservices.data.core.ExchangeService;

import org.json.JSONObject;

public final class OauthMailUtil extends OauthUtil {

    protected static OauthMailUtil instance = null;
    private static Logger logger = Logger.getLogger(OauthMailUtil.class.getName());

    private OauthMailUtil() {
        // Points the inherited pkixPathUtil field at the mail-specific MailPKIXPathUtil instance,
        // so inherited token calls use that instance.
        this.pkixPathUtil = MailPKIXPathUtil.getInstance();
    }

    public static OauthMailUtil getInstance() {
        if (instance == null) {
            instance = new OauthMailUtil();
        }
        return instance;
    }

    public URI getAuthUri(OauthState state, Properties customProperties) throws Exception {
        // The credential id comes from the state's params, and the scope string comes from the
        // stored client JSON rather than from the caller; the four-argument overload then builds
        // the URI.
        JSONObject oauthJson = getOauthClientJson(state.getParams().get("credId"));
        String scope = oauthJson.getString("scope");
        return getAuthUri(oauthJson, Scope.parse(scope), state, customProperties);
    }

    /**
     * Returns the selected incoming type exactly as stored, for example "EWS" stays upper case,
     * only when its server row's AUTHTYPEID maps to OAUTH; "graph" is returned without that check.
     * An unknown type, a non-OAuth server or any exception gives null.
     */
    public String getEnabledOauthMailType() {
        try {
            String mailServer = MailUtilities.getInstance().getSelectedIncomingServer();
            if ("javamail".equalsIgnoreCase(mailServer)) {
                if (MailAuthType.OAUTH == MailAuthType.fromId((Long) MailUtilities.getInstance().getEnabledIncomingJavaMailServer().getValue("IncomingMailServer", "AUTHTYPEID", null))) {
                    return mailServer;
                }
            } else if ("ews".equalsIgnoreCase(mailServer)) {
                if (MailAuthType.OAUTH == MailAuthType.fromId((Long) MailUtilities.getInstance().getEnabledIncomingEwsMailServer().getValue("IncomingEWSServer", "AUTHTYPEID", null))) {
                    return mailServer;
                }
            } else if ("graph".equalsIgnoreCase(mailServer)) {
                return mailServer;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when at least one token row exists for the resolved credential id. Only a
     * NullPointerException whose message contains "No mail server row configured" is read as "no
     * tokens"; any other NullPointerException is rethrown.
     */
    public boolean tokensExist(boolean isIncoming, String mailType) throws Exception {
        try {
            Row row = getFirstOauthTokenRow(this.getOauthCredId(isIncoming, mailType));
            return row != null;
        } catch (NullPointerException e) {
            if (e.getMessage() != null && e.getMessage().contains("No mail server row configured")) {
                return false;
            } else {
                throw e;
            }
        }
    }

    /**
     * Every known type in both directions reads the same OAUTHCREDENTIALID column; an unrecognised
     * mailType leaves credId null without reading the row.
     */
    public Object getOauthCredId(boolean isIncoming, String mailType) throws Exception {
        Row mailServerRow = MailUtilities.getMailServerRow(isIncoming, mailType, MailAuthType.OAUTH);
        Object credId = null;
        if (isIncoming) {
            if ("javamail".equalsIgnoreCase(mailType)) {
                credId = mailServerRow.get("OAUTHCREDENTIALID");
            } else if ("ews".equalsIgnoreCase(mailType)) {
                credId = mailServerRow.get("OAUTHCREDENTIALID");
            } else if ("graph".equalsIgnoreCase(mailType)) {
                credId = mailServerRow.get("OAUTHCREDENTIALID");
            }
        } else if ("javamail".equalsIgnoreCase(mailType)) {
            credId = mailServerRow.get("OAUTHCREDENTIALID");
        } else if ("ews".equalsIgnoreCase(mailType)) {
            credId = mailServerRow.get("OAUTHCREDENTIALID");
        } else if ("graph".equalsIgnoreCase(mailType)) {
            credId = mailServerRow.get("OAUTHCREDENTIALID");
        }
        return credId;
    }

    public void setHeader(ExchangeService service, Object credId, boolean isIncoming, String mailType) throws Exception {
        Proxy proxy = MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH);
        // The direction string is "incoming" or "outgoing", matching the boolean used for the
        // proxy lookup.
        String customTrustStoreModule = MailUtilities.getInstance().getCustomTrustStoreModuleName(isIncoming ? "incoming" : "outgoing", mailType, MailAuthType.OAUTH);
        OauthTokens tokens = getValidAccessToken(credId, proxy, customTrustStoreModule);
        // Map put replaces any Authorization header already set on the service, so calling this
        // before each request keeps a refreshed token in place.
        service.getHttpHeaders().put("Authorization", tokens.getAccessToken().toAuthorizationHeader());
    }
    
    public String getAccessTokenValue(Object credId, boolean isIncoming, String mailType) throws Exception {
        Proxy proxy = MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH);
        String customTrustStoreModule = MailUtilities.getInstance().getCustomTrustStoreModuleName(isIncoming ? "incoming" : "outgoing", mailType, MailAuthType.OAUTH);
        OauthTokens tokens = getValidAccessToken(credId, proxy, customTrustStoreModule);
        return tokens.getAccessToken().getValue();
    }

    public void validateAccessTokenForConfiguredMailbox(boolean isIncoming, String mailType, JSONObject oauthJson, OauthTokens tokens) throws MailException {
        // The check runs only for incoming mail whose authurl contains "microsoft"; outgoing mail
        // and other providers return without decoding the token.
        if (isIncoming && oauthJson.optString("authurl").contains("microsoft")) {
            try {
                String accessTokenEmail = getEmailAddressFromAccessToken(tokens.getAccessToken().getValue());
                if (!MailUtilities.isNullOrEmptyString(accessTokenEmail)) {
                    String emails = MailUtilities.getInstance().getIncomingMailAliases();
                    ArrayList<String> configuredEmails = new ArrayList<>(Arrays.asList(emails.split(",")));
                    if (!configuredEmails.contains(accessTokenEmail.toLowerCase())) {
                        Long credId = oauthJson.getLong("credentialid");
                        logger.log(Level.INFO, "Email address from access token is different from the configured email addresses. So, Going to delete tokens associated with credential id::{0}", new Object[]{credId});
                        // Removes every OauthToken row for this credential before throwing, so
                        // tokensExist returns false for it afterwards and a new authorization is
                        // needed.
                        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("OauthToken", "CREDENTIALID"), credId, QueryConstants.EQUAL));
                        // The message puts the token's email address before a ";;" separator,
                        // followed by the reason text.
                        MailException me = new MailException(accessTokenEmail + ";;Email address from access token is different from the configured email addresses", null);
                        me.setErrorCode(MailErrorCodes.OAUTH_DIFFERENT_EMAIL);
                        throw me;
                    }
                }
            } catch (MailException me) {
                throw me;
            } catch (Exception ex) {
                // Errors other than MailException, such as a missing alias list, are only logged,
                // so a failed check does not block the mailbox.
                logger.log(Level.WARNING, "Failed to validate the access token for the configured mailbox", ex);
            }
        }
    }

    private String getEmailAddressFromAccessToken(String accessToken) {
        try {
            if (MailUtilities.isNullOrEmptyString(accessToken)) {
                return null;
            }
            // The token is read as a JWT: the second dot-separated segment is decoded with the
            // base64url decoder. A token with no dot raises an index error, which the catch turns
            // into null.
            String[] tokenAttributes = accessToken.split("\\.");
            String payload = new String(Base64.getUrlDecoder().decode(tokenAttributes[1]));
            JSONObject payloadJson = new JSONObject(payload);
            // optString yields an empty string when there is no upn claim, and the caller treats
            // that the same as null and skips the check.
            return payloadJson.optString("upn");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Email address check in access token failed");
            ex.printStackTrace();
        }
        return null;
    }

}
