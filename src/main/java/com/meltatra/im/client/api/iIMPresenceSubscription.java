/*
 * Keeps the last known UserStatus of each subscribed user, keyed by UID, and forwards presence
 * updates to a listener until the subscription is closed.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMQueue;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceSubscription;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Tracks the presence status of the subscribed users
 */
public class iIMPresenceSubscription implements PresenceSubscription {
	private PresenceInfoListener _listener;
	private iIMSession _session;
	private UserStatus _status;
	/**
	 * Its keys are the users that close unsubscribes.
	 */
	private Hashtable _statusses = new Hashtable();
	public iIMPresenceSubscription(iIMSession session, PresenceInfoListener listener) throws com.sun.im.service.CollaborationException {
		_listener = listener;
		_session = session;
	}
	/**
	 * close and fire share the object lock, so once close clears the listener, no later fire
	 * reaches it.
	 */
	public synchronized void close() throws com.sun.im.service.CollaborationException {
		_listener = null;
		
		// unsubscribe all the users
		String[] uids = new String[_statusses.size()];
		// If nothing was tracked, unsubscribe is called with an empty array.
		int i=0;
		Enumeration e = _statusses.keys();
		while (e.hasMoreElements()) {
			uids[i++] = (String)e.nextElement();
		}
		_session.unsubscribe(uids);
	}
	protected synchronized void fire(String pi) {
		if (_listener != null) {
			_listener.onPresenceInfo(pi);
		}
	}
	protected UserStatus getStatus(iIMQueue q) {
		return (UserStatus)_statusses.get(q.getUID());
	}
	protected void setStatus(iIMQueue q, UserStatus status) {
		_statusses.put(q.getUID(), status);
	}	
	protected void setStatus(String uid, UserStatus status) {
		_statusses.put(uid, status);
	}
	/**
	 * The two arrays run in parallel, so status must be at least as long as q. A null status
	 * leaves the user's earlier entry unchanged, since Hashtable rejects null values.
	 */
	protected void setStatus(iIMQueue[] q, UserStatus[] status) {
		for (int i=0; i<q.length; i++) {
			if (status[i] == null) continue;
			_statusses.put(q[i].getUID(), status[i]);
		}
	}	
	protected void setStatus(String[] uid, UserStatus[] status) {
		for (int i=0; i<uid.length; i++) {
			if (status[i] == null) continue;
			_statusses.put(uid[i], status[i]);
		}
	}	
}
