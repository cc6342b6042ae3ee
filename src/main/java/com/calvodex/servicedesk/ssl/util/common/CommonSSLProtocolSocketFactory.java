/*
 * Adapts an SSLSocketFactory built from a trust store file to the socket factory interface of
 * commons-httpclient 3; each createSocket variant passes straight to that factory.
 */
package com.calvodex.servicedesk.ssl.util.common;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/** TLS sockets for commons-httpclient 3 that trust what the given trust store holds. */
public class CommonSSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	private final SSLSocketFactory factory;

	public CommonSSLProtocolSocketFactory(String truststorePath, String password) throws Exception {
		// The factory is built once, here, and the password must not be null, since it is turned
		// into a char array.
		factory = PKIXPathUtil.getInstance().getSSLSocketFactory(truststorePath, password.toCharArray());
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return factory.createSocket(host, port);
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return factory.createSocket(host, port, localAddress, localPort);
	}

	/** Connects within the connection timeout of the params (0: no limit). */
	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params) throws IOException {
		// An unconnected socket is made first so that the bind and the timed connect can be done
		// separately; the TLS handshake starts on first use.
		Socket socket = factory.createSocket();
		// A null local address binds to the wildcard address, and local port 0 picks any free
		// port.
		socket.bind(new InetSocketAddress(localAddress, localPort));
		socket.connect(new InetSocketAddress(host, port), params.getConnectionTimeout());
		return socket;
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over a socket that is already connected, such as a proxy tunnel; with
		// autoClose, closing the TLS socket closes that socket too.
		return factory.createSocket(socket, host, port, autoClose);
	}
}
