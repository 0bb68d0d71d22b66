/*
 * Tests the client session factories against a running test server, with the server URLs, the
 * default factory and the login and send helpers inherited from ServerTestBase. Each test logs
 * users in, exchanges messages and checks what arrives at each user's Recorder listener. The
 * scenarios are login through each factory kind, cached sessions and their listeners, behaviour
 * after close, certificate approval and password checks, queued delivery after a later login, read
 * marking and reply correlation, principal lookup and multipart messages.
 */
package com.meltatra.im.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import com.meltatra.im.net.QueueMsg;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;
import com.sun.im.service.CollaborationSessionListener;
import com.sun.im.service.Message;
import com.sun.im.service.MessagePart;

import java.util.List;

import org.junit.Test;

public class SessionTest extends ServerTestBase {

	/**
	 * Messages go both ways between a session of the given factory and a plain one.
	 */
	void exchange(iIMSessionFactory f, String serviceUrl) throws Exception {
		// Each side has its own Recorder, so an arriving message proves it reached that side's
		// listener; bob always logs in through the base class helper, so only alice's side depends
		// on the factory under test.
		Recorder ra = new Recorder();
		Recorder rb = new Recorder();
		iIMSession bob = login("bob", rb);
		CollaborationSession alice = f.getSession(serviceUrl, "alice", "alice1", ra);
		send(bob, "alice", "to alice");
		assertEquals("to alice", ra.message().getContent());
		Message m = alice.createMessage("bob");
		m.setContent("to bob", "net/text");
		alice.sendMessage(m);
		assertEquals("to bob", rb.message().getContent());

		Recorder again = new Recorder();
		// Asking the same factory again with the same credentials must return the very same
		// session, and from then on the newly given listener must be the one that receives alice's
		// messages.
		assertSame(alice, f.getSession(serviceUrl, "alice", "alice1", again));
		send(bob, "alice", "to the new listener");
		assertEquals("to the new listener", again.message().getContent());
		// Once the factory is closed, the session it handed out must refuse to send; the expected
		// exception is caught and ignored.
		f.close();
		try {
			alice.sendMessage(m);
			fail("a closed factory's session still sends");
		} catch (CollaborationException expected) {
		}
	}

	@Test
	public void logsInThroughEachFactory() throws Exception {
		// Secure factories are given the TLS URL and the others the plain one; each run logs bob
		// in again and closes its own factory at the end.
		exchange(new iIMSessionFactory(), url);
		exchange(new iIMSecondarySessionFactory(), url);
		exchange(new iIMSecureSessionFactory(), tlsUrl);
		exchange(new iIMSecureSecondarySessionFactory(), tlsUrl);
		exchange(new iIMMultiplexSessionFactory(), url);
	}

	@Test
	public void multiplexedChannelsWorkUntilTheirSocketsClose() throws Exception {
		iIMMultiplexSessionFactory f = new iIMMultiplexSessionFactory();
		Recorder ra = new Recorder();
		Recorder rb = new Recorder();
		// Both users get their sessions from one multiplex factory, so the exchange below runs
		// through that single factory's channels.
		iIMSession alice = (iIMSession)f.getSession(url, "alice", "alice1", ra);
		iIMSession bob = (iIMSession)f.getSession(url, "bob", "bob1", rb);
		send(alice, "bob", "same socket");
		assertEquals("same socket", rb.message().getContent());
		send(bob, "alice", "back");
		assertEquals("back", ra.message().getContent());
		// The inner _factory is closed directly rather than through f.close(), and bob's
		// still-open session must then fail on its next send.
		f._factory.close();
		try {
			send(bob, "alice", "after the socket closed");
			fail("the channel outlived its socket");
		} catch (CollaborationException expected) {
		}
	}

	@Test
	public void secureSessionNeedsApprovalAndPasswordsAreChecked() throws Exception {
		iIMSecureSessionFactory secure = new iIMSecureSessionFactory();
		try {
			// A bare CollaborationSessionListener offers no certificate callback, so the secure
			// login must fail; the later call with a Recorder is expected to succeed.
			secure.getSession(tlsUrl, "alice", "alice1", new CollaborationSessionListener() {});
			fail("certificate accepted without a SecureSessionListener");
		} catch (CollaborationException expected) {
		}
		// alice is logged in both plain and secure first, so each wrong password is tried while a
		// session for alice already exists and must still be rejected.
		CollaborationSession s = login("alice", new Recorder());
		CollaborationSession t = secure.getSession(tlsUrl, "alice", "alice1", new Recorder());
		try {
			factory.getSession(url, "alice", "wrong", new Recorder());
			fail("wrong password accepted");
		} catch (CollaborationException expected) {
		}
		try {
			secure.getSession(tlsUrl, "alice", "wrong", new Recorder());
			fail("wrong password accepted for a cached secure session");
		} catch (CollaborationException expected) {
		}
		t.logout();
		s.logout();
		// After both sessions log out, a new login must give a new session object, not the
		// logged-out one.
		assertNotSame(s, login("alice", new Recorder()));
	}

	@Test
	public void messageReachesRecipientAlsoAfterItsNextLogin() throws Exception {
		Recorder rb = new Recorder();
		iIMSession alice = login("alice", new Recorder());
		login("bob", rb);
		send(alice, "bob", "hello");
		Message m = rb.message();
		assertEquals("hello", m.getContent());
		assertEquals("alice@example.com", m.getOriginator());

		// A second login of bob is logged out at once, so the next message is sent while that
		// session is gone.
		login("bob", rb).logout();
		send(alice, "bob", "while away");
		Recorder later = new Recorder();
		login("bob", later);
		// A message that was never marked read stays queued, so the new listener gets the earlier
		// hello again, followed by the later message, in the order they were sent.
		assertEquals("hello", later.message().getContent());
		assertEquals("while away", later.message().getContent());
	}

	@Test
	public void readMessageIsNotDeliveredAgainAndReplyCarriesCorrelation() throws Exception {
		Recorder ra = new Recorder();
		Recorder rb = new Recorder();
		iIMSession alice = login("alice", ra);
		iIMSession bob = login("bob", rb);
		Message sent = send(alice, "bob", "read me");
		Message got = rb.message();
		// After sendStatus and sendReply on the received message, bob's next login must get
		// nothing back, so the message must no longer be pending.
		got.sendStatus(7);
		Message reply = bob.createMessage(got.getOriginator());
		reply.setContent("done", "net/text");
		got.sendReply(reply);

		Message r = ra.message();
		// The reply reaches alice with content type net/reply, and its underlying QueueMsg must
		// carry the original message id as its correlation id; reaching it needs casts through
		// iIMMessage.
		assertEquals("net/reply", r.getContentType());
		assertEquals(sent.getMessageId(), ((QueueMsg)((iIMMessage)r).getNetMessage()).getCorrelationMsgId());
		bob.logout();
		Recorder later = new Recorder();
		login("bob", later);
		later.nothingMore();
	}

	@Test
	public void principalsAreLookedUp() throws Exception {
		iIMSession alice = login("alice", new Recorder());
		CollaborationPrincipal p = alice.createPrincipal("bob");
		// The bare name bob must resolve to a uid with the domain appended, to that domain and to
		// the account's display name.
		assertEquals("bob@example.com", p.getUID());
		assertEquals("example.com", p.getDomainName());
		assertEquals("Bob Smith", p.getDisplayName());
		try {
			// An unknown uid must raise NoSuchPresentityException rather than return a principal.
			alice.createPrincipal("nobody");
			fail("unknown uid accepted");
		} catch (NoSuchPresentityException expected) {
		}
	}

	@Test
	public void secondPartArrives() throws Exception {
		Recorder rb = new Recorder();
		iIMSession alice = login("alice", new Recorder());
		login("bob", rb);
		Message m = alice.createMessage("bob");
		// Each part is made with newPart and then added explicitly; the recipient must see both
		// parts, in the order they were added.
		MessagePart first = m.newPart();
		first.setContent("text", "net/text");
		m.addPart(first);
		MessagePart second = m.newPart();
		second.setContent("<b>text</b>", "net/html");
		m.addPart(second);
		alice.sendMessage(m);

		// getParts returns a raw List, so each element is cast to MessagePart before it is read.
		List parts = rb.message().getParts();
		assertEquals(2, parts.size());
		assertEquals("text", ((MessagePart)parts.get(0)).getContent());
		assertEquals("net/html", ((MessagePart)parts.get(1)).getContentType());
	}
}
