package com.meltatra.im.client.api;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;

/**
 * Same as the base factory, but logs in with login type 2.
 */
public class iIMSecondarySessionFactory extends iIMSessionFactory {
	/**
	 * Gives a session given the login parameters
	 * @param serviceUrl Service URL
	 * @param loginName Login Name
	 * @param password password for authentication
	 * @param listener listener for the session
	 * @return a collaboration session
	 * @exception CollaborationException
	 */	
	public CollaborationSession getSession(String serviceUrl,String loginName, String password, CollaborationSessionListener listener) throws CollaborationException {
		return super.getSession(serviceUrl,loginName,password,2,listener);
	}
}
