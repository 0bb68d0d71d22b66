// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

import java.util.List;

public interface PersonalContact extends PersonalStoreEntry {
	String getAddress(String addressType);

	List getAddresses(String addressType);

	void addAddress(String addressType, String address, int priority) throws CollaborationException;

	void removeAddress(String addressType, String address) throws CollaborationException;
}
