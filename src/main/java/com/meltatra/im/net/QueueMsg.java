package com.meltatra.im.net;

/**
 * A message to users' queues; a reply names the message it answers.
 */
public class QueueMsg extends Message {
	String _correlationMsgId;

	public String getCorrelationMsgId() {
		return _correlationMsgId;
	}

	public void setCorrelationMsgId(String msgid) {
		_correlationMsgId = msgid;
	}
}
