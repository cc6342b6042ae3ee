/*
 * A single shared instance of PKIXPathUtil for the mail servers; it adds no members of its own.
 */
package com.calvodex.servicedesk.ssl.util.mail;

import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

/** The custom trust stores of the mail servers' modules. */
public class MailPKIXPathUtil extends PKIXPathUtil {

	private static final MailPKIXPathUtil INSTANCE = new MailPKIXPathUtil();

	private MailPKIXPathUtil() {
	}

	public static MailPKIXPathUtil getInstance() {
		return INSTANCE;
	}
}
