package com.meltatra.im.client.api;

import com.meltatra.im.net.MultiplexSocketFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;

import java.net.InetAddress;

/**
 * Caches sessions by login name and service URL. All sessions share one MultiplexSocketFactory.
 */
public class iIMMultiplexSessionFactory extends iIMSessionFactory {
	
	MultiplexSocketFactory _factory = new MultiplexSocketFactory();
	/**
	 * Gives a session given the login parameters
	 * @param serviceUrl Service URL
	 * @param loginName Login Name
	 * @param password password for authentication
	 * @param listener listener for this session
	 * @return a collaboration session
	 * @exception CollaborationException
	 */
	public CollaborationSession getSession(String serviceUrl,String loginName, String password, CollaborationSessionListener listener) throws CollaborationException {
		// The public entry point always uses login type 1.
		return getSession(serviceUrl, loginName, password, 1, listener);
	}
	CollaborationSession getSession(String serviceUrl,String loginName, String password, int loginType, CollaborationSessionListener listener) throws CollaborationException {
		// Cache key: login u and URL s give "u[s]".
		String sid = loginName+"["+serviceUrl+"]";
		try {
			// An existing session is reused, with only its listener replaced, when the password and
			// login type match; otherwise a new session logs in.
			iIMMultiplexSession s = (iIMMultiplexSession)_sessions.get(sid);
			if (s == null || !s.loggedInWith(password, loginType)) {
				// Binds to the local host with client port 0.
				s = new iIMMultiplexSession(this,_factory, InetAddress.getLocalHost(), 0, serviceUrl, loginName, password, loginType, listener);
				_sessions.put(sid,s);
			} else {
				s.setSessionListener(listener);
			}
			return s;
		} catch(CollaborationException e) {
			e.printStackTrace();
			// A failed attempt drops the cache entry, so the next call builds a fresh session.
			_sessions.remove(sid);
			throw e;
		} catch(Exception e) {
			e.printStackTrace();
			_sessions.remove(sid);
			throw new CollaborationException(e.toString());
		}
	}
	/**
	 * Close the factory
	 */
	public void close() {
		// Closes the shared socket factory before the base factory closes.
		_factory.close();
		super.close();
	}	
}
