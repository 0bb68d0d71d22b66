package com.meltatra.im.client.api;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;

public class iIMSecureSessionFactory extends iIMSessionFactory {
	/**
	 * Caches sessions by login name and URL. A session is reused, with the new listener, only for
	 * its own password and login type; other ones log in anew. A failure evicts the cache entry.
	 */
	public CollaborationSession getSession(String serviceUrl,String loginName, String password, int loginType, CollaborationSessionListener listener) throws CollaborationException {
		String sid = loginName+"["+serviceUrl+"]";
		try {
			iIMSession s = (iIMSession)_sessions.get(sid);
			if (s == null || !s.loggedInWith(password, loginType)) {
				s = new iIMSecureSession(this, serviceUrl, loginName, password, loginType, listener);
				_sessions.put(sid,s);
			} else {
				s.setSessionListener(listener);
			}
			return s;
		} catch(CollaborationException ce) {
			_sessions.remove(sid);
			throw ce;
		} catch(Exception e) {
			_sessions.remove(sid);
			throw new CollaborationException(e.toString());
		}
	}
}
