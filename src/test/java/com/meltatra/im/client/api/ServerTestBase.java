/*
 * Gives each test a fresh IMServer and a session factory, with helpers to log in, log in again
 * through a separate factory, and send text, plus a Recorder listener whose blocking queues let
 * tests wait for deliveries from other threads. startServer runs before each test and stop after
 * it, closing the factory's sessions before the server.
 */
package com.meltatra.im.client.api;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannelListener;
import com.sun.im.service.NotificationSessionListener;
import com.sun.im.service.PresenceInfoListener;
import com.sun.im.service.SecureSessionListener;

import java.security.cert.X509Certificate;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;

import standin.IMServer;

/**
 * Starts a stand-in server on free ports for each test; users alice, bob and carol have the password name + "1".
 */
public abstract class ServerTestBase {
	IMServer server;
	String url;
	String tlsUrl;
	iIMSessionFactory factory = new iIMSessionFactory();

	@Before
	public void startServer() throws Exception {
		// The two 0 arguments are read back as the actual ports through getPort and getTlsPort.
		server = new IMServer("stubs/accounts.properties", 0, 0);
		url = "localhost:" + server.getPort();
		tlsUrl = "localhost:" + server.getTlsPort();
	}

	@After
	public void stop() {
		// The factory is closed first so its sessions end while the server still answers.
		factory.close();
		server.close();
	}

	iIMSession login(String name, Recorder r) throws CollaborationException {
		// Sessions come from the shared factory, so stop closes them.
		return (iIMSession)factory.getSession(url, name, name + "1", r);
	}

	/**
	 * A new factory's session, beside one this test's factory holds for the same user.
	 */
	iIMSession loginAgain(String name, Recorder r) throws CollaborationException {
		return (iIMSession)new iIMSessionFactory().getSession(url, name, name + "1", r);
	}

	Message send(iIMSession from, String to, String text) throws CollaborationException {
		Message m = from.createMessage(to);
		m.setContent(text, "net/text");
		from.sendMessage(m);
		return m;
	}

	/**
	 * Keeps what reaches it: messages in one queue, everything else (events, presence, invitations)
	 * in another.
	 */
	static class Recorder implements NotificationSessionListener, ConferenceSessionListener, SecureSessionListener, NewsChannelListener, PresenceInfoListener {
		BlockingQueue messages = new LinkedBlockingQueue();
		BlockingQueue events = new LinkedBlockingQueue();

		public void onMessage(Message m) {
			messages.add(m);
		}

		public void onMessageAdded(Message m) {
			messages.add(m);
		}

		public void onInvite(Conference c, InviteMessage m) {
			// Invitations are stored as a pair of the conference and the invite message.
			events.add(new Object[] { c, m });
		}

		public boolean onX509Certificate(X509Certificate[] chain) {
			// Accepts any non-empty certificate chain.
			return chain.length > 0;
		}

		public void onEvent(String event) {
			events.add(event);
		}

		public void onMessageRemoved(String messageId) {
			// A removal is stored as the event string "removed <id>" so tests can compare it as
			// text.
			events.add("removed " + messageId);
		}

		public void onPresenceInfo(String info) {
			events.add(info);
		}

		Message message() throws InterruptedException {
			return (Message)next(messages);
		}

		Object event() throws InterruptedException {
			return next(events);
		}

		static Object next(BlockingQueue q) throws InterruptedException {
			// Waits up to five seconds; a timeout fails the test with "nothing arrived".
			Object o = q.poll(5, TimeUnit.SECONDS);
			assertNotNull("nothing arrived", o);
			return o;
		}

		void nothingMore() throws InterruptedException {
			// Only the message queue is checked; events may still be waiting.
			assertNull(messages.poll(300, TimeUnit.MILLISECONDS));
		}
	}
}
