// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

public interface PersonalConference extends PersonalStoreEntry {
	String getAddress();

	int getDefaultPrivilege() throws CollaborationException;

	void setDefaultPrivilege(int accessLevel) throws CollaborationException;
}
