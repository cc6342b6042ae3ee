/*
 * Reads the outgoing Exchange server's row once into final fields and builds a configured EWS
 * client from them. getOutgoingEWSServer is the only way to get an instance; getExchangeService
 * then picks the sign-in method by the auth type and adds the proxy only when the row names one.
 * Each call to getExchangeService builds a new service, but settings changed in the database show
 * only in a new instance.
 */
package com.calvodex.servicedesk.mail.sender;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.authentication.oauth.util.OauthMailUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.MailErrorCodes;
import com.calvodex.servicedesk.mailutils.MailException;
import com.calvodex.servicedesk.mailutils.ews.CommonExchangeService;
import com.calvodex.servicedesk.setup.util.HttpClientUtil;

import java.net.URI;
import java.util.HashMap;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.WebProxy;
import microsoft.exchange.webservices.data.credential.WebCredentials;
import microsoft.exchange.webservices.data.credential.WebProxyCredentials;

/**
 * The configured outgoing Exchange server (table OutgoingEWSServer): its EWS URL, the mailbox's
 * user and password or, with OAuth (AUTHTYPEID), its OAuth credential, the from address and, when
 * PROXYID is set, the installation's proxy.
 */
public class SenderConnectionMap {

	private final String host;
	private final String userName;
	private final String password;
	private final String fromAddress;
	private final Long proxyId;
	private final MailAuthType authType;
	private final Long oauthCredentialId;

	/**
	 * Copies the row's columns as they are; an AUTHTYPEID with no matching type leaves authType
	 * null.
	 */
	private SenderConnectionMap(Row server) {
		host = server.getString("EWSURL");
		userName = server.getString("USERNAME");
		password = server.getString("PASSWORD");
		fromAddress = server.getString("FROMADDRESS");
		proxyId = server.getLong("PROXYID");
		authType = MailAuthType.fromId(server.getLong("AUTHTYPEID"));
		oauthCredentialId = server.getLong("OAUTHCREDENTIALID");
	}

	/** The first configured outgoing EWS server; NO_MAIL_SERVER_CONFIGURED when there is none. */
	static SenderConnectionMap getOutgoingEWSServer() throws Exception {
		// No criteria are given, so every row of the table is read; with several rows only the
		// first is used.
		DataObject servers = DataAccessUtil.getInstance().get("OutgoingEWSServer", null);
		if (!servers.containsTable("OutgoingEWSServer")) {
			throw new MailException("No outgoing mail server is configured.", null, MailErrorCodes.NO_MAIL_SERVER_CONFIGURED);
		}
		return new SenderConnectionMap(servers.getFirstRow("OutgoingEWSServer"));
	}

	/**
	 * A new service for the server, with the outgoing module's custom trust store when it has one,
	 * signed in with the user and password or with a valid OAuth bearer token.
	 */
	public ExchangeService getExchangeService() throws Exception {
		ExchangeService service = CommonExchangeService.getInstance("outgoing", authType);
		service.setUrl(new URI(host));
		// A null authType falls to the user and password branch, like BASIC.
		if (authType == MailAuthType.OAUTH) {
			OauthMailUtil.getInstance().setHeader(service, oauthCredentialId, false, "ews");
		} else {
			service.setCredentials(new WebCredentials(userName, password));
		}
		// The id only switches the proxy on; host, port and credentials come from
		// fetchProxyDetails, not from that id. An empty proxy user name gives a proxy without
		// credentials, and a port that is not a number ends in NumberFormatException.
		if (proxyId != null) {
			HashMap<String, String> proxy = HttpClientUtil.fetchProxyDetails();
			String proxyUser = proxy.get("proxyUsername");
			service.setWebProxy(new WebProxy(proxy.get("proxyHost"), Integer.parseInt(proxy.get("proxyPort")),
					proxyUser.isEmpty() ? null : new WebProxyCredentials(proxyUser, proxy.get("proxyPassword"), "")));
		}
		return service;
	}

	public Long getProxyId() {
		return proxyId;
	}

	public String getFromAddress() {
		return fromAddress;
	}

	/** The EWS URL. */
	public String getHost() {
		return host;
	}

	/** The port of the EWS URL, or its scheme's default. */
	public int getPortNumber() {
		URI uri = URI.create(host);
		// An explicit port wins, e.g. port 8443 gives 8443; otherwise https, in any letter case,
		// gives 443 and every other scheme 80. URI.create throws IllegalArgumentException on a
		// malformed URL.
		return uri.getPort() != -1 ? uri.getPort() : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
	}
}
