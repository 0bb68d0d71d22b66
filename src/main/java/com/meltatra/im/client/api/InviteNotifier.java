/*
 * Runnable that, when run, delivers one conference invitation to the listener's onInvite. The
 * constructor captures the conference, message and listener so delivery can happen later on
 * whichever thread runs it.
 */
package com.meltatra.im.client.api;

import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.InviteMessage;

class InviteNotifier implements Runnable {
	Conference				conference;
	InviteMessage			message;
	ConferenceSessionListener	listener;
	
	InviteNotifier(Conference conference, InviteMessage message, ConferenceSessionListener listener) {
		this.message = message;
		this.conference = conference;
		this.listener = listener;
	}
	
	public void run() {
		listener.onInvite(conference, message);
	}
}
