/*
 * Keeps one logged-in channel to the IM server over a Link, which owns the socket and a reader
 * thread. call numbers each request, sends it and blocks until the reader thread hands the
 * matching reply to received and answer. Frames that are not replies are queued in _events for
 * this factory's daemon dispatch thread, which passes each to the Connection registered under its
 * destination UID. connect has to run first: it opens the link, starts the dispatcher and sets the
 * server name, user and version from the login reply. close logs out and stops both threads.
 */
package com.meltatra.im.net;

import com.sun.im.service.CollaborationException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * A logged-in channel to the IM server. Calls wait for their reply; events pushed by the server
 * are handed to the connections of their destination on this factory's own dispatch thread.
 */
public class ConnectionFactory implements Runnable {
	protected Properties _props;
	Link _link;
	int _channel;
	String _serverName;
	iIMUser _user;
	String _version;
	int _lastId;
	/**
	 * Reply slots by request id; slot[0] holds the result, and slot[1] turns non-null when the
	 * reply arrives.
	 */
	Hashtable _pending = new Hashtable();
	/**
	 * Connections by destination UID, filled by Connection.start and read by the dispatch thread.
	 */
	Hashtable _connections = new Hashtable();
	Vector _events = new Vector();
	boolean _closed;

	/**
	 * props: url (host:port), login, password, type.
	 */
	public ConnectionFactory(Properties props) {
		_props = props;
	}

	/**
	 * Connects to the server of the url and logs in.
	 */
	public void connect() throws CollaborationException {
		String url = _props.getProperty("url");
		// The port follows the last colon, so "localhost:5222" gives host "localhost" and port
		// 5222. Without a colon, substring throws StringIndexOutOfBoundsException, and a
		// non-numeric port throws NumberFormatException.
		int colon = url.lastIndexOf(':');
		try {
			openLink(url.substring(0, colon), Integer.parseInt(url.substring(colon + 1)));
		} catch (IOException e) {
			throw new CollaborationException(e.toString());
		}
		// The link and the dispatcher must exist before the login call, since call sends over the
		// link and the reply comes back through it.
		_channel = _link.add(this);
		Thread dispatcher = new Thread(this, "im-dispatch");
		dispatcher.setDaemon(true);
		dispatcher.start();
		try {
			Object[] r = (Object[])call("login", new Object[] { _props.getProperty("login"), _props.getProperty("password"), _props.getProperty("type") });
			// The login reply is {server name, user, version}.
			_serverName = (String)r[0];
			_user = (iIMUser)r[1];
			_version = (String)r[2];
		} catch (CollaborationException e) {
			// A refused or failed login closes the socket and stops the dispatch thread before
			// rethrowing.
			shutdown();
			throw e;
		}
	}

	void openLink(String host, int port) throws IOException {
		_link = new Link(openSocket(host, port));
	}

	/**
	 * The one place the socket is made; being protected, a subclass can return another kind of
	 * socket.
	 */
	protected Socket openSocket(String host, int port) throws IOException {
		return new Socket(host, port);
	}

	void closeLink() {
		_link.close();
	}

	/**
	 * Logs out and closes the channel.
	 */
	public void close() {
		try {
			// A failed logout is ignored so that the socket is closed in every case.
			call("logout", new Object[0]);
		} catch (CollaborationException e) {
			// the channel goes anyway
		}
		shutdown();
	}

	void shutdown() {
		closeLink();
		synchronized (_events) {
			// Set under the events lock and announced with notifyAll, so the dispatch thread wakes
			// and exits even with events still queued.
			_closed = true;
			_events.notifyAll();
		}
	}

	public String getServerName() {
		return _serverName;
	}

	public iIMUser getCurrentUser() {
		return _user;
	}

	public String getServerVersionDisplayString() {
		return _version;
	}

	/**
	 * null when the server knows no such user.
	 */
	public iIMUser getiIMUserFromUID(String uid) throws CollaborationException {
		return (iIMUser)call("user", new Object[] { uid });
	}

	public iIMGroup getiIMGroupFromUID(String uid) throws CollaborationException {
		return (iIMGroup)call("group", new Object[] { uid });
	}

	public iIMUser[] getiIMUsersInGroup(String uid) throws CollaborationException {
		return (iIMUser[])call("members", new Object[] { uid });
	}

	public Connection createConnection(Destination destination) {
		return new Connection(this, destination);
	}

	public void addRoom(Room room, boolean temp) throws CollaborationException {
		call("addRoom", new Object[] { room, Boolean.valueOf(temp) });
	}

	public void delRoom(Room room) throws CollaborationException {
		call("delRoom", new Object[] { room });
	}

	public void addTopic(Topic topic) throws CollaborationException {
		call("addTopic", new Object[] { topic });
	}

	public void delTopic(Topic topic) throws CollaborationException {
		call("delTopic", new Object[] { topic });
	}

	public void addMsg(Message m) throws CollaborationException {
		call("addMsg", new Object[] { m });
	}

	public void delMsg(Topic topic, Message m) throws CollaborationException {
		call("delMsg", new Object[] { topic, m });
	}

	public void markRead(Message m) throws CollaborationException {
		call("markRead", new Object[] { m });
	}

	public DestinationAccessControlList getDestinationACL(Destination d) throws CollaborationException {
		return (DestinationAccessControlList)call("getACL", new Object[] { d });
	}

	public void setDestinationACL(DestinationAccessControlList acl, Destination d) throws CollaborationException {
		call("setACL", new Object[] { acl, d });
	}

	public void saveDestinationProperties(Destination d) throws CollaborationException {
		call("saveProps", new Object[] { d });
	}

	public BooleanAccessControlList getUserACL(String server, iIMUser user) throws CollaborationException {
		return (BooleanAccessControlList)call("getUserACL", new Object[] { server, user });
	}

	public void setUserACL(String server, iIMUser user, BooleanAccessControlList acl) throws CollaborationException {
		call("setUserACL", new Object[] { server, user, acl });
	}

	/**
	 * The users' statuses, null for each one that may not be seen.
	 */
	public UserStatus[] subscribe(String[] uids) throws CollaborationException {
		return (UserStatus[])call("subscribe", new Object[] { uids });
	}

	public void unsubscribe(String[] uids) throws CollaborationException {
		call("unsubscribe", new Object[] { uids });
	}

	/**
	 * A value of the user's personal store, null when none is kept.
	 */
	public Object load(String key) throws CollaborationException {
		return call("load", new Object[] { key });
	}

	public void store(String key, Object value) throws CollaborationException {
		call("store", new Object[] { key, value });
	}

	/**
	 * Sends a request and waits for its reply; a refusal is thrown.
	 */
	Object call(String op, Object[] args) throws CollaborationException {
		Object[] slot = new Object[2];
		Integer id;
		synchronized (_pending) {
			// Ids come from one counter under the pending table's lock, so concurrent calls never
			// share an id.
			id = Integer.valueOf(++_lastId);
			_pending.put(id, slot);
		}
		try {
			synchronized (slot) {
				_link.send(new Object[] { Integer.valueOf(_channel), id, op, args });
				// The flag, not the result, marks completion, since null is a valid reply, as for
				// an unknown user. The slot's lock is held from before sending, so answer cannot
				// notify before this thread waits.
				while (slot[1] == null) {
					slot.wait();
				}
			}
		} catch (Exception e) {
			// A send failure or an interrupted wait drops the slot and surfaces as
			// CollaborationException; answer then ignores a late reply for it.
			_pending.remove(id);
			throw new CollaborationException(e.toString());
		}
		if (slot[0] instanceof CollaborationException) {
			// The server reports a refusal by returning a CollaborationException as the result,
			// which is rethrown here.
			throw (CollaborationException)slot[0];
		}
		return slot[0];
	}

	/**
	 * Called on the link's reader thread with a reply or an event for this channel.
	 */
	void received(Object[] frame) {
		// Replies have three elements, {channel, id, result}. A longer frame is an event, and run
		// reads its kind, destination UID and payload at indexes 2, 3 and 4.
		if (frame.length == 3) {
			answer(_pending.remove(frame[1]), frame[2]);
		} else {
			synchronized (_events) {
				_events.addElement(frame);
				_events.notifyAll();
			}
		}
	}

	void answer(Object pending, Object result) {
		if (pending == null) {
			return;
		}
		Object[] slot = (Object[])pending;
		synchronized (slot) {
			slot[0] = result;
			slot[1] = Boolean.TRUE;
			slot.notifyAll();
		}
	}

	/**
	 * The link is gone: every waiting call fails.
	 */
	void linkClosed() {
		// Fails each waiting call with "connection closed", which wakes its thread.
		Enumeration e = _pending.keys();
		while (e.hasMoreElements()) {
			answer(_pending.remove(e.nextElement()), new CollaborationException("connection closed"));
		}
	}

	/**
	 * The dispatch thread: hands each event to the connection of its destination.
	 */
	public void run() {
		while (true) {
			Object[] frame;
			synchronized (_events) {
				while (_events.isEmpty() && !_closed) {
					try {
						_events.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				// After shutdown the loop exits even if events remain.
				if (_closed) {
					return;
				}
				frame = (Object[])_events.remove(0);
			}
			// Events for a destination with no started connection are dropped.
			Connection c = (Connection)_connections.get(frame[3]);
			if (c != null) {
				try {
					c.fire((String)frame[2], frame[4]);
				} catch (RuntimeException e) {
					// A listener's runtime failure is printed so that the dispatch thread keeps
					// running.
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * One socket to the server and its reader thread; each frame names its channel.
	 */
	static class Link implements Runnable {
		Socket _socket;
		ObjectOutputStream _out;
		ObjectInputStream _in;
		Hashtable _channels = new Hashtable();
		/**
		 * Starts at -1 so the first channel is 0.
		 */
		int _lastChannel = -1;

		Link(Socket socket) throws IOException {
			_socket = socket;
			_out = new ObjectOutputStream(socket.getOutputStream());
			// The header is flushed before the input stream is made, since ObjectInputStream's
			// constructor blocks reading the peer's header; if both ends waited first they would
			// hang.
			_out.flush();
			_in = new ObjectInputStream(socket.getInputStream());
			Thread reader = new Thread(this, "im-reader");
			reader.setDaemon(true);
			reader.start();
		}

		synchronized int add(ConnectionFactory cf) {
			_channels.put(Integer.valueOf(++_lastChannel), cf);
			return _lastChannel;
		}

		void remove(int channel) {
			_channels.remove(Integer.valueOf(channel));
		}

		/**
		 * Synchronized so that frames from concurrent calls are not interleaved on the stream.
		 */
		synchronized void send(Object[] frame) throws IOException {
			_out.writeObject(frame);
			// reset clears the stream's table of written objects, so an object sent again is
			// written in its current state, not as a back reference.
			_out.reset();
			_out.flush();
		}

		boolean isClosed() {
			return _socket.isClosed();
		}

		void close() {
			try {
				_socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		public void run() {
			try {
				while (true) {
					Object[] frame = (Object[])_in.readObject();
					// Frames for an unregistered channel are skipped.
					ConnectionFactory cf = (ConnectionFactory)_channels.get(frame[0]);
					if (cf != null) {
						cf.received(frame);
					}
				}
			} catch (Exception e) {
				// the socket is closed
			} finally {
				// Reached on any read failure or end of stream: the socket is closed and every
				// channel's pending calls are failed.
				close();
				Enumeration e = _channels.elements();
				while (e.hasMoreElements()) {
					((ConnectionFactory)e.nextElement()).linkClosed();
				}
			}
		}
	}
}
