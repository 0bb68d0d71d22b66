package com.meltatra.im.net;

import java.io.Serializable;
import java.util.UUID;
import java.util.Vector;

/**
 * A message as it travels: its id is set when it is made, so it is known before sending.
 */
public abstract class Message implements Serializable {
	String _msgid = UUID.randomUUID().toString();
	Destination _from;
	Vector _to = new Vector();
	String _contentType = "net/text";
	Object _body;
	String _subject;
	Vector _parts = new Vector();

	public String getMsgid() {
		return _msgid;
	}

	public Destination getFrom() {
		return _from;
	}

	public void setFrom(Destination from) {
		_from = from;
	}

	public Vector getTo() {
		return _to;
	}

	public void setTo(Vector to) {
		_to = to;
	}

	public void addTo(Destination to) {
		_to.addElement(to);
	}

	public String getContentType() {
		return _contentType;
	}

	public void setContentType(String contentType) {
		_contentType = contentType;
	}

	public Object getBody() {
		return _body;
	}

	public void setBody(Object body) {
		_body = body;
	}

	public String getSubject() {
		return _subject;
	}

	public void setSubject(String subject) {
		_subject = subject;
	}

	/**
	 * The parts after the first; the first part is the message's own body.
	 */
	public Vector getParts() {
		return _parts;
	}
}
