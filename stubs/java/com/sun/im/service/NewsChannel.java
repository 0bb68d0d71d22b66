// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

public interface NewsChannel {
	void addMessage(Message message) throws CollaborationException;

	void removeMessage(String messageId) throws CollaborationException;

	void modifyMessage(String messageId, Message message) throws CollaborationException;

	Message createMessage() throws CollaborationException;

	void subscribe(NewsChannelListener listener) throws CollaborationException;

	String getDestination();

	void close() throws CollaborationException;
}
