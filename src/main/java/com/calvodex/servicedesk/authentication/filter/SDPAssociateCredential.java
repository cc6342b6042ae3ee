package com.calvodex.servicedesk.authentication.filter;

import com.adventnet.authentication.filter.AssociateCredential;
import com.adventnet.iam.security.SecurityUtil;
import com.calvodex.servicedesk.v3api.utils.AttachmentAPIUtil;
import com.calvodex.servicedesk.v3api.utils.InlineImageUtil;

import javax.servlet.http.HttpServletRequest;

public class SDPAssociateCredential extends AssociateCredential {
	@Override
	protected boolean ignoreCredentialForRequest(HttpServletRequest hreq, String reqURI) {
		if ("".equals(hreq.getContextPath())) {
			if ("GET".equals(hreq.getMethod()) && (InlineImageUtil.INLINE_IMAGE_URL_PATTERN.matcher(SecurityUtil.getRequestPath(hreq)).matches() || AttachmentAPIUtil.ATTACHMENT_URL_PATTERN.matcher(SecurityUtil.getRequestPath(hreq)).matches())
					&& hreq.getParameterMap().containsKey("key")) {
				return true;
			}
			return super.ignoreCredentialForRequest(hreq, reqURI);
		}
		return false;
	}
}
