/*
 * Checks iIMAccessRule's principal lists under each constructor form: a rule with both lists, a
 * rule with principals only, and the two domain forms. The test expects bare names to be completed
 * with the session's domain, and each form to refuse the list it does not have.
 */
package com.meltatra.im.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.sun.im.service.CollaborationException;

import java.util.ArrayList;

import org.junit.Test;

public class AccessRuleTest extends ServerTestBase {

	@Test
	public void principalsAreKeptOnceByEachConstructor() throws Exception {
		iIMSession s = login("alice", new Recorder());
		iIMAccessRule both = new iIMAccessRule(s, true, "res", new ArrayList(), new ArrayList());
		both.addPrincipal("bob");
		both.addPrincipal("bob@example.com");
		both.addExceptPrincipal("carol");
		assertEquals(1, both.getPrincipals().size());
		assertEquals(1, both.getExceptPrincipals().size());
		both.removePrincipal("bob");
		assertEquals(0, both.getPrincipals().size());

		iIMAccessRule principals = new iIMAccessRule(s, false, "res", new ArrayList());
		principals.addPrincipal("carol");
		assertEquals("carol@example.com", ((iIMCollaborationPrincipal)principals.getPrincipals().iterator().next()).getUID());
		// A principals-only rule must refuse except principals.
		try {
			principals.addExceptPrincipal("bob");
			fail("a principals rule took an except principal");
		} catch (CollaborationException expected) {
		}

		iIMAccessRule[] domains = {
			new iIMAccessRule(s, true, "res", "example.com", new ArrayList()),
			new iIMAccessRule(s, true, "res", "example.com", "other.com", new ArrayList()) };
		// Both domain forms accept and drop except principals but refuse plain principals.
		for (int i = 0; i < domains.length; i++) {
			domains[i].addExceptPrincipal("bob");
			domains[i].removeExceptPrincipal("bob");
			assertEquals(0, domains[i].getExceptPrincipals().size());
			try {
				domains[i].addPrincipal("bob");
				fail("a domain rule took a principal");
			} catch (CollaborationException expected) {
			}
		}
	}
}
