/*
 * Declares one callback that decides whether to trust an X509 certificate chain.
 */
package com.meltatra.im.net;

import java.security.cert.X509Certificate;

public interface CertificateVerify {
	boolean doYouTrustCertificate(X509Certificate[] chain);
}
