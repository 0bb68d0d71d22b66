// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

public interface PersonalStoreEntry {
	String getEntryId();

	String getDisplayName();

	String getType();

	void addToFolder(PersonalStoreFolder folder) throws CollaborationException;

	void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException;

	void save() throws CollaborationException;

	void remove() throws CollaborationException;
}
