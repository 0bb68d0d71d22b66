/*
 * Opens the channel's socket over TLS and hands each server certificate chain to the
 * CertificateVerify passed to connect(verify). A trust manager made for each socket refuses every
 * client certificate check and throws when the verifier says no, which aborts the handshake.
 * Security errors from setting up the context come out as IOException.
 */
package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;

import java.io.IOException;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * A channel over TLS: the server's certificate chain is trusted only when the CertificateVerify
 * says yes.
 */
public class SSLConnectionFactory extends ConnectionFactory {
	CertificateVerify _verify;

	public SSLConnectionFactory(Properties props) {
		super(props);
	}

	public void connect(CertificateVerify verify) throws CollaborationException {
		// _verify has to be set before connect() because the trust manager in openSocket reads it
		// during the handshake.
		_verify = verify;
		connect();
	}

	protected Socket openSocket(String host, int port) throws IOException {
		TrustManager trust = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				throw new CertificateException("no client certificates");
			}

			public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
				if (!_verify.doYouTrustCertificate(chain)) {
					throw new CertificateException("certificate refused");
				}
			}

			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		};
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			// Null key managers and a null random source leave the defaults; the trust manager
			// built above is the only one given.
			context.init(null, new TrustManager[] { trust }, null);
			SSLSocket socket = (SSLSocket)context.getSocketFactory().createSocket(host, port);
			// Handshaking here makes a refused certificate fail inside openSocket, not on the
			// first read or write.
			socket.startHandshake();
			return socket;
		} catch (GeneralSecurityException e) {
			throw new IOException(e.toString());
		}
	}
}
