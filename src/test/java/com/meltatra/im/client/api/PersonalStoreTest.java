/*
 * Checks the personal store through two sessions of alice: saving a folder of contacts and a
 * group, expanding a group to its users, dropping contacts of no known user, removing entries and
 * folders, and keeping a profile. Each check saves in one session and reads back through
 * loginAgain, so only saved data is expected to survive.
 */
package com.meltatra.im.client.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.meltatra.im.net.iIMUser;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreFolder;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import org.junit.Test;

public class PersonalStoreTest extends ServerTestBase {

	/**
	 * Fails unless exactly one folder exists, then returns it.
	 */
	PersonalStoreFolder onlyFolder(iIMSession s) throws Exception {
		Collection folders = s.getFolders();
		assertEquals(1, folders.size());
		return (PersonalStoreFolder)folders.iterator().next();
	}

	@Test
	public void savedListComesBackInANewSession() throws Exception {
		iIMSession alice = login("alice", new Recorder());
		PersonalStoreFolder friends = alice.createFolder("friends");
		alice.createContact("bob").addToFolder(friends);
		alice.createContact("carol").addToFolder(friends);
		alice.createGroup("staff").addToFolder(friends);
		// Only a saved folder reaches a new session.
		friends.save();

		PersonalStoreFolder back = onlyFolder(loginAgain("alice", new Recorder()));
		assertEquals("friends", back.getDisplayName());
		// Entries come back keyed by full address, and bob's display name is expected to be "Bob
		// Smith" though the test never sets it.
		assertEquals(3, back.size());
		assertTrue(back.hasEntry("carol@example.com"));
		assertEquals("Bob Smith", back.getEntry("bob@example.com").getDisplayName());
		assertEquals("group", back.getEntry("staff@example.com").getType());
	}

	@Test
	public void groupExpandsToItsMembers() throws Exception {
		iIMSession alice = login("alice", new Recorder());
		// A group name with no group on the server expands to an empty collection.
		assertTrue(alice.createGroup("nosuch").expand().isEmpty());
		PersonalGroup staff = alice.createGroup("staff");
		HashSet names = new HashSet();
		Iterator i = staff.expand().iterator();
		while (i.hasNext()) {
			names.add(((iIMUser)i.next()).getName());
		}
		// staff must expand to exactly the users alice and bob.
		assertEquals(new HashSet(java.util.Arrays.asList(new String[] { "alice", "bob" })), names);
	}

	@Test
	public void contactOfNoUserIsDroppedOnSave() throws Exception {
		iIMSession alice = login("alice", new Recorder());
		PersonalStoreFolder list = alice.createFolder("mixed");
		alice.createContact("bob").addToFolder(list);
		PersonalContact ghost = alice.createContact("ghost");
		PersonalContact none = alice.createContact("carol");
		// Removing carol's im address leaves a contact that must not equal bob's.
		none.removeAddress("im", "carol");
		assertFalse(alice.createContact("bob").equals(none));
		ghost.addToFolder(list);
		// Saving a contact of no known user must not add it to the folder.
		ghost.save();
		assertFalse(list.hasEntry("ghost@example.com"));
		list.save();
		PersonalStoreFolder back = onlyFolder(loginAgain("alice", new Recorder()));
		// Only bob survives the folder's save.
		assertEquals(1, back.size());
	}

	@Test
	public void entriesAndListsAreRemoved() throws Exception {
		iIMSession alice = login("alice", new Recorder());
		PersonalStoreFolder list = alice.createFolder("short");
		PersonalContact bob = alice.createContact("bob");
		bob.addToFolder(list);
		PersonalContact carol = alice.createContact("carol");
		carol.addToFolder(list);
		// bob leaves through removeFromFolder and carol through remove; both must empty the
		// folder.
		bob.removeFromFolder(list);
		carol.remove();
		assertEquals(0, list.size());
		list.save();
		// Removing the saved folder must leave a new session with none.
		list.remove();
		assertEquals(0, loginAgain("alice", new Recorder()).getFolders().size());
	}

	@Test
	public void profileIsKeptAndCleared() throws Exception {
		PersonalProfile profile = login("alice", new Recorder()).getProfile();
		profile.setProperty("city", "Paris");
		// A set value must come back as an equal set.
		profile.setProperty("languages", new HashSet(Collections.singleton("fr")));
		profile.save();

		PersonalProfile back = loginAgain("alice", new Recorder()).getProfile();
		assertEquals("Paris", back.getProperty("city", "none"));
		assertEquals(Collections.singleton("fr"), back.getProperty("languages"));
		// Removing the profile must clear it for later sessions.
		back.remove();
		assertEquals(0, loginAgain("alice", new Recorder()).getProfile().size());
	}
}
