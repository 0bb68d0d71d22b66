/*
 * Wraps a network message so the collaboration API can use it as an InviteMessage. One constructor
 * wraps a message received from the server and marks it received; the others build a new outgoing
 * RoomMsg, TopicMsg or QueueMsg, chosen by the type of the destination. Only received messages may
 * be acknowledged with sendStatus or answered with sendReply. A reply is tied to the original
 * message id and handed to the session's connection factory.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.BaseMessageImpl;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.MessagePartImpl;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomMsg;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.TopicMsg;
import com.meltatra.im.net.iIMQueue;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.MessagePart;
import com.sun.im.service.Poll;

/**
 * class iIMMessage
 *
 */
public class iIMMessage extends BaseMessageImpl implements InviteMessage {
	
	private iIMSession _session;
	/**
	 * True only for messages wrapped from the network; sendStatus and sendReply reject everything
	 * else.
	 */
	private boolean _received;
	
	public iIMMessage(iIMSession s, Message m) {
		super(m);
		_session = s;
		_received = true;
	}
	public iIMMessage(iIMSession s, Destination destination, Destination originator) throws com.sun.im.service.CollaborationException {
		_session = s;
		if (destination instanceof Room) {
			_message = new RoomMsg();
		} else if (destination instanceof Topic) {
			_message = new TopicMsg();
		} else if (destination instanceof iIMQueue) {
			_message = new QueueMsg();
		} else {
			throw new com.sun.im.service.CollaborationException("Unknown destination format");			
		}
		_message.setFrom(originator);
		_message.addTo(destination);
		_received = false;
	}
	/**
	 * Builds an outgoing queue message with a sender but no recipient; recipients come from
	 * addRecipient, and _received keeps its default false.
	 */
	public iIMMessage(iIMSession s, Destination originator) throws com.sun.im.service.CollaborationException {
		_message = new QueueMsg();
		_session = s;
		_message.setFrom(originator);
	}
	/**
	 * While the message has no content, its first part is the message itself; once content is set,
	 * each call returns a separate MessagePartImpl.
	 */
	public MessagePart newPart() throws CollaborationException {
		if (getContent() == null) {
			return this;
		}
		return new MessagePartImpl(false);
	}
	public void addRecipient(String destination) throws com.sun.im.service.CollaborationException {
		iIMQueue q = _session.createQueue(destination);
		_message.addTo(q);
	}
	public void removeRecipient(String destination) throws com.sun.im.service.CollaborationException {
		
	}
	/**
	 * Retrieves com.meltatra.im.net.Message
	 */
	protected Message getNetMessage() {
		return _message;
	}
			
	public void sendStatus(int status) throws CollaborationException {
		if (!_received) {
			throw new com.sun.im.service.CollaborationException("Invalid operation : cannot acknowledge a message that was not received");
		}
		// Only status 7 has an effect, calling markRead on the connection factory; any other
		// status is ignored without error.
		switch (status) {
			case 7:
				_session.connectionFactory.markRead(_message);
				break;
		}
	}
	public void sendReply(com.sun.im.service.Message message) throws com.sun.im.service.CollaborationException {
		if (!_received) {
			throw new com.sun.im.service.CollaborationException("Invalid operation : cannot acknowledge a message that was not received");
		}
		// The reply must be an iIMMessage wrapping a QueueMsg; these casts run outside the try, so
		// a mismatch surfaces as ClassCastException rather than CollaborationException.
		QueueMsg reply = (QueueMsg)((iIMMessage)message).getNetMessage();
		try {
			reply.setCorrelationMsgId(_message.getMsgid() );
			// For a poll, the reply's raw answer string is parsed by the session's poll stored
			// under this message id, and the subject is copied.
			if(_message.getContentType().equals("net/poll")) {
			    reply.setContentType("net/pollreply");
			    Poll ph = _session.getPoll(_message.getMsgid());
			    String answer=(String)reply.getBody();
			    iIMSessionFactory.debug("Sending poll response: "  +answer);
			    reply.setBody(ph.parseAnswer(answer));
			    reply.setSubject(_message.getSubject());
			} else {
			    reply.setContentType("net/reply");
			}
			_session.connectionFactory.addMsg(reply);
		} catch(Exception e) {
			throw new com.sun.im.service.CollaborationException(e.toString());
		}
	}
	protected iIMSession getSession() {
		return _session;
	}
	public void rsvp(com.sun.im.service.Message message, boolean accepted) throws CollaborationException {
	}
	public void rsvp(boolean accepted) throws CollaborationException {
	}
	public void setOriginator(String originator) throws CollaborationException {
		_message.setFrom(_session.createQueue(originator));
	}
}
