/*
 * Checks that CommonExchangeService picks its class by direction and auth type, and that outgoing
 * EWS over https trusts the server only through the module's custom trust store. The server is
 * started with TLS; until its certificate is added under MODULE, the sample mail fails with the
 * untrusted-certificate detail, and afterwards a real send gets through. stop removes the trust
 * store and writes a fixed http URL back, so later classes do not start from this state.
 */
package com.calvodex.servicedesk.mailutils.ews;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.mail.sender.MailSenderFactory;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.ews.EwsServerStandIn;

/** The outgoing Exchange service uses the custom trust store of its module for https. */
class CommonExchangeServiceTest {

	/**
	 * Key of the outgoing trust store; the same name is used to add it and to remove it in stop.
	 */
	private static final String MODULE = "OUTGOING_EWS_BASIC_MAIL_SERVER";
	private static EwsServerStandIn exchange;

	@BeforeAll
	static void start() throws Exception {
		PersistenceInitializer.initialize(SDDataManager.getInstance().getConfDir());
		// With true the server serves TLS, as the https URL written in the test shows.
		exchange = EwsServerStandIn.start(0, null, true);
	}

	@AfterAll
	static void stop() throws Exception {
		exchange.stop();
		MailPKIXPathUtil.getInstance().removeCustomTrustStore(MODULE, null);
		UpdateQueryImpl query = new UpdateQueryImpl("OutgoingEWSServer");
		query.setUpdateColumn("EWSURL", "http://127.0.0.1:8025/EWS/Exchange.asmx");
		DataAccessUtil.getInstance().update(query);
	}

	@Test
	void outgoingServiceTrustsTheServerOnlyThroughItsModuleTrustStore() throws Exception {
		// The direction is matched without regard to case: "outgoing" and "INCOMING" both select
		// their classes.
		assertInstanceOf(OutgoingBasicExchangeService.class, CommonExchangeService.getInstance("outgoing", MailAuthType.BASIC));
		assertInstanceOf(IncomingOAuthExchangeService.class, CommonExchangeService.getInstance("INCOMING", MailAuthType.OAUTH));
		UpdateQueryImpl query = new UpdateQueryImpl("OutgoingEWSServer");
		// The host is localhost, the same name the trust store is registered for below.
		query.setUpdateColumn("EWSURL", "https://localhost:" + exchange.getPort() + "/EWS/Exchange.asmx");
		DataAccessUtil.getInstance().update(query);

		JSONObject untrusted = MailSenderFactory.sendSampleMail("admin@example.com").getJSONObject("response_status");
		assertEquals("failure", untrusted.getString("status"));
		assertEquals("The mail server's certificate is not trusted; add it to the custom trust store of the mail server.", untrusted.getString("detail"));

		// Registers the module's trust store for the server at localhost and its port, connecting
		// without a proxy; the send below succeeds only after this.
		MailPKIXPathUtil.getInstance().addorUpdateCustomTrustStoreForModule(MODULE, "localhost", exchange.getPort(), true,
				new JSONObject().put("connect_with_proxy", false));
		MailSenderFactory.sendMail(new OutgoingMailBuilder().setToAddress("a@example.com").setTitle("Over TLS").setDescription("<p>hi</p>").build());
		// Index 0 is safe because this server is new to the class and only this send reaches it.
		assertEquals("Over TLS", exchange.getSentMessages().get(0).subject);
	}
}
