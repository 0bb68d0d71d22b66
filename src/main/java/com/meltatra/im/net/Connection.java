/*
 * Ties one destination to the factory's event routing. start puts this object in the factory's
 * connection table under the destination's UID and makes the join call, whose returned table is
 * merged into the destination's properties. stop removes it and leaves. The dispatch thread calls
 * fire for each event on that UID.
 */
package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Membership of one destination: start() joins it on the server, stop() leaves it, and its events
 * go to the listeners.
 */
public class Connection {
	ConnectionFactory _factory;
	Destination _destination;
	Vector _listeners = new Vector();

	Connection(ConnectionFactory factory, Destination destination) {
		_factory = factory;
		_destination = destination;
	}

	public void addChangeListener(MessageListener listener) {
		_listeners.addElement(listener);
	}

	public void removeChangeListener(MessageListener listener) {
		_listeners.removeElement(listener);
	}

	public void start() throws CollaborationException {
		start(null);
	}

	/**
	 * Joins with the notes the other members see; the destination gets its stored properties.
	 */
	public void start(String notes) throws CollaborationException {
		// Registered before the call so that events arriving while join is pending are routed
		// here; a failed join removes the entry again.
		_factory._connections.put(_destination.getUID(), this);
		try {
			_destination.getProperties().putAll((Hashtable)_factory.call("join", new Object[] { _destination, notes }));
		} catch (CollaborationException e) {
			_factory._connections.remove(_destination.getUID());
			throw e;
		}
	}

	public void stop() throws CollaborationException {
		_factory._connections.remove(_destination.getUID());
		_factory.call("leave", new Object[] { _destination });
	}

	void fire(String kind, Object payload) {
		// Works on a snapshot, so listeners may be added or removed during a callback; any kind
		// other than "added" or "deleted" goes only to RoomListener listeners.
		Object[] listeners = _listeners.toArray();
		for (int i = 0; i < listeners.length; i++) {
			MessageListener l = (MessageListener)listeners[i];
			if (kind.equals("added")) {
				l.messageAdded(new MessageEvent((Message)payload, ((Message)payload).getMsgid()));
			} else if (kind.equals("deleted")) {
				l.messageDeleted(new MessageEvent(null, (String)payload));
			} else if (l instanceof RoomListener) {
				((RoomListener)l).roomUserStatusChange((RoomUserEvent)payload);
			}
		}
	}
}
