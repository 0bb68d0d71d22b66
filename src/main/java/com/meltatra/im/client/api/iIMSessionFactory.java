package com.meltatra.im.client.api;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Gives sessions over a plain socket, logged in with login type 1.
 */
public class iIMSessionFactory {
	/**
	 * Sessions by "login[url]".
	 */
	Hashtable _sessions = new Hashtable();

	/**
	 * Gives a session given the login parameters
	 * @param serviceUrl Service URL, host:port
	 * @param loginName Login Name
	 * @param password password for authentication
	 * @param listener listener for the session
	 * @return a collaboration session
	 * @exception CollaborationException
	 */
	public CollaborationSession getSession(String serviceUrl, String loginName, String password, CollaborationSessionListener listener) throws CollaborationException {
		return getSession(serviceUrl, loginName, password, 1, listener);
	}

	/**
	 * A cached session is reused with the new listener when the password and login type match;
	 * otherwise a new session logs in and takes its place. A failed login is not cached.
	 */
	CollaborationSession getSession(String serviceUrl, String loginName, String password, int loginType, CollaborationSessionListener listener) throws CollaborationException {
		String sid = loginName+"["+serviceUrl+"]";
		iIMSession s = (iIMSession)_sessions.get(sid);
		if (s == null || !s.loggedInWith(password, loginType)) {
			s = new iIMSession(this, serviceUrl, loginName, password, loginType, listener);
			_sessions.put(sid, s);
		} else {
			s.setSessionListener(listener);
		}
		return s;
	}

	/**
	 * Logs out every session of this factory.
	 */
	public void close() {
		Enumeration e = new Hashtable(_sessions).elements();
		while (e.hasMoreElements()) {
			((iIMSession)e.nextElement()).logout();
		}
	}

	static void debug(String msg) {
		if (Boolean.getBoolean("com.meltatra.im.debug")) {
			System.out.println(msg);
		}
	}
}
