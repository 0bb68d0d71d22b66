/*
 * Checks polls from alice to bob: the question survives sending, an offered answer comes back as a
 * poll reply tied to the poll, and an answer not offered or a second reply is refused.
 */
package com.meltatra.im.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.meltatra.im.net.QueueMsg;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.PollHelper;

import org.junit.Test;

public class PollTest extends ServerTestBase {
	/**
	 * JUnit makes a new instance for each test method, so every test gets fresh recorders.
	 */
	Recorder ra = new Recorder();
	Recorder rb = new Recorder();

	Message sendPoll(iIMSession alice) throws Exception {
		Message poll = alice.createMessage("bob");
		poll.setContent(new PollHelper("Lunch?", new String[] { "yes", "no" }).toString(), "net/poll");
		((iIMMessage)poll).getNetMessage().setSubject("lunch");
		alice.sendMessage(poll);
		// Returns the poll as bob received it, not alice's copy.
		return rb.message();
	}

	void answer(iIMSession bob, Message poll, String answer) throws Exception {
		Message reply = bob.createMessage(poll.getOriginator());
		reply.setContent(answer, "net/text");
		poll.sendReply(reply);
	}

	@Test
	public void answerReachesThePoller() throws Exception {
		iIMSession alice = login("alice", ra);
		iIMSession bob = login("bob", rb);
		Message poll = sendPoll(alice);
		PollHelper received = new PollHelper((String)poll.getContent());
		assertEquals("Lunch?", received.getQuestion());
		answer(bob, poll, received.getAnswers()[1]);

		Message reply = ra.message();
		QueueMsg net = (QueueMsg)((iIMMessage)reply).getNetMessage();
		assertEquals("net/pollreply", reply.getContentType());
		// Answering "no" arrives as its index "1" with the type net/pollreply.
		assertEquals("1", reply.getContent());
		assertEquals("lunch", net.getSubject());
		// The reply's correlation id must be the poll's message id.
		assertEquals(poll.getMessageId(), net.getCorrelationMsgId());
	}

	@Test
	public void answerNotOfferedAndSecondReplyAreRefused() throws Exception {
		iIMSession alice = login("alice", ra);
		iIMSession bob = login("bob", rb);
		Message poll = sendPoll(alice);
		// This first answer is accepted; the loop then sends "yes" again as a second reply.
		answer(bob, poll, "yes");
		String[] refused = { "yes", "maybe" };
		for (int i = 0; i < refused.length; i++) {
			// The second attempt uses a fresh poll, so "maybe" is refused for not being offered,
			// not for being a second reply.
			if (i == 1) {
				poll = sendPoll(alice);
			}
			try {
				answer(bob, poll, refused[i]);
				fail(refused[i] + " was accepted");
			} catch (CollaborationException expected) {
			}
		}
	}
}
