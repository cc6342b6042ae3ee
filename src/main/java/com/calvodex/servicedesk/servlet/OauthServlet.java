/*
 * Runs the two legs of an OAuth authorization-code sign-in for a mail server and answers failures,
 * and the final outcome, as JSON. The GET leg builds an OauthState from the request parameters,
 * keeps it in the session and redirects to the provider. The POST leg takes that state back out,
 * checks the returned code against it, exchanges the code for tokens, checks them against the
 * configured mailbox and stores them. The session attribute named by STATE is the only state the
 * two legs share, so the POST must arrive in the same session as the GET.
 */
package com.calvodex.servicedesk.servlet;

import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthState;
import com.calvodex.servicedesk.authentication.oauth.util.OauthTokens;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailException;
import com.nimbusds.oauth2.sdk.AuthorizationCode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * The OAuth sign-in of a mail server's mailbox (authorization code). A GET with the credential id
 * (credId) and the server's direction (isIncoming) and type (mailType) sends the administrator to
 * the provider; the provider's form post back with the code and the state gets the tokens through
 * the server's proxy and trust store, checks the mailbox and stores them. Answers the outcome as
 * JSON.
 */
public class OauthServlet extends HttpServlet {

	private static final Logger LOGGER = Logger.getLogger(OauthServlet.class.getName());
	private static final String STATE = "OAUTH_STATE";

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			Map<String, Object> params = new HashMap<>();
			// A missing or non-numeric credId throws NumberFormatException, which is answered as a
			// failure instead of a redirect.
			params.put("credId", Long.valueOf(request.getParameter("credId")));
			// Any value other than "true", ignoring case, counts as outgoing, and so does no value
			// at all.
			params.put("isIncoming", Boolean.parseBoolean(request.getParameter("isIncoming")));
			params.put("mailType", request.getParameter("mailType"));
			OauthState state = new OauthState(params);
			String authUri = OauthMailUtil.getInstance().getAuthUri(state, null).toString();
			// The state is stored only after the URI is built, so a failure leaves the session
			// without a state for this attempt.
			request.getSession().setAttribute(STATE, state);
			response.sendRedirect(authUri);
		} catch (Exception e) {
			answer(request, response, e);
		}
	}

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
		try {
			OauthState state = (OauthState) request.getSession().getAttribute(STATE);
			// The state is removed before the code is checked, so it serves one post only and a
			// repeated post finds none.
			request.getSession().removeAttribute(STATE);
			OauthMailUtil oauthMailUtil = OauthMailUtil.getInstance();
			AuthorizationCode code = oauthMailUtil.parseCodeResponse(request.getParameterMap(), state);
			boolean isIncoming = (Boolean) state.getParams().get("isIncoming");
			String mailType = (String) state.getParams().get("mailType");
			JSONObject oauthJson = oauthMailUtil.getOauthClientJson(state.getParams().get("credId"));
			// The proxy and the trust-store module are chosen by the server's direction and type,
			// the same values that went into the state.
			OauthTokens tokens = oauthMailUtil.obtainTokensFromCode(oauthJson, code, MailUtilities.getProxy(isIncoming, mailType, MailAuthType.OAUTH), false,
					MailUtilities.getInstance().getCustomTrustStoreModuleName(isIncoming ? "incoming" : "outgoing", mailType, MailAuthType.OAUTH));
			// The tokens are stored only after the mailbox check passes; any exception on the way
			// skips the store and is answered as a failure.
			oauthMailUtil.validateAccessTokenForConfiguredMailbox(isIncoming, mailType, oauthJson, tokens);
			oauthMailUtil.ensureAndStoreTokens(oauthJson, tokens);
			answer(request, response, null);
		} catch (Exception e) {
			answer(request, response, e);
		}
	}

	/** {"response_status": {status, message[, detail, error_code]}}: success without an error. */
	private static void answer(HttpServletRequest request, HttpServletResponse response, Exception error) throws IOException {
		ResourceBundle bundle = ResourcesUtil.getInstance().getResourceBundle(request);
		JSONObject status;
		if (error == null) {
			status = MailUtilities.constructResponseMessage("success", bundle.getString("sdp.admin.mailserver.oauth.success"));
		} else {
			LOGGER.log(Level.WARNING, "OAuth sign-in of the mail server failed", error);
			status = MailUtilities.constructResponseMessage("failure", bundle.getString("sdp.admin.mailserver.oauth.failed"), error.getMessage());
			// Only a MailException carries an error_code; other failures give the status, the
			// message and the exception's message as the detail.
			if (error instanceof MailException) {
				status.put("error_code", ((MailException) error).getErrorCode());
			}
		}
		response.setContentType("application/json;charset=UTF-8");
		response.getWriter().write(new JSONObject().put("response_status", status).toString());
	}
}
