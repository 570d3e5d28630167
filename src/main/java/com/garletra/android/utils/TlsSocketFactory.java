package com.garletra.android.utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The default SSL socket factory with only the given protocols enabled on each socket.
 */
public class TlsSocketFactory extends SSLSocketFactory {
	private final SSLSocketFactory mDelegate = HttpsURLConnection.getDefaultSSLSocketFactory();
	private final String[] mProtocols;

	public TlsSocketFactory(String[] protocols) {
		mProtocols = protocols;
	}

	private Socket enable(Socket socket) {
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(mProtocols);
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return mDelegate.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return mDelegate.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enable(mDelegate.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enable(mDelegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enable(mDelegate.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enable(mDelegate.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enable(mDelegate.createSocket(address, port, localAddress, localPort));
	}
}
