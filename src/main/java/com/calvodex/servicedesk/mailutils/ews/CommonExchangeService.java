/*
 * Builds EWS services that can swap in their own HTTPS trust manager. getInstance picks one of
 * four subclasses by direction and auth type, and the overridden registry hook asks that subclass
 * for a trust-store module name. When a module is named and configured, "https" uses a socket
 * factory built on that module's trust manager and "http" stays plain. Otherwise the library's
 * default registry is kept. Subclasses only override getCustomTrustStoreModule.
 */
package com.calvodex.servicedesk.mailutils.ews;

import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.ssl.util.mail.MailPKIXPathUtil;

import java.security.GeneralSecurityException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

import microsoft.exchange.webservices.data.core.EwsSSLProtocolSocketFactory;
import microsoft.exchange.webservices.data.core.ExchangeService;

import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;

public class CommonExchangeService extends ExchangeService {
	private static final Logger LOGGER = Logger.getLogger(CommonExchangeService.class.getName());

	protected CommonExchangeService() {
		
	}
	
	/**
	 * Any mailConfig other than "incoming" in any case, including null, gives an outgoing service.
	 * Any authType other than OAUTH, including null, gives a Basic one.
	 */
	public static CommonExchangeService getInstance(String mailConfig, MailAuthType authType) {
		if("incoming".equalsIgnoreCase(mailConfig)) {
			return MailAuthType.OAUTH.equals(authType) ? new IncomingOAuthExchangeService() : new IncomingBasicExchangeService();
		}
		return MailAuthType.OAUTH.equals(authType) ? new OutgoingOAuthExchangeService() : new OutgoingBasicExchangeService();
	}
	
	@Override
	protected Registry<ConnectionSocketFactory> createConnectionSocketFactoryRegistry() {
		LOGGER.log(Level.INFO, "Inside createConnectionSocketFactoryRegistry");
		try {
			String customTrustStoreModule = getCustomTrustStoreModule();
			// A null module name, or one without a configured store, falls back to the base
			// class's registry.
			if(customTrustStoreModule == null || !MailPKIXPathUtil.getInstance().isCustomTrustStoreConfigured(customTrustStoreModule)) {
				return super.createConnectionSocketFactoryRegistry();
			}
			LOGGER.log(Level.INFO, "Inside custom Truststore initialization for the EwsSSLProtocolSocketFactory");
			
			try {
				X509TrustManager customTrustManager = MailPKIXPathUtil.getInstance().getTrustStoreForModule(customTrustStoreModule);
				
				final RegistryBuilder<ConnectionSocketFactory> registryBuilder = RegistryBuilder
						.<ConnectionSocketFactory>create();
				registryBuilder.register("http", new PlainConnectionSocketFactory());
				registryBuilder.register("https", EwsSSLProtocolSocketFactory.build(customTrustManager));
				LOGGER.log(Level.INFO, "Finished setting EwsSSLProtocolSocketFactory for registry");
				return registryBuilder.build();
			} catch (final GeneralSecurityException ex) {
				throw new RuntimeException(
						"Could not initialize ConnectionSocketFactory instances for HttpClientConnectionManager", ex);
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// Every failure is rewrapped here with its message, including the RuntimeException
			// thrown just above for security errors.
			throw new RuntimeException(e.getMessage(), e);
		}
	}
	
	/**
	 * The null default means this class on its own always keeps the library's registry.
	 */
	protected String getCustomTrustStoreModule() {
		return null;
	}
}
