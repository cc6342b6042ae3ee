/*
 * Customises the security framework's default provider for the service desk through hooks the
 * framework calls. It decides which upload paths get a per-file rule from the attachment utility
 * and turns on EXIF stripping when a global setting asks for it. It checks a rule's roles against
 * the current user, and it sets up a rolling throttle for v3 upload endpoints. The throttle-key
 * hook shares state with other code through the MDH thread-local: an external key placed there is
 * consumed once.
 */
package com.calvodex.servicedesk.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.DefaultSecurityProvider;
import com.adventnet.iam.security.IAMSecurityException;
import com.adventnet.iam.security.RollingWindowThrottleRule;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.iam.security.ThrottleRule;
import com.adventnet.iam.security.ThrottlesRule;
import com.adventnet.iam.security.UploadFileRule;
import com.adventnet.iam.security.UploadedFileItem;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SdpSecurityProvider extends DefaultSecurityProvider
{
	private static final Logger LOGGER = Logger.getLogger(SdpSecurityProvider.class.getPackage().getName());
	
	private final String apiV3URI = "/api/v3/";
	private final String upload = "/upload";
	private final String underscore_upload = "/_upload";
	private final String notifications = "/notifications";
	/**
	 * Used with String.matches, so the whole path must match; /api/v3/attachment and
	 * /api/v3/attachments match, but /api/v3/attachments/5 does not.
	 */
	private final String oldAttachmentAPIURI = "/api/v3/attachment(s?)";
	private final String fileAttachmentJspURI = "/common/FileAttachment.jsp";
	private final String changeAttachmentJspURI = "/change/ChangeAttachments.jsp";
	private final String problemAttachmentJspURI = "/problem/ProblemAttachments.jsp";
	private final String attachmentActionURI = "/AttachmentAction.do";
	
	private final String uploadNewExtension = "/api/v3/attachment_settings/upload_new_extension";
	
	private final String externalThrottleKeyStr = "externalThrottleKey";
	private final String uploadThrottleLimit = "Upload_Throttle_Limit";
	private final String throttleKey = "url.path+url.dynamic_key";
	private final String uploadThrottleName = "upload";
	private final String fileAttachment = "FileAttachment";
	
    public UploadFileRule getUpdatedFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem fileItem, UploadFileRule uploadRule)
    {
    	try
		{
    		// Any failure while reading or comparing the setting is only printed, and the rule is
    		// returned unchanged, so EXIF removal stays off.
    		String removeExifMetaData = GlobalConfigUtil.getInstance().getGlobalConfigValue("REMOVE_EXIF_METADATA", "SECURITY_SETTINGS");
    		if(removeExifMetaData.equalsIgnoreCase("true"))
    		{
    			uploadRule.setRemoveExif(true);
    		}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	return uploadRule;
    }
    
    @Override
    public boolean isTrusted(HttpServletRequest request, String origin, int type)
    {
    	//Only the server's own origin is trusted, for CORS as for every other feature
    	return super.isTrusted(request, origin, type);
    }
    
    public UploadFileRule getDynamicFileRule(HttpServletRequest request, ActionRule actionRule, UploadedFileItem fileItem) 
    {
    	String uri = SecurityUtil.getRequestPath(request);
    	// Because && binds tighter than ||, the /api/v3/ prefix applies only to the first group;
    	// the attachment regex and the three JSP paths and AttachmentAction.do match on their own.
    	if (uri.startsWith(apiV3URI) 
    			&& (uri.equals(uploadNewExtension) || uri.endsWith(upload) || uri.endsWith(underscore_upload) || uri.endsWith(notifications))
    		|| uri.matches(oldAttachmentAPIURI)
    		|| fileAttachmentJspURI.equals(uri) || changeAttachmentJspURI.equals(uri) || problemAttachmentJspURI.equals(uri) || attachmentActionURI.equals(uri))
    	{
			// Only the new-extension upload endpoint asks the attachment utility to allow every
			// file type.
			boolean allowAllFiles = uri.equals(uploadNewExtension);
    		return AttachmentAPIUtil.getInstance().getUploadFileRule(request, fileItem.getFileName(), fileItem.getFieldName(), allowAllFiles);
    	}
    	// Paths not listed above get no dynamic file rule from this provider.
    	return null;
    }
    
    public void authorize(HttpServletRequest request, HttpServletResponse response, ActionRule rule) 
    {
    	try
    	{
	    	// Custom role checking runs only when the attribute is exactly "true", case-sensitive;
	    	// otherwise the rule's static role list is used.
	    	String isDynamicRoles = rule.getCustomAttribute("dynamic-roles");

	    	if (isDynamicRoles != null && isDynamicRoles.equals("true"))
	    	{
	    		CustomRolesImpl customRolesImplObj = new CustomRolesImpl();
	    		if (!customRolesImplObj.authorize(request, response, rule))
	    		{
	    			throw new IAMSecurityException("UNAUTHORISED");
	    		}

	    	}
	    	else
	    	{
	    		// Holding any one listed role is enough; a null role list skips the check entirely
	    		// and lets the request through.
	    		String[] userRoles = rule.getRoles();
				if (userRoles != null)
				{
					boolean isRoleMatched = false;
					for (String role : userRoles)
					{
						if (ServiceDeskUtil.getInstance().isUserContainsRole(role))
						{
							isRoleMatched = true;
							break;
						}
					}
					if (isRoleMatched == false)
					{
						LOGGER.log(Level.INFO, "=======================================================");
						// Only the first configured role is named in the log, even when several
						// were tried.
						LOGGER.log(Level.INFO, "Role '" + userRoles[0] + "' not matched for the URI : " + request.getRequestURI());
						LOGGER.log(Level.INFO, "=======================================================");
						// Requests under the /logs context get a different error code from every
						// other context.
						if ("/logs".equalsIgnoreCase(request.getContextPath()))
						{
							throw new IAMSecurityException("URL_RULE_NOT_CONFIGURED");
						}
						throw new IAMSecurityException("UNAUTHORISED");
					}
				}
	    	}
		}
    	catch (IAMSecurityException ex)
    	{
    		// Rethrowing keeps the original error code; without this clause the generic catch
    		// below would turn it into UNAUTHORISED. Any other exception ends as UNAUTHORISED, so
    		// failures deny access.
    		throw ex; //throwing the IAMSecurityException again
    	}
    	catch (Exception e)
    	{
			e.printStackTrace();
			throw new IAMSecurityException("UNAUTHORISED");
		}
    }
    
    public String getDynamicThrottlesKey(HttpServletRequest request, ActionRule rule, ThrottlesRule throttles, String throttlesName)
    {
		// The key is taken in priority order: an externally placed key, then the thread's user id,
		// then the client IP. The external key is removed after one read, so it applies to a
		// single lookup.
		Object externalThrottleKey = MDHThreadLocal.getAdditionalInfo(externalThrottleKeyStr);
		if (externalThrottleKey != null)
		{
			MDHThreadLocal.removeAdditionalInfo(externalThrottleKeyStr);
			return externalThrottleKey.toString();
		}
    	if (MDHThreadLocal.getUserId() != null)
    	{
    		return MDHThreadLocal.getUserId().toString();
    	}
    	// The cast requires the request to be the framework's SecurityRequestWrapper; any other
    	// request type throws ClassCastException.
    	return ((SecurityRequestWrapper) request).getRemoteUserIPAddr();
    }
    
    public List<ThrottlesRule> getDynamicThrottlesRuleList(HttpServletRequest request, ActionRule rule)
    {
    	String uri = SecurityUtil.getRequestPath(request);
    	// Only paths ending in /upload or /_upload are throttled, so the notifications and
    	// new-extension endpoints accepted for file rules get no throttle here.
    	if (uri.startsWith(apiV3URI) && (uri.endsWith(upload) || uri.endsWith(underscore_upload)))
    	{
    		List<ThrottlesRule> rules = new ArrayList<ThrottlesRule>();
			ThrottlesRule throttles = new ThrottlesRule(ThrottlesRule.Windows.ROLLING, ThrottlesRule.Scopes.APPSERVER, throttleKey, uploadThrottleName, false);
			
			int throttleLimit;
			try
			{
				// A missing, unreadable or non-numeric setting falls back to a limit of 15.
				throttleLimit = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue(uploadThrottleLimit, fileAttachment));
			}
			catch(Exception exception)
			{
				LOGGER.log(Level.SEVERE, "Unexpected error occurred in feting the throttle limit from globalConfig", exception);
				throttleLimit = 15;
			}
			ThrottleRule throttle = new RollingWindowThrottleRule("1m", throttleLimit, "5m");
			throttles.addThrottle(throttle);
			rules.add(throttles);
			return rules;
    	}
    	return null;
    }
    
    public boolean isDOSControlDisabled(HttpServletRequest request, ActionRule rule)
    {
    	try
		{
    		// Boolean.parseBoolean gives true only for "true" in any case, so any other value,
    		// including null, leaves throttling on.
    		return Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("DISABLE_THROTTLES", "SECURITY_SETTINGS"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
    	// Errors while reading the setting also leave throttling on.
    	return false;
    }
}
