/*
 * Runnable that passes one received message to the listener's onMessage when run, holding both so
 * delivery can happen on another thread.
 */
package com.meltatra.im.client.api;

import com.sun.im.service.Message;
import com.sun.im.service.NotificationSessionListener;

class NewMessageNotifier implements Runnable {
	Message					message;
	NotificationSessionListener	listener;
	
	NewMessageNotifier(Message message, NotificationSessionListener listener) {
		this.message = message;
		this.listener = listener;
	}
	
	public void run() {
		listener.onMessage(message);
	}
}
