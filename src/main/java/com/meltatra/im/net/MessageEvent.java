package com.meltatra.im.net;

/**
 * A message added to or deleted from a destination.
 */
public class MessageEvent {
	Message _msg;
	String _msgid;

	public MessageEvent(Message msg, String msgid) {
		_msg = msg;
		_msgid = msgid;
	}

	public Message getMsg() {
		return _msg;
	}

	public String getMsgId() {
		return _msgid;
	}
}
