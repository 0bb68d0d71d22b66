/*
 * Checks news channels between alice, who creates and publishes, and bob, who subscribes: delivery
 * in order, catching up on earlier posts, removal notices, and deletion by close.
 */
package com.meltatra.im.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.im.service.CollaborationException;
import com.sun.im.service.Message;
import com.sun.im.service.NewsChannel;

import org.junit.Test;

public class NewsChannelTest extends ServerTestBase {

	/**
	 * Returns the published message so a test can later remove it by its id.
	 */
	Message publish(NewsChannel channel, String text) throws CollaborationException {
		Message m = channel.createMessage();
		m.setContent(text, "net/text");
		channel.addMessage(m);
		return m;
	}

	@Test
	public void subscriberGetsEachPublishedMessage() throws Exception {
		Recorder rb = new Recorder();
		NewsChannel news = login("alice", new Recorder()).createNewsChannel("news", new Recorder(), 30);
		login("bob", new Recorder()).getNewsChannel("news", rb);
		publish(news, "first");
		// Both messages must arrive in publish order.
		publish(news, "second");
		assertEquals("first", rb.message().getContent());
		assertEquals("second", rb.message().getContent());
	}

	@Test
	public void laterSubscriberGetsWhatWasPublished() throws Exception {
		Recorder rb = new Recorder();
		NewsChannel news = login("alice", new Recorder()).createNewsChannel("archive", new Recorder(), 30);
		publish(news, "old news");
		// A null listener looks the channel up without subscribing, so nothing reaches rb until
		// subscribe.
		NewsChannel bobs = login("bob", new Recorder()).getNewsChannel("archive", null);
		rb.nothingMore();
		bobs.subscribe(rb);
		// Subscribing delivers what was already published.
		assertEquals("old news", rb.message().getContent());
	}

	@Test
	public void removedMessageReachesSubscribers() throws Exception {
		Recorder rb = new Recorder();
		NewsChannel news = login("alice", new Recorder()).createNewsChannel("removals", new Recorder(), 30);
		login("bob", new Recorder()).getNewsChannel("removals", rb);
		Message m = publish(news, "oops");
		rb.message();
		// Removing an unknown id must neither throw nor notify, since the next event on rb has to
		// be the real removal.
		news.removeMessage("never-published");
		news.removeMessage(m.getMessageId());
		assertEquals("removed " + m.getMessageId(), rb.event());
	}

	@Test
	public void closeDeletesTheTopic() throws Exception {
		NewsChannel news = login("alice", new Recorder()).createNewsChannel("closing", new Recorder(), 30);
		// After close the topic is gone, so bob's lookup must fail.
		news.close();
		try {
			login("bob", new Recorder()).getNewsChannel("closing", new Recorder());
			fail("subscribed to a closed channel");
		} catch (CollaborationException expected) {
		}
	}
}
