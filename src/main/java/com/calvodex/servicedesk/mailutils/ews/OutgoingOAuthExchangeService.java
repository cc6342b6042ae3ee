/*
 * Outgoing EWS service with OAuth whose trust-store module name is looked up through MailUtilities
 * on each call. A failed lookup is printed and returns null, which keeps the default registry.
 */
package com.calvodex.servicedesk.mailutils.ews;

import com.adventnet.servicedesk.common.MailUtilities;
import com.calvodex.servicedesk.mailutils.MailAuthType;

import java.util.logging.Logger;

public class OutgoingOAuthExchangeService extends CommonExchangeService{
	private static final Logger LOGGER = Logger.getLogger(OutgoingOAuthExchangeService.class.getName());
	
	@Override
	protected String getCustomTrustStoreModule() {
		String moduleName = null;
		try {
			moduleName = MailUtilities.getInstance().getCustomTrustStoreModuleName("outgoing","ews",MailAuthType.OAUTH);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return moduleName;
	}	
}
