// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

public interface Conference {
	String getDestination();

	void addMessage(Message message) throws CollaborationException;

	void leave();

	void join(ConferenceListener listener) throws CollaborationException;

	Message createMessage() throws CollaborationException;

	InviteMessage createInviteMessage() throws CollaborationException;

	void invite(int accessLevel, Message message, InviteMessageStatusListener listener) throws CollaborationException;

	int getPrivilege() throws CollaborationException;

	int getPrivilege(String uid) throws CollaborationException;

	void setPrivilege(String destination, int accessLevel) throws CollaborationException;

	void close() throws CollaborationException;

	String getProperty(String attribute);

	void setProperty(String attribute, String value) throws CollaborationException;
}
