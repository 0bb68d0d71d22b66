/*
 * Opens an SSL connection for a session after init has set up the login state, then starts the
 * session. The server certificate is accepted only when the session listener is a
 * SecureSessionListener that approves the chain. Any other listener, including null, leads to
 * rejection.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.CertificateVerify;
import com.meltatra.im.net.SSLConnectionFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.SecureSessionListener;

import java.io.IOException;
import java.net.UnknownHostException;
import java.security.cert.X509Certificate;

/**
 * iIM Client Api implementation
 */
public class iIMSecureSession extends iIMSession {
	public iIMSecureSession(
	iIMSessionFactory fac, String serviceUrl, String loginName,
	String password, int loginType, CollaborationSessionListener listener
	) throws CollaborationException, UnknownHostException, IOException {
		// authenticate first
		init(fac,serviceUrl,loginName,password, loginType, listener);
		iIMSessionFactory.debug("connecting to "+serviceUrl);
		SSLConnectionFactory sslcf = new SSLConnectionFactory(_props);
		connectionFactory = sslcf;
		sslcf.connect(new CertificateVerify() {
			public boolean doYouTrustCertificate(X509Certificate[] chain) {
				if (_sessionListener instanceof SecureSessionListener) {
					return ((SecureSessionListener)_sessionListener).onX509Certificate(chain);
				}
				return false;
			}
		});
		iIMSessionFactory.debug("Server Version: "+connectionFactory.getServerVersionDisplayString());
		// Runs only after the SSL connect call has returned, so the session starts on a connected
		// factory.
		start();
	}
}
