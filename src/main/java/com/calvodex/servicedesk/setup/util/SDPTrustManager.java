/*
 * Wraps another X509TrustManager and passes every decision to it, while recording the server chain
 * it was last asked about.
 */
package com.calvodex.servicedesk.setup.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the given trust manager trusts, and keeps the certificate chain of the last server
 * checked, even one that is not trusted, so that its certificate can be added to a trust store.
 */
public class SDPTrustManager implements X509TrustManager {

	private final X509TrustManager delegate;
	private X509Certificate[] certificateChain;

	public SDPTrustManager(X509TrustManager delegate) {
		this.delegate = delegate;
	}

	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The chain is recorded before the delegate runs, so it is kept even when the delegate
		// throws CertificateException; each later server check replaces it.
		certificateChain = chain;
		delegate.checkServerTrusted(chain, authType);
	}

	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// Client chains are passed on without being recorded.
		delegate.checkClientTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return delegate.getAcceptedIssuers();
	}
}
