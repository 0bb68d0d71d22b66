/*
 * Represents a chat room on the server and this client's membership in it. Constructors either
 * wrap an existing Destination, or create a new Room (a temporary one with a generated name, or a
 * non-temporary named one) and store an access list for it; the listener-taking ones also join.
 * Joining opens a Connection to the room and registers this object as its RoomListener, so
 * roomUserStatusChange and messageAdded forward room events to the ConferenceListener. The access
 * list is fetched lazily on the first privilege query and cached in _dacl and _privilege. The
 * setters edit that cached list and write the whole list back.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.Connection;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.MessageEvent;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomListener;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.iIMPrincipal;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventHelper;
import com.sun.im.service.ConferenceEventListener;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.InviteMessageStatusListener;
import com.sun.im.service.Message;
import com.sun.im.service.PersonalConference;
import com.sun.im.service.PersonalStoreFolder;

import java.net.URL;
import java.util.Date;
import java.util.Hashtable;

public class iIMConference implements Conference, RoomListener, PersonalConference {
	Destination _destination;
	ConferenceListener _listener;
	Connection _connection;
	iIMSession _session;
	int _defaultAccess = 30;
	/**
	 * True between a completed _join and leave; both run under this object's lock, so a conference
	 * holds at most one open Connection.
	 */
	boolean _joined = false;
	/**
	 * Cached access list, null until _getAccess or _setAccess runs; the privilege methods load it
	 * on first use.
	 */
	DestinationAccessControlList _dacl;
	/**
	 * The current user's collaboration-level privilege, derived from _dacl.
	 */
	int _privilege;
	Hashtable _messages = new Hashtable();

	/**
	 * Joins a dot, the current time in milliseconds and a random number from 0 to 10000 with no
	 * separator; a time of 123456 and a random value of 0.42 give ".1234564200".
	 */
	private String makeConferenceName() {
	    return new StringBuffer().append(".").append(Long.toString((new Date()).getTime())).append(Long.toString(Math.round(Math.random() * 10000))).toString();
	}

    public iIMConference(iIMSession session) {
	_session = session;
    }

	/**
	 * Fetches the room's access list from the server and derives the current user's privilege from
	 * it. An entry of 0 resolves through the list's default in Net2CollAccessLevel.
	 */
	void _getAccess() throws CollaborationException {
	    _dacl = 
		_session.connectionFactory.getDestinationACL(_destination);
	    _privilege = Net2CollAccessLevel(_dacl.getAccess(_session.connectionFactory.getCurrentUser()));	    
	}

	public iIMConference(iIMSession session,
			     Destination destination) throws CollaborationException {

	    // no check for existence.
	    // used to create a conference reference for a known conf.
	    _destination = destination;
	    // Neither joins nor fetches access here; joining happens on join or addMessage, and access
	    // is fetched on the first privilege call.
	    _session = session;
	}
	
	public iIMConference(iIMSession session,
			     Destination destination,
			     ConferenceListener listener,
			     String notes) throws CollaborationException {
	    _destination = destination;
	    // The listener is set before joining so that the events raised once the connection starts
	    // reach it.
	    _listener = listener;
	    _session = session;
	    _join(notes);
	}
	
	/**
	 * Registers a new Room with that name on this session's server, then stores an access list
	 * whose default is accessLevel. An invalid level throws from Coll2NetAccessLevel after the
	 * room has already been added.
	 */
	private void createNewRoom(String destination, boolean temp, int accessLevel) throws CollaborationException {
	    _destination = 
		new Room(destination,
			 _session.connectionFactory.getServerName());
	    
	    _session.connectionFactory.addRoom((Room)_destination, temp);

	    _setAccess(accessLevel);
	}

	void _setAccess(int accessLevel) throws CollaborationException {
	    // Starts from an empty list with only a default. For example, accessLevel 4 sets a default
	    // of 6; the creator's entry reads 0, and Net2CollAccessLevel resolves 0 through the
	    // default back to 4.
	    _dacl = new DestinationAccessControlList();
	    _dacl.setDefault(Coll2NetAccessLevel(accessLevel));
	    _session.connectionFactory.setDestinationACL(_dacl, 
							 _destination);
	    // set priv apppropriately. At room
	    // creation the only thing available to
	    // the principal is 0 (default).

	    _privilege = Net2CollAccessLevel(_dacl.getAccess(_session.connectionFactory.getCurrentUser()));
	}
	
	
	/**
	 * Temporary room with a generated name; not joined.
	 */
	public iIMConference(iIMSession session,
			     int accessLevel) throws CollaborationException {
	    _session = session;
	    String destination = makeConferenceName();
	    createNewRoom(destination, true, accessLevel);
	}
	
	/**
	 * Temporary room with a generated name, joined at once so the listener receives room events.
	 */
	public iIMConference(iIMSession session,
			     ConferenceListener listener,
			     int accessLevel) throws CollaborationException {
	    _listener = listener;
	    _session = session;
	    String destination = makeConferenceName();
	    createNewRoom(destination, true, accessLevel);
	    _join();
	}
	
	/**
	 * Named, non-temporary room; not joined.
	 */
	public iIMConference(iIMSession session,
			     String destination,
			     int accessLevel) throws CollaborationException {
	    _session = session;
	    createNewRoom(destination, false, accessLevel);
	}
	
	public iIMConference(iIMSession session,
			     String destination,
			     ConferenceListener listener,
			     int accessLevel) throws CollaborationException {
	    _listener = listener;
	    _session = session;
	    createNewRoom(destination, false, accessLevel);
	    _join();
	}

	/**
	 * Maps a collaboration level to a network level: 1 to 1, 2 and 14 to 2, 4 to 6, 30 to 14; any
	 * other value throws. Because 2 and 14 share a network value, a level set as 14 reads back as
	 * 2.
	 */
	int Coll2NetAccessLevel(int access) throws CollaborationException {
	    switch(access) {
	    case 1:
		return 1;
	    case 2:
	    case 14:
		return 2;
	    case 4:
		return 6;
	    case 30:
		return 14;
	    default:
		throw new CollaborationException("invalid access level: " + access);
	    }
	}

	/**
	 * Maps the other way. A 0 entry has no level of its own and resolves through the list's
	 * default, so _dacl must already be set.
	 */
	int Net2CollAccessLevel(int access) throws CollaborationException {
	    switch (access) {
	    case 0:
		return Net2CollAccessLevel(_dacl.getDefault());
	    case 1:
		return 1;
	    case 2:
		return 2;
	    case 6:
		return 4;
	    case 14:
		return 30;
	    default:
		throw new CollaborationException("invalid Net access level: " + access);
	    }
	}
	
	protected void _join() throws CollaborationException {
	    _join(null);
	}
	
	/**
	 * Opens the room connection only when not joined; repeated calls do nothing. The listener is
	 * registered before start so events raised by start reach this object, and notes, when given,
	 * go to start(String).
	 */
	protected synchronized void _join(String notes) 
	    throws CollaborationException {
	    if (!_joined) {
		_connection =  
		    _session.connectionFactory.createConnection(_destination);
		_connection.addChangeListener(this);
		if (notes == null) 
		    _connection.start();
		else
		    _connection.start(notes);
		_joined = true;
	    }
	}


	public String getDestination() {
		// Returns the destination UID minus its first five characters.
		return _destination.getUID().substring(5);
	}

	public void addMessage(Message message) throws CollaborationException {
		try {
			// Sending joins the room first, so a conference built without a listener connects on
			// its first message.
			_join();
			com.meltatra.im.net.Message m = ((iIMMessage) message).getNetMessage();
			// Encode contentType
			if (m.getContentType().equals("net/html") || m.getContentType().equals("net/htmlex") || m.getContentType().equals("net/text")) {
				m.setContentType("net/chat");
			} // URL
			else if (m.getContentType().equals("net/url")) {
				URL url = new URL((String) m.getBody());
				m.setBody(url);
			} // URLEX
			else if (m.getContentType().equals("net/urlex")) {
				Hashtable ht = new Hashtable();
				ht.put("BODY", new URL((String) m.getBody()));
				m.setBody(ht);
			}
			_session.connectionFactory.addMsg(m);
           } catch (Exception e) {
                // Any failure, including a malformed URL or a body that isn't a String, is
                // rethrown as a CollaborationException carrying the original's text.
                throw new CollaborationException(e.toString());
	   }
	}

	public void roomStarted() {
	    
	}
	
	/**
	 * Unregisters this object, then stops the connection. Errors are ignored; _joined is cleared
	 * only after stop returns, and once cleared, a later join opens a new connection.
	 */
	public void leave() {
	    try {
    		synchronized(this) {
			if (_joined) {
				_connection.removeChangeListener(this);
				_connection.stop();
				_joined = false;
			}
    		}
    	} catch (Exception e) {} // ignore
	}
	
		
	/**
	 * Setting the listener takes effect even when already joined, because _join then does nothing
	 * and the event handlers read _listener on each event.
	 */
	public void join(ConferenceListener listener) throws CollaborationException {
	       _listener = listener;
	       _join();
	}
	
	public Message createMessage() throws CollaborationException {
		// Addressed to this room, from the session's own destination.
		return new iIMMessage(_session, _destination, _session.myDestination);
	}

	public InviteMessage createInviteMessage() throws CollaborationException {
		// Built without this room as recipient; invite takes the recipient from the message's To
		// field.
		return new	iIMMessage(_session, _session.myDestination);
	}
	
	public void invite(int accessLevel, Message message, InviteMessageStatusListener listener) throws CollaborationException {
               // Sends a net/invite queue message whose body is a two-element array: the
               // invitation text (a placeholder when message is null) and this room's Destination.
               // The recipient is copied from the given message's To field.
               Object[] values = new Object[2];
               QueueMsg m = new QueueMsg();
	       if (message == null) {	
	           values[0] = "     <empty>";
	       } else {
		   values[0] = (String)((iIMMessage) message).getNetMessage().getBody();
	       }
               values[1] = _destination;
               m.setBody(values);
               m.setContentType("net/invite");
               m.setTo(((iIMMessage)message).getNetMessage().getTo());
               _session.connectionFactory.addMsg(m);
	}
	
	/**
	 * Loads the access list on the first call; later calls return the cached privilege without
	 * asking the server again.
	 */
	public int getPrivilege() throws CollaborationException {
	    if (_dacl == null) { 
		_getAccess();
	    }
	    return _privilege;
	}

	public int getPrivilege(String uid) throws CollaborationException {
	    if (_dacl == null) {
		_getAccess();
	    }
	    // Looks up the given uid's entry in the cached list; an entry of 0 resolves through the
	    // default.
	    return Net2CollAccessLevel(_dacl.getAccess(_session.getNetPrincipal(uid)));
	}

	public void setPrivilege(String destination, 
				 int accessLevel) throws CollaborationException {
	    if (_dacl == null) {
		_getAccess();
	    }
	    // Only a user whose own privilege is 30 may change another user's level.
	    if (_privilege != 30) {
		throw new CollaborationException("Insufficient privilege: " +
						 _privilege);
	    }

	    // The destination argument is used as a user id here.
	    iIMPrincipal p = _session.getNetPrincipal(destination);
	    // Removes the principal before adding it again, so it ends with the newly given level.
	    _dacl.remove(p);
	    _dacl.add(p, Coll2NetAccessLevel(accessLevel));
	    // Writes the whole cached list back to the server.
	    _saveAccess();
	}


	// Room listener support

	public void roomUserStatusChange(RoomUserEvent e) {
		iIMSessionFactory.debug("User status change: " + e.getUID() + " / " + e.getStatus());

	    	if (_listener == null) {
	    		return;
	    	}
	       // A ConferenceEventListener gets the tuple itself; any other listener gets it
	       // serialized as text by ConferenceEventHelper.
	       ConferenceEventTuple cet = new ConferenceEventTuple(e.getUID());
	       cet.status = e.getStatus();
	       if (_listener instanceof ConferenceEventListener) {
	           ((ConferenceEventListener)_listener).onEvent(cet);
	       } else {
	          ConferenceEventHelper ceh = new ConferenceEventHelper();
	          ceh.addTuple(cet);
	          _listener.onEvent(ceh.toString());
	       }
	}

       public void messageAdded(MessageEvent e) {
               iIMSessionFactory.debug("message received in Conference " + _destination.getUID());
               // Messages arriving before a listener is set are dropped.
               if (_listener == null) {
                  return;
               }
               com.meltatra.im.net.Message m = e.getMsg();
               String ct = m.getContentType();
               // Typing notices and file-transfer types are not passed on; every other message is
               // wrapped as an iIMMessage for the listener.
               if (!(ct.equals("net/typing") ||
                     ct.equals("net/typing_off") ||
                     ct.equals("net/sendfile") ||
                     ct.equals("net/recfile"))) {
                  _listener.onMessageAdded(new iIMMessage(_session, e.getMsg()));
               } else {
                     iIMSessionFactory.debug("Received conference message of unsupported type " + ct);
               }
	}
	
	public void messageDeleted(MessageEvent e) {
	}



	// PersonalConference part


	public int getDefaultPrivilege() throws CollaborationException {
		if (_dacl == null) { 
			_getAccess();
		}
		return Net2CollAccessLevel(_dacl.getDefault());
	}

	public void setDefaultPrivilege(int accessLevel) throws CollaborationException {
		if (_dacl == null) { 
			_getAccess();
		}
		// Changes only the default, so users without their own entry follow the new level.
		_dacl.setDefault(Coll2NetAccessLevel(accessLevel));
		_saveAccess();
	}

	private void _saveAccess() throws CollaborationException {
		_session.connectionFactory.setDestinationACL(_dacl, _destination);
	}

	public void close() throws CollaborationException {
		// The destination is cast to Room; a conference wrapping another Destination type throws
		// ClassCastException here.
		_session.connectionFactory.delRoom((Room) _destination);
	}
	
	
	public synchronized String getProperty(String attribute) {
	    return _destination.getProperty(attribute);
	}
	
	/**
	 * Sets the property locally, then saves all destination properties to the server; this runs
	 * under the same lock as getProperty.
	 */
	public synchronized void setProperty(String attribute, String value) throws CollaborationException {
		_destination.setProperty(attribute, value);
		_session.connectionFactory.saveDestinationProperties(_destination);
	}

	public String getAddress() {
		return _destination.getFQName();
	}

	public String getEntryId() {
		return _destination.getFQName();
	}

	public String getDisplayName() {
		return _destination.getName();
	}
	
	public String getType() {
		return "conference";
	}
	
	public void addToFolder(PersonalStoreFolder folder) throws CollaborationException {

	}
	
	public void removeFromFolder(PersonalStoreFolder folder)
			throws CollaborationException {

	}
	
	public void save() throws CollaborationException {
		// Saving subscribes the session to this room; remove unsubscribes it.
		_session.addRoomSubscription(_destination);
	}

	public void remove() throws CollaborationException {
		_session.removeRoomSubscription(_destination);
	}

}
