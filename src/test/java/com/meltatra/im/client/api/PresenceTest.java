/*
 * Checks presence subscriptions and presence access rules by comparing the XML presence strings
 * that reach a Recorder.
 */
package com.meltatra.im.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.im.service.PresenceAccessRule;
import com.sun.im.service.PresenceSubscription;

import org.junit.Test;

public class PresenceTest extends ServerTestBase {

	/**
	 * Builds the expected presence document for uid at example.com.
	 */
	static String presence(String uid, String status) {
		return "<presence entity=\"" + uid + "@example.com\" status=\"" + status + "\"/>";
	}

	@Test
	public void subscriptionFollowsLoginsAndStopsOnClose() throws Exception {
		Recorder watcher = new Recorder();
		login("bob", new Recorder());
		PresenceSubscription s = login("alice", new Recorder()).subscribe(new String[] { "bob", "carol" }, watcher);
		// The current status of each watched user arrives on subscribe, in the order asked.
		assertEquals(presence("bob", "online"), watcher.event());
		assertEquals(presence("carol", "offline"), watcher.event());
		iIMSession carol = login("carol", new Recorder());
		assertEquals(presence("carol", "online"), watcher.event());
		carol.logout();
		assertEquals(presence("carol", "offline"), watcher.event());

		s.close();
		login("carol", new Recorder());
		// After close, carol's new login must bring nothing within 300 ms.
		assertEquals(null, watcher.events.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS));
	}

	@Test
	public void accessRuleHidesStatusFromAllButExceptions() throws Exception {
		iIMSession bob = login("bob", new Recorder());
		PresenceAccessRule rule = bob.getPresenceAccessRule();
		// A new access rule starts by granting.
		assertEquals(true, rule.grant());
		rule.setGrant(false);
		// Denies everyone but alice.
		rule.addExceptPrincipal("alice");
		try {
			// An unknown uid is refused with NoSuchPresentityException.
			rule.addExceptPrincipal("nobody");
			fail("unknown uid accepted");
		} catch (NoSuchPresentityException expected) {
		}
		rule.save();
		// The saved exception must be read back by a new lookup.
		assertEquals(1, bob.getPresenceAccessRule().getExceptPrincipals().size());

		Recorder friend = new Recorder();
		Recorder stranger = new Recorder();
		login("alice", new Recorder()).subscribe(new String[] { "bob" }, friend);
		login("carol", new Recorder()).subscribe(new String[] { "bob" }, stranger);
		assertEquals(presence("bob", "online"), friend.event());
		bob.logout();
		assertEquals(presence("bob", "offline"), friend.event());
		// carol is not an exception, so she gets no status at all, not even on subscribe.
		assertEquals(null, stranger.events.poll(300, java.util.concurrent.TimeUnit.MILLISECONDS));
	}
}
