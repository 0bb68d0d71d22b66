// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

import java.util.List;

public interface Message extends MessagePart {
	String getMessageId();

	String getOriginator();

	MessagePart newPart() throws CollaborationException;

	void addPart(MessagePart part) throws CollaborationException;

	List getParts();

	void addRecipient(String destination) throws CollaborationException;

	void removeRecipient(String destination) throws CollaborationException;

	void sendStatus(int status) throws CollaborationException;

	void sendReply(Message message) throws CollaborationException;

	void setOriginator(String originator) throws CollaborationException;
}
