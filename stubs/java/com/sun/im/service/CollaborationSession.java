// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

import java.util.Collection;

public interface CollaborationSession {
	void logout();

	CollaborationPrincipal createPrincipal(String uid) throws CollaborationException;

	Message createMessage(String recipient) throws CollaborationException;

	void sendMessage(Message message) throws CollaborationException;

	Conference createConference(ConferenceListener listener, int access) throws CollaborationException;

	Conference createPublicConference(String name, ConferenceListener listener, int access) throws CollaborationException;

	Conference getPublicConference(String name) throws CollaborationException;

	NewsChannel createNewsChannel(String name, NewsChannelListener listener, int access) throws CollaborationException;

	NewsChannel getNewsChannel(String name, NewsChannelListener listener) throws CollaborationException;

	PresenceSubscription subscribe(String[] uids, PresenceInfoListener listener) throws CollaborationException;

	PresenceAccessRule getPresenceAccessRule() throws CollaborationException;

	Collection getFolders() throws CollaborationException;

	PersonalStoreFolder createFolder(String name) throws CollaborationException;

	PersonalContact createContact(String name) throws CollaborationException;

	PersonalGroup createGroup(String name) throws CollaborationException;

	PersonalProfile getProfile() throws CollaborationException;

	Collection getSubscribedConferences() throws CollaborationException;
}
