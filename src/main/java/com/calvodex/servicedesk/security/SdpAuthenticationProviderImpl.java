/*
 * Decides whether a request may proceed past the security filter. A session carrying JSESSIONIDSSO
 * passes at once. API paths (/api/v3/, /sdpapi/, /sdpapiv2/, /api/cmdb/, and /getNotifications
 * from mobile clients) with a configured URLRule can pass in three ways: as a registered non-login
 * entity, as a key-bearing image or attachment GET, or through SDPAPIAuthenticationUtil.
 * Successful v3 and CMDB calls may also be usage-tracked. Every other outcome logs the URI and
 * ActionRule and returns false. GET_IAM_COOKIE reads the same JSESSIONIDSSO name from the cookies.
 */
package com.calvodex.servicedesk.security;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.SecurityFilter;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.URLRule;
import com.adventnet.iam.security.ZSecAuthenticationProviderImpl;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIAuthenticationUtil;
import com.calvodex.servicedesk.sdpapi.v2.util.SDPAPIV2Util;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpAuthenticationProviderImpl extends ZSecAuthenticationProviderImpl {
	private static final Logger LOGGER = Logger.getLogger(SdpAuthenticationProviderImpl.class.getPackage().getName());
	
	private static final String JSESSIONIDSSO = "JSESSIONIDSSO";
	private static final String API_V3_URI = "/api/v3/";
	private static final String API_CMDB_URI = "/api/cmdb/";
	private static final String SDPAPI_URI = "/sdpapi/";
	private static final String SDPAPIV2_URI = "/sdpapiv2/";
	private static final String SD_CONTEXT = "/sd/";
	private static final String API_NON_LOGIN_EXECUTOR_FILENAME = "SDPAPINonLoginModuleExecutors.properties";
	/**
	 * Inline image URLs under /api/v3/. If authentication fails on such a URI, no failure body is
	 * written.
	 */
	private static final String API_VALID_URL_PATTERN = "/api/v3/[a-z0-9_/]+/_images/[a-z0-9_]{32,42}\\.(jpeg|jpg|png|gif|bmp)$";
        
    private static final String APICLIENT = "APICLIENT";
    private static final String SDPMOBILE="sdp_mobile";
    private static final String GET_NOTIFICATIONS="/getNotifications";
	
	@Override
	public boolean isAuthenticated(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		String uri = com.adventnet.iam.security.SecurityUtil.getRequestPath(request);
		// Strips one trailing slash except from the root. For example, "/api/v3/requests/" becomes
		// "/api/v3/requests", and "/" stays as it is.
		uri = !"/".equals(uri) && uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
		
		// getSession() creates a session when none exists, so this check never sees a null
		// session.
		if(request.getSession().getAttribute(JSESSIONIDSSO) != null) { // General authentication
			return true;
		}
		else if (uri.startsWith(API_V3_URI) || uri.startsWith(SDPAPI_URI) || uri.startsWith(SDPAPIV2_URI)  || uri.startsWith(API_CMDB_URI) || ((SDPMOBILE.equals(request.getHeader(APICLIENT)) || "sdpmobilenative".equals(request.getHeader("requestFrom"))) && uri.startsWith(GET_NOTIFICATIONS))) { // API auth
			SecurityFilterProperties securityFilterConfig = SecurityFilter.getInitParameters(request);
			URLRule urlRule = securityFilterConfig.getURLRule(uri);
			// An API path with no URLRule skips authentication and falls through to the failure
			// log and false.
			if (urlRule != null) {
				try {
					Boolean isAuthenticated = false;
					
					// The non-login lookup runs only when the context path is exactly "/sd/".
					if(SD_CONTEXT.equals(request.getContextPath())) {
						isAuthenticated = checkIsNonLoginEntity(request);
					}
					
					// A GET with a "key" parameter on an inline-image or attachment URL counts as
					// authenticated here, without the API call check.
					if("GET".equals(request.getMethod()) && request.getParameterMap().containsKey("key") && (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(uri).matches() || AttachmentAPIUtil.ATTACHMENT_URL_PATTERN.matcher(uri).matches())) {
						isAuthenticated = true;
					}
					
					// authenticateAPICall reports failure by throwing. A normal return means
					// success and continues to tracking.
					if(!isAuthenticated) {
						SDPAPIAuthenticationUtil.authenticateAPICall(request);
					}
					
                                        
					String apiClient = request.getHeader(APICLIENT);
                                       
					// Tracks /api/v3/ only when APICLIENT is absent or equals "sdp_deluge" in any
					// case, and always tracks /api/cmdb/. A v3 call from sdp_mobile is therefore
					// not tracked.
					if((uri.startsWith(API_V3_URI) && (apiClient == null || (apiClient != null && apiClient.equalsIgnoreCase("sdp_deluge")))) || uri.startsWith(API_CMDB_URI)) {
					    SDPAPIUtil.trackExternalAPIUsage(urlRule, request);
					}
					
					return true;
				}
				catch(Exception e) {
					LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: Error while authenticating for the URI : "+uri+"; Message : "+e.getMessage());
					// The status is 401 unless an SDPAPIException supplies its own code. After the
					// catch, control reaches the failure log and returns false.
					if(!com.adventnet.iam.security.SecurityUtil.isValidPattern(uri, API_VALID_URL_PATTERN)) {
						int errorCode = HttpServletResponse.SC_UNAUTHORIZED;
						if(e instanceof SDPAPIException) {
							errorCode = ((SDPAPIException) e).getErrorCode();
						}
						String errorMsg = e.getMessage();
						
						SDPAPIUtil.writeFailureResponse(response, errorCode, errorMsg, null);
					}
				}
			}
		}
		
		LOGGER.log(Level.INFO, "\n\n************************** SECURITY AUTHENTICATION EXCEPTION **************************\n\n");
		LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: Authentication is failed for the URI : "+uri);
		ActionRule rule = (ActionRule)request.getAttribute("urlrule");
		LOGGER.log(Level.INFO, "SdpAuthenticationProviderImpl ::: ActionRule : "+rule);
		LOGGER.log(Level.INFO, "\n\n***************************************************************************************\n\n");
		return false;
	}

	@Override
	public String GET_IAM_COOKIE(HttpServletRequest request) {
		return com.adventnet.iam.security.SecurityUtil.getCookie(request, JSESSIONIDSSO);
	}
	
	private Boolean checkIsNonLoginEntity(HttpServletRequest request) throws Exception {
		List<?> urlTokenList = SDPAPIV2Util.getInstance().getV2URLTokensAsList(request.getPathInfo(), null);
		int urlLength = urlTokenList.size();
		// Uses the last path token as the entity, for example "requests" from tokens [...,
		// "requests"]. An empty token list throws, and the caller's catch turns that into a
		// failure.
		String entity = (String) urlTokenList.get(--urlLength);
		
		Map<?, ?> nonLoginExecutors = com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil.getInstance().getModuleClassNamesMap(entity, API_NON_LOGIN_EXECUTOR_FILENAME);
    	// True only when the entity is a key in the map built from the non-login executors file.
    	return nonLoginExecutors.containsKey(entity);
	}
}
