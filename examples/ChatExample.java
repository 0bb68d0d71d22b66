/*
 * Runs a two-user chat against a server. One factory logs in both users, and Alice sends Bob a
 * direct message, then creates a conference and invites him. Bob's session listener receives both,
 * joins the conference from onInvite and posts a line. The static queue lines is the only state
 * that main and the listeners share. Each Reader adds the other user's conference messages to it.
 * Main blocks on it twice, first for Bob's line and then, after Alice's welcome, for Bob's Reader
 * to record it, and then closes the factory.
 */
import com.meltatra.im.client.api.iIMSessionFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceListener;
import com.sun.im.service.ConferenceSessionListener;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.NotificationSessionListener;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Alice sends Bob a message, opens a conference and invites him; Bob joins on the invitation and
 * they exchange a line. Run against a server: java -cp target/classes examples/ChatExample.java localhost:5222
 */
public class ChatExample {
	/**
	 * Filled by the Readers on the sessions' notifier threads and drained by main, so it has to be
	 * a thread-safe blocking queue.
	 */
	static BlockingQueue lines = new LinkedBlockingQueue();

	/**
	 * Prints the lines others post in a conference.
	 */
	static class Reader implements ConferenceListener {
		String _who;

		Reader(String who) {
			_who = who;
		}

		public void onMessageAdded(Message m) {
			// Skips the reader's own posts by uid prefix, so any originator whose uid starts with
			// the same letters is skipped as well.
			if (!m.getOriginator().startsWith(_who)) {
				System.out.println(_who + " reads in the conference from " + m.getOriginator() + ": " + m.getContent());
				lines.add(m);
			}
		}

		public void onEvent(String event) {
		}
	}

	static void post(Conference c, String text) throws CollaborationException {
		Message m = c.createMessage();
		m.setContent(text, "net/text");
		c.addMessage(m);
	}

	static class Bob implements NotificationSessionListener, ConferenceSessionListener {
		public void onMessage(Message m) {
			System.out.println("bob gets a message from " + m.getOriginator() + ": " + m.getContent());
		}

		public void onInvite(Conference conference, InviteMessage invitation) {
			System.out.println("bob is invited to " + conference.getDestination() + ": " + invitation.getContent());
			try {
				// Runs on Bob's session notifier thread, so joining and posting can wait for
				// server replies without stopping event dispatch.
				conference.join(new Reader("bob"));
				post(conference, "Hi Alice, I'm in.");
			} catch (CollaborationException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String[] args) throws Exception {
		String url = args.length > 0 ? args[0] : "localhost:5222";
		iIMSessionFactory factory = new iIMSessionFactory();
		// This listener implements neither the notification nor the conference listener interface,
		// so Alice's session hands her no direct messages or invitations.
		CollaborationSession alice = factory.getSession(url, "alice", "alice1", new CollaborationSessionListener() {});
		factory.getSession(url, "bob", "bob1", new Bob());

		Message hello = alice.createMessage("bob");
		hello.setContent("Hello Bob!", "net/text");
		alice.sendMessage(hello);

		Conference room = alice.createConference(new Reader("alice"), 30);
		InviteMessage invitation = room.createInviteMessage();
		invitation.addRecipient("bob");
		invitation.setContent("Join my conference?", "net/text");
		room.invite(30, invitation, null);

		// Waits up to ten seconds for Bob's line, which Alice's Reader adds once the server
		// delivers it.
		if (lines.poll(10, TimeUnit.SECONDS) == null) {
			throw new IllegalStateException("bob never spoke");
		}
		post(room, "Welcome, Bob.");
		// This second line comes from Bob's Reader when Alice's welcome reaches him.
		if (lines.poll(10, TimeUnit.SECONDS) == null) {
			throw new IllegalStateException("bob never heard alice");
		}
		// Logs out both sessions, Bob's included, although main keeps no reference to it.
		factory.close();
		System.out.println("both logged out");
	}
}
