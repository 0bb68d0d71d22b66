/*
 * Hands out secure sessions through the parent factory's cached lookup, always passing login type
 * 2 regardless of the caller.
 */
package com.meltatra.im.client.api;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;

public class iIMSecureSecondarySessionFactory extends iIMSecureSessionFactory {
	
	public CollaborationSession getSession(String serviceUrl, String loginName, String password, CollaborationSessionListener listener) throws CollaborationException {
		return super.getSession(serviceUrl,loginName,password, 2, listener);
	}
}
