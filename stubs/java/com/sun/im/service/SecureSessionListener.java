// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

import java.security.cert.X509Certificate;

public interface SecureSessionListener extends CollaborationSessionListener {
	boolean onX509Certificate(X509Certificate[] chain);
}
