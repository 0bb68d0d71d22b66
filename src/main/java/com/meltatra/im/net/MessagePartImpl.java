package com.meltatra.im.net;

import com.sun.im.service.MessagePart;

import java.io.Serializable;

/**
 * A part of a message after its first.
 */
public class MessagePartImpl implements MessagePart, Serializable {
	boolean _received;
	Object _content;
	String _contentType;

	public MessagePartImpl(boolean received) {
		_received = received;
	}

	public Object getContent() {
		return _content;
	}

	public String getContentType() {
		return _contentType;
	}

	public void setContent(Object content, String contentType) {
		_content = content;
		_contentType = contentType;
	}
}
