package com.meltatra.im.net;

import com.sun.im.service.MessagePart;

import java.util.ArrayList;
import java.util.List;

/**
 * The API view of a net Message: its body and content type are the first part, the message's
 * extra parts the others.
 */
public abstract class BaseMessageImpl implements com.sun.im.service.Message {
	protected Message _message;

	public BaseMessageImpl() {
	}

	public BaseMessageImpl(Message message) {
		_message = message;
	}

	public Object getContent() {
		return _message.getBody();
	}

	public String getContentType() {
		return _message.getContentType();
	}

	public void setContent(Object content, String contentType) {
		_message.setBody(content);
		_message.setContentType(contentType);
	}

	public String getMessageId() {
		return _message.getMsgid();
	}

	/**
	 * The sender's uid, null when unknown.
	 */
	public String getOriginator() {
		return _message.getFrom() == null ? null : _message.getFrom().getUID();
	}

	/**
	 * The message itself stands as the first part and is not added again.
	 */
	public void addPart(MessagePart part) {
		if (part != this) {
			_message.getParts().addElement(part);
		}
	}

	public List getParts() {
		List parts = new ArrayList();
		if (getContent() != null) {
			parts.add(this);
		}
		parts.addAll(_message.getParts());
		return parts;
	}
}
