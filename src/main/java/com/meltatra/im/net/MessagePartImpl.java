package com.meltatra.im.net;

import com.sun.im.service.MessagePart;

import java.io.Serializable;

/**
 * A part of a message after its first.
 */
public class MessagePartImpl implements MessagePart, Serializable {
	Object _content;
	String _contentType;

	/**
	 * A part is the same whether made here or received, so the flag changes nothing.
	 */
	public MessagePartImpl(boolean received) {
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
