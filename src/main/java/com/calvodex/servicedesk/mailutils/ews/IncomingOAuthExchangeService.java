/*
 * Incoming EWS service with OAuth that names a fixed trust-store module, so configuring that
 * module changes its HTTPS trust.
 */
package com.calvodex.servicedesk.mailutils.ews;

import java.util.logging.Logger;

public class IncomingOAuthExchangeService extends CommonExchangeService{
	private static final Logger LOGGER = Logger.getLogger(IncomingOAuthExchangeService.class.getName());
	
	@Override
	protected String getCustomTrustStoreModule() {
		return "INCOMING_EWS_OAUTH_MAIL_SERVER";
	}
}
