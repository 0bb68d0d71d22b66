/*
 * Wraps a logged-in ConnectionFactory as a CollaborationSession. The constructor stores the login
 * in a Properties table, connects and logs in, then joins the user's own queue with this object as
 * its listener. Events for that queue arrive in messageAdded on the factory's dispatch thread.
 * There it updates presence subscriptions, keeps poll records, and passes messages and invitations
 * to the session listener through a single-thread executor. Conferences, news channels, principals
 * and messages are wrapper objects around net destinations. Room subscriptions, contact lists and
 * the profile are read and written whole through the server's per-user store under the keys
 * "conferences", "folders" and "profile".
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.MessageListener;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;
import com.sun.im.service.NewsChannelListener;
import com.sun.im.service.NotificationSessionListener;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreFolder;
import com.sun.im.service.Poll;
import com.sun.im.service.PollHelper;
import com.sun.im.service.PresenceAccessRule;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.PresenceSubscription;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * iIM Client Api implementation: a session logged in over a plain socket, and the base of the
 * secure and multiplexed sessions.
 */
public class iIMSession implements CollaborationSession, MessageListener {
	ConnectionFactory connectionFactory;
	Properties _props = new Properties();
	CollaborationSessionListener _sessionListener;
	iIMQueue myDestination;
	iIMSessionFactory _factory;
	/**
	 * One thread runs the listener callbacks in the order they were queued, so listener code may
	 * block on server calls while the dispatch thread goes on with later events.
	 */
	ExecutorService _notifier = Executors.newSingleThreadExecutor();
	/**
	 * Poll records by message id; every access synchronizes on the table itself so that a count
	 * check and its removal happen together.
	 */
	Hashtable _polls = new Hashtable();
	Vector _subscriptions = new Vector();
	/**
	 * Cache of the contact lists, null until getFolders first loads them.
	 */
	Vector _folders;
	iIMProfile _profile;

	iIMSession() {
	}

	public iIMSession(iIMSessionFactory fac, String serviceUrl, String loginName, String password, int loginType, CollaborationSessionListener listener) throws CollaborationException {
		init(fac, serviceUrl, loginName, password, loginType, listener);
		iIMSessionFactory.debug("connecting to "+serviceUrl);
		connectionFactory = new ConnectionFactory(_props);
		// connect has to run before start, since the queue's uid comes from the user that the
		// login reply returns.
		connectionFactory.connect();
		iIMSessionFactory.debug("Server Version: "+connectionFactory.getServerVersionDisplayString());
		start();
	}

	/**
	 * Properties rejects null values, so a null url, login name or password throws
	 * NullPointerException here.
	 */
	void init(iIMSessionFactory fac, String serviceUrl, String loginName, String password, int loginType, CollaborationSessionListener listener) {
		_factory = fac;
		_sessionListener = listener;
		_props.setProperty("url", serviceUrl);
		_props.setProperty("login", loginName);
		_props.setProperty("password", password);
		_props.setProperty("type", Integer.toString(loginType));
	}

	/**
	 * Starts the user's own queue, whose messages come to messageAdded.
	 */
	void start() throws CollaborationException {
		myDestination = new iIMQueue(connectionFactory.getCurrentUser().getUID());
		Connection c = connectionFactory.createConnection(myDestination);
		c.addChangeListener(this);
		c.start();
	}

	/**
	 * Whether this session logged in with the given password and login type.
	 */
	boolean loggedInWith(String password, int loginType) {
		// Compares with the stored strings; the login type is compared in its decimal text form,
		// as init stored it.
		return _props.getProperty("password").equals(password) && _props.getProperty("type").equals(Integer.toString(loginType));
	}

	void setSessionListener(CollaborationSessionListener listener) {
		_sessionListener = listener;
	}

	public void logout() {
		// Dropping the factory's cache entry makes a later getSession log in afresh; shutdown
		// still lets already queued notifications run.
		_factory._sessions.values().remove(this);
		connectionFactory.close();
		_notifier.shutdown();
	}

	iIMQueue createQueue(String uid) {
		return new iIMQueue(StringUtility.appendDomainToAddress(uid, connectionFactory.getServerName()));
	}

	iIMPrincipal getNetPrincipal(String uid) throws CollaborationException {
		// The uid is first qualified with the server's domain, and the server's null for an
		// unknown user becomes NoSuchPresentityException.
		iIMUser u = connectionFactory.getiIMUserFromUID(StringUtility.appendDomainToAddress(uid, connectionFactory.getServerName()));
		if (u == null) {
			throw new NoSuchPresentityException(uid);
		}
		return u;
	}

	public CollaborationPrincipal createPrincipal(String uid) throws CollaborationException {
		return new iIMCollaborationPrincipal(getNetPrincipal(uid));
	}

	public Message createMessage(String recipient) throws CollaborationException {
		// Every message originates from the user's own queue; a null recipient leaves it without
		// one so recipients can be added later.
		iIMMessage m = new iIMMessage(this, myDestination);
		if (recipient != null) {
			m.addRecipient(recipient);
		}
		return m;
	}

	public void sendMessage(Message message) throws CollaborationException {
		// Accepts only messages made by createMessage, since it casts to iIMMessage to reach the
		// net message.
		connectionFactory.addMsg(((iIMMessage)message).getNetMessage());
	}

	// Incoming messages of the user's queue

	public void messageAdded(MessageEvent e) {
		// Called for each message on the user's queue; the content type selects status updates,
		// invitations, or everything else, polls included.
		com.meltatra.im.net.Message m = e.getMsg();
		String ct = m.getContentType();
		if (ct.equals("net/status")) {
			UserStatus status = (UserStatus)m.getBody();
			iIMQueue q = new iIMQueue(status.getUID());
			// Iterates a snapshot so subscribe can add to the vector meanwhile; only subscriptions
			// whose getStatus for the sender's queue is non-null are updated and fired.
			Object[] subscriptions = _subscriptions.toArray();
			for (int i = 0; i < subscriptions.length; i++) {
				iIMPresenceSubscription s = (iIMPresenceSubscription)subscriptions[i];
				if (s.getStatus(q) != null) {
					s.setStatus(q, status);
					s.fire(presenceInfo(status));
				}
			}
		} else if (ct.equals("net/invite")) {
			// Invitations are dropped silently unless the session listener handles conferences.
			if (_sessionListener instanceof ConferenceSessionListener) {
				// the body holds the invitation text and the room
				Object[] values = (Object[])m.getBody();
				// The body arrives as {text, room}; putting back only the text makes the wrapped
				// invitation's content the text alone.
				m.setBody(values[0]);
				try {
					_notifier.execute(new InviteNotifier(new iIMConference(this, (Destination)values[1]), new iIMMessage(this, m), (ConferenceSessionListener)_sessionListener));
				} catch (CollaborationException ce) {
					iIMSessionFactory.debug("dropping invitation " + m.getMsgid() + ": " + ce.getMessage());
				}
			}
		} else {
			if (ct.equals("net/poll")) {
				synchronized (_polls) {
					// The same poll id may arrive more than once, and each arrival adds one
					// reference for getPoll to take back. A poll that fails to parse returns
					// before any notification, so that message is dropped.
					PollRecord r = (PollRecord)_polls.get(m.getMsgid());
					if (r == null) {
						r = new PollRecord();
						try {
							r.helper = new PollHelper((String)m.getBody());
						} catch (CollaborationException ce) {
							iIMSessionFactory.debug("dropping poll " + m.getMsgid() + ": " + ce.getMessage());
							return;
						}
						_polls.put(m.getMsgid(), r);
					}
					r.refCount++;
				}
			}
			if (_sessionListener instanceof NotificationSessionListener) {
				// Only notification listeners get plain messages and polls; other listeners see
				// none of them.
				_notifier.execute(new NewMessageNotifier(new iIMMessage(this, m), (NotificationSessionListener)_sessionListener));
			}
		}
	}

	public void messageDeleted(MessageEvent e) {
	}

	static String presenceInfo(UserStatus status) {
		// Inserts the values as they are: uid u with status s gives <presence entity="u"
		// status="s"/>.
		return "<presence entity=\"" + status.getUID() + "\" status=\"" + status.getStatus() + "\"/>";
	}

	/**
	 * Takes one reference of a received poll; the record goes with the last one.
	 */
	Poll getPoll(String msgid) throws CollaborationException {
		// Example: a poll delivered twice has refCount 2. The first getPoll leaves 1 and keeps the
		// record, the second reaches 0 and removes it, and a third throws CollaborationException.
		synchronized (_polls) {
			PollRecord r = (PollRecord)_polls.get(msgid);
			if (r == null) {
				throw new CollaborationException("no such poll: " + msgid);
			}
			if (--r.refCount <= 0) {
				_polls.remove(msgid);
			}
			return r.helper;
		}
	}

	// Conferences and news channels

	public Conference createConference(ConferenceListener listener, int access) throws CollaborationException {
		return new iIMConference(this, listener, access);
	}

	public Conference createPublicConference(String name, ConferenceListener listener, int access) throws CollaborationException {
		return new iIMConference(this, name, listener, access);
	}

	public Conference getPublicConference(String name) throws CollaborationException {
		// Names the room on this session's server.
		return new iIMConference(this, new Room(name, connectionFactory.getServerName()));
	}

	public NewsChannel createNewsChannel(String name, NewsChannelListener listener, int access) throws CollaborationException {
		return new iIMNewsChannel(this, name, listener, access);
	}

	/**
	 * Subscribes with the listener; without one the channel is only looked at.
	 */
	public NewsChannel getNewsChannel(String name, NewsChannelListener listener) throws CollaborationException {
		Topic t = new Topic(name, connectionFactory.getServerName());
		if (listener == null) {
			return new iIMNewsChannel(this, t);
		}
		return new iIMNewsChannel(this, t, listener);
	}

	void addRoomSubscription(Destination d) throws CollaborationException {
		// Reads the whole list, changes it and stores it back. Destination equality by UID keeps a
		// room from being listed twice, and the list is stored even when unchanged.
		Vector rooms = loadRooms();
		if (!rooms.contains(d)) {
			rooms.addElement(d);
		}
		connectionFactory.store("conferences", rooms);
	}

	void removeRoomSubscription(Destination d) throws CollaborationException {
		Vector rooms = loadRooms();
		rooms.removeElement(d);
		connectionFactory.store("conferences", rooms);
	}

	Vector loadRooms() throws CollaborationException {
		Vector rooms = (Vector)connectionFactory.load("conferences");
		// An empty store yields a new empty list, so callers never get null.
		return rooms == null ? new Vector() : rooms;
	}

	public Collection getSubscribedConferences() throws CollaborationException {
		Vector conferences = new Vector();
		Enumeration e = loadRooms().elements();
		while (e.hasMoreElements()) {
			conferences.addElement(new iIMConference(this, (Destination)e.nextElement()));
		}
		return conferences;
	}

	// Presence

	public PresenceSubscription subscribe(String[] uids, PresenceInfoListener listener) throws CollaborationException {
		iIMPresenceSubscription s = new iIMPresenceSubscription(this, listener);
		// Each uid is qualified with the server's domain, and the server's statuses[i] belongs to
		// fq[i].
		String[] fq = new String[uids.length];
		for (int i = 0; i < uids.length; i++) {
			fq[i] = StringUtility.appendDomainToAddress(uids[i], connectionFactory.getServerName());
		}
		_subscriptions.addElement(s);
		UserStatus[] statuses = connectionFactory.subscribe(fq);
		s.setStatus(fq, statuses);
		for (int i = 0; i < statuses.length; i++) {
			// Users whose status may not be seen come back null and are not fired.
			if (statuses[i] != null) {
				s.fire(presenceInfo(statuses[i]));
			}
		}
		return s;
	}

	void unsubscribe(String[] uids) throws CollaborationException {
		connectionFactory.unsubscribe(uids);
	}

	public PresenceAccessRule getPresenceAccessRule() throws CollaborationException {
		return new iIMPresenceAccessRule(this, connectionFactory.getUserACL(connectionFactory.getServerName(), connectionFactory.getCurrentUser()));
	}

	// Personal store: contact lists by name, each with its contacts' uids and groups' names

	public Collection getFolders() throws CollaborationException {
		// Loaded from the store once per session; afterwards changes go to this cached vector and
		// reach the server only through save.
		if (_folders == null) {
			_folders = new Vector();
			Hashtable stored = (Hashtable)connectionFactory.load("folders");
			if (stored == null) {
				stored = new Hashtable();
			}
			Enumeration names = stored.keys();
			while (names.hasMoreElements()) {
				String name = (String)names.nextElement();
				// Each stored value is a pair of vectors, contact uids at index 0 and group names
				// at index 1, as save writes them.
				Vector[] entries = (Vector[])stored.get(name);
				iIMContactList list = new iIMContactList(this, name, connectionFactory.getCurrentUser());
				for (int i = 0; i < entries[0].size(); i++) {
					new iIMContact(this, (String)entries[0].elementAt(i)).addToFolder(list);
				}
				for (int i = 0; i < entries[1].size(); i++) {
					new iIMContactGroup(this, (String)entries[1].elementAt(i)).addToFolder(list);
				}
				_folders.addElement(list);
			}
		}
		return _folders;
	}

	public PersonalStoreFolder createFolder(String name) throws CollaborationException {
		iIMContactList list = new iIMContactList(this, name, connectionFactory.getCurrentUser());
		// Adds to the cached lists without storing them; save writes them.
		getFolders().add(list);
		return list;
	}

	public PersonalContact createContact(String name) throws CollaborationException {
		return new iIMContact(this, name);
	}

	public PersonalGroup createGroup(String name) throws CollaborationException {
		return new iIMContactGroup(this, name);
	}

	/**
	 * Stores all the contact lists of the session.
	 */
	void save(iIMUser owner) throws CollaborationException {
		// Rewrites the whole "folders" entry from the cached lists; lists with the same display
		// name overwrite one another in the table.
		Hashtable stored = new Hashtable();
		Iterator lists = getFolders().iterator();
		while (lists.hasNext()) {
			iIMContactList list = (iIMContactList)lists.next();
			Vector contacts = new Vector();
			Vector groups = new Vector();
			Iterator i = list.getEntries("contact").iterator();
			while (i.hasNext()) {
				contacts.addElement(((iIMContact)i.next()).getEntryId());
			}
			i = list.getEntries("group").iterator();
			while (i.hasNext()) {
				groups.addElement(((iIMContactGroup)i.next()).getDisplayName());
			}
			stored.put(list.getDisplayName(), new Vector[] { contacts, groups });
		}
		connectionFactory.store("folders", stored);
	}

	void removeContactList(iIMContactList list, iIMUser owner) throws CollaborationException {
		getFolders().remove(list);
		save(owner);
	}

	public PersonalProfile getProfile() throws CollaborationException {
		Hashtable properties = (Hashtable)connectionFactory.load("profile");
		// Each call loads afresh and replaces _profile. saveProfile and removeProfile work on that
		// latest profile, so getProfile has to run before either of them.
		_profile = new iIMProfile(this, "profile", properties == null ? new Hashtable() : properties, connectionFactory.getCurrentUser());
		return _profile;
	}

	void saveProfile(iIMUser owner) throws CollaborationException {
		connectionFactory.store("profile", _profile.getProperties());
	}

	void removeProfile() throws CollaborationException {
		// Clears the live table, so a profile object that a caller still holds is emptied as well.
		_profile.getProperties().clear();
		connectionFactory.store("profile", null);
	}
}
