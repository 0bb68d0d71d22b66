/*
 * Drives conferences between sessions of alice, bob and carol: finding public rooms, removing
 * temporary ones, encoding content types, delivering join and leave events, enforcing privileges,
 * sharing properties, closing rooms and saving subscriptions. Messages and events arrive on
 * Recorder queues, so each assertion waits for the next item in its queue.
 */
package com.meltatra.im.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.meltatra.im.net.MessageEvent;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Conference;
import com.sun.im.service.ConferenceEventListener;
import com.sun.im.service.ConferenceEventTuple;
import com.sun.im.service.InviteMessage;
import com.sun.im.service.Message;
import com.sun.im.service.PersonalConference;

import java.net.URL;
import java.util.Collection;
import java.util.Hashtable;

import org.junit.Test;

public class ConferenceTest extends ServerTestBase {

	/**
	 * Records conference events as "uid status" strings, so the tests can compare tuple events
	 * with plain text.
	 */
	static class TupleRecorder extends Recorder implements ConferenceEventListener {
		public void onEvent(ConferenceEventTuple t) {
			events.add(t.uid + " " + t.status);
		}
	}

	/**
	 * Creates, fills and adds a message in one step; any refusal comes out as
	 * CollaborationException.
	 */
	void post(Conference c, Object content, String type) throws CollaborationException {
		Message m = c.createMessage();
		m.setContent(content, type);
		c.addMessage(m);
	}

	/**
	 * Passes only when post throws CollaborationException.
	 */
	void refused(Conference c, Object content, String type) {
		try {
			post(c, content, type);
			fail("posting " + content + " was not refused");
		} catch (CollaborationException expected) {
		}
	}

	@Test
	public void publicRoomIsFoundAndTemporaryRoomGoesWithItsLastMember() throws Exception {
		Recorder rb = new Recorder();
		iIMSession alice = login("alice", new Recorder());
		iIMSession bob = login("bob", rb);
		alice.createPublicConference("lobby", new Recorder(), 30);
		Conference lobby = bob.getPublicConference("lobby");
		lobby.join(rb);
		post(lobby, "hi all", "net/text");
		// bob joined with rb, so his own post comes back to him.
		assertEquals("hi all", rb.message().getContent());
		iIMConference unheard = (iIMConference)alice.getPublicConference("lobby");
		post(unheard, "no one listens here", "net/text");
		// Feeds bob's received message straight into alice's conference, which she never joined;
		// the test only needs this not to throw.
		unheard.messageAdded(new MessageEvent(((iIMMessage)rb.message()).getNetMessage(), null));

		Conference temp = alice.createConference(new Recorder(), 30);
		String name = ((PersonalConference)temp).getDisplayName();
		// alice was its only member, so leaving must remove the temporary room and a later lookup
		// by name must fail.
		temp.leave();
		try {
			bob.getPublicConference(name).join(rb);
			fail("the temporary room outlived its last member");
		} catch (CollaborationException expected) {
		}
	}

	@Test
	public void contentTypesAreEncodedForTheRoom() throws Exception {
		Recorder rb = new Recorder();
		iIMSession alice = login("alice", new Recorder());
		Conference room = alice.createPublicConference("types", new Recorder(), 30);
		login("bob", rb).getPublicConference("types").join(rb);
		post(room, "<i>hi</i>", "net/html");
		// Content posted as net/html is expected to reach members as net/chat.
		assertEquals("net/chat", rb.message().getContentType());
		post(room, "typing", "net/typing");
		// The next message rb takes must be this URL one, so the typing notice before it is not
		// expected as a message.
		post(room, "http://example.com/a", "net/url");
		assertEquals(new URL("http://example.com/a"), rb.message().getContent());
		post(room, "http://example.com/b", "net/urlex");
		// net/urlex content is expected as a Hashtable holding the URL under "BODY".
		assertEquals(new URL("http://example.com/b"), ((Hashtable)rb.message().getContent()).get("BODY"));
		// Text that is not a URL is refused for net/url.
		refused(room, "not a url", "net/url");
		rb.nothingMore();
	}

	@Test
	public void joinAndLeaveReachListenersAsTupleOrDocument() throws Exception {
		TupleRecorder tuples = new TupleRecorder();
		Recorder documents = new Recorder();
		iIMSession alice = login("alice", new Recorder());
		alice.createPublicConference("events", tuples, 30);
		// The creator's own join reaches the listener passed at creation.
		assertEquals("alice@example.com joined", tuples.event());
		Conference bobs = login("bob", new Recorder()).getPublicConference("events");
		bobs.join(documents);
		assertEquals("bob@example.com joined", tuples.event());
		// A listener that is not a ConferenceEventListener gets the same event as an XML document
		// string.
		assertEquals("<conference-event><tuple uid=\"bob@example.com\" status=\"joined\"/></conference-event>", documents.event());
		bobs.leave();
		assertEquals("bob@example.com left", tuples.event());
	}

	@Test
	public void inviteeJoinsFromTheInvitation() throws Exception {
		Recorder ra = new Recorder();
		Recorder rb = new Recorder();
		iIMSession alice = login("alice", new Recorder());
		login("bob", rb);
		Conference room = alice.createConference(ra, 30);
		InviteMessage invitation = room.createInviteMessage();
		invitation.addRecipient("bob");
		invitation.setContent("come in", "net/text");
		room.invite(30, invitation, null);

		// bob's Recorder holds the invitation as an Object[] of the conference and the invite
		// message.
		Object[] got = (Object[])rb.event();
		assertEquals("come in", ((InviteMessage)got[1]).getContent());
		Conference bobs = (Conference)got[0];
		// The invitee's conference must have the room's destination.
		assertEquals(room.getDestination(), bobs.getDestination());
		bobs.join(rb);
		post(bobs, "thanks", "net/text");
		assertEquals("thanks", ra.message().getContent());
	}

	@Test
	public void privilegesDecideJoiningAndPosting() throws Exception {
		iIMSession alice = login("alice", new Recorder());
		Conference room = alice.createPublicConference("guarded", new Recorder(), 30);
		// The creator holds the privilege passed to createPublicConference.
		assertEquals(30, room.getPrivilege());
		// bob gets 2 and carol 1; bob must then join but neither post nor change privileges, and
		// carol must not join at all.
		room.setPrivilege("bob", 2);
		room.setPrivilege("carol", 1);
		assertEquals(2, room.getPrivilege("bob"));
		((PersonalConference)room).setDefaultPrivilege(4);
		assertEquals(4, ((PersonalConference)room).getDefaultPrivilege());

		Conference bobs = login("bob", new Recorder()).getPublicConference("guarded");
		bobs.join(new Recorder());
		// bob, at 2, is expected to join but not to post.
		refused(bobs, "may I?", "net/text");
		try {
			bobs.setPrivilege("bob", 30);
			fail("a reader changed a privilege");
		} catch (CollaborationException expected) {
		}
		try {
			login("carol", new Recorder()).getPublicConference("guarded").join(new Recorder());
			fail("a member below read joined");
		} catch (CollaborationException expected) {
		}
	}

	@Test
	public void propertiesAreSharedAndCloseDeletesTheRoom() throws Exception {
		Recorder rb = new Recorder();
		iIMSession alice = login("alice", new Recorder());
		Conference room = alice.createPublicConference("props", new Recorder(), 30);
		// A property set by the creator must be visible to a later joiner.
		room.setProperty("topic", "lunch");
		Conference bobs = login("bob", rb).getPublicConference("props");
		bobs.join(rb);
		assertEquals("lunch", bobs.getProperty("topic"));
		// After bob leaves, alice's post must not reach him.
		bobs.leave();
		post(room, "gone?", "net/text");
		rb.nothingMore();
		// Closing deletes the room, so bob can no longer join it.
		room.close();
		try {
			bobs.join(rb);
			fail("joined a closed room");
		} catch (CollaborationException expected) {
		}
	}

	@Test
	public void savedConferenceIsListedInANewSession() throws Exception {
		iIMSession alice = login("alice", new Recorder());
		Conference room = alice.createPublicConference("club", new Recorder(), 30);
		((PersonalConference)room).save();
		// A second session of alice must list the saved conference.
		Collection saved = loginAgain("alice", new Recorder()).getSubscribedConferences();
		assertEquals(1, saved.size());
		assertEquals(room.getDestination(), ((Conference)saved.iterator().next()).getDestination());
		((PersonalConference)room).remove();
		// remove drops the subscription for the session that saved it.
		assertEquals(0, alice.getSubscribedConferences().size());
	}
}
