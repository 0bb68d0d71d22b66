// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

import java.util.Collection;

public interface PersonalStoreFolder extends PersonalStoreEntry {
	int size();

	Collection getEntries() throws CollaborationException;

	Collection getEntries(String entryType) throws CollaborationException;

	PersonalStoreEntry getEntry(String entryId) throws CollaborationException;

	boolean hasEntry(String entryId);

	void rename(String displayName);
}
