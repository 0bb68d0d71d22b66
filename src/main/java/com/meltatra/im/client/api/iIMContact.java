/*
 * A personal contact: one user, identified by a list of fully qualified addresses whose first
 * entry serves as its address and entry id. Unless a user was passed in, the server user record is
 * looked up when the first address is added, and it then supplies the display name. Folder
 * membership is kept on both sides: addToFolder and removeFromFolder update this contact's folder
 * list and the iIMContactList together. save goes through the first folder.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalContact;
import com.sun.im.service.PersonalStoreFolder;

import java.util.ArrayList;
import java.util.List;

public class iIMContact implements PersonalContact {
	/**
	 * Addresses with the server domain appended; index 0 is the entry that getAddress, getEntryId
	 * and equals use.
	 */
	ArrayList 		_addresses;
	iIMSession 		_session;
	ArrayList 		_folders;
	iIMUser 		_user;
	String			_displayName;
	
	protected iIMContact(iIMSession session, String displayName) throws CollaborationException {
		_displayName = displayName;
		_session = session;
		_addresses = new ArrayList();
		_folders = new ArrayList();
		// The display name doubles as the first address, which triggers the server user lookup in
		// addAddress.
		addAddress("im", displayName, 0);
	}
	
	protected iIMContact(iIMSession session, iIMUser user) throws CollaborationException {
		_user = user;
		_session = session;
		_addresses = new ArrayList();
		_folders = new ArrayList();
		addAddress("im", user.getUID(), 0);
	}

	protected void setiIMUser(iIMUser user) throws CollaborationException {
		_user = user;
		// Clearing first makes the user's UID the only address.
		_addresses.clear();
		addAddress("im", user.getUID(), 0);
	}
	
	
	/**
	 * The type is ignored; returns the first address, or null when there is none.
	 */
	public String getAddress(String addressType) {
		if (_addresses.size() > 0) {
			return (String) _addresses.get(0);
		} else {
			return null;
		}
	}

	public List getAddresses(String addressType) {
		// Returns the live list, so changes made by callers affect this contact.
		return _addresses;
	}
	
	public void removeAddress(String addressType, String address) throws CollaborationException {
		// Qualifies the address the same way as addAddress so it matches the stored form.
		_addresses.remove(StringUtility.appendDomainToAddress(address, _session.connectionFactory.getServerName()));
	}
	
	public void addAddress(String addressType, String address, int priority) throws CollaborationException {
		try {
			String fqadr =
				StringUtility.appendDomainToAddress(
					address,
					_session.connectionFactory.getServerName());
			_addresses.add(fqadr);
			// Only the first address added to a contact with no user triggers the lookup; later
			// addresses never replace the user.
			if (_user == null && _addresses.size() == 1) {
				_user = _session.connectionFactory.getiIMUserFromUID(getAddress("im"));
			}
		} catch (CollaborationException e) {
			// If the user lookup fails, the address added above stays in the list.
			throw new CollaborationException(e.toString());
		}
	}

	public String getEntryId() {
		// Throws IndexOutOfBoundsException when the contact has no addresses.
		return (String) _addresses.get(0); 
	}
	
	public String getDisplayName() {
		// Once a server user is known, its display name takes precedence.
		if (_user == null) {
			return _displayName;
		} else {
			return _user.getDisplayName();
		}
	}

	public String getType() {
		return "contact";
	}
	
	public void addToFolder(PersonalStoreFolder folder) throws CollaborationException {
		// The folder must be an iIMContactList; it is recorded in _folders before the cast.
		_folders.add(folder);
		((iIMContactList) folder).addEntry(this);
	}
	
	public void removeFromFolder(PersonalStoreFolder folder) throws CollaborationException {
		((iIMContactList) folder).removeEntry(this);
		_folders.remove(folder);
	}

	public void save() throws CollaborationException {
		// A contact with no server user is dropped from all its folders instead of being saved.
		// Otherwise the first folder saves it, and a contact in no folder throws.
		if (_user == null) {
			remove();
		} else if (_folders.size() > 0) {
			((iIMContactList) _folders.get(0)).save();
		} else {
			throw new CollaborationException("Entry not contained in any folder");
		}			 
	}

	public void remove() throws CollaborationException {
		// iterate backwards since removeFromFolder shrinks _folders
		for (int i = _folders.size() - 1; i >= 0; i--) {
			removeFromFolder((iIMContactList) _folders.get(i));
		}
	}
	
	public boolean equals(Object o) {
		if (o instanceof iIMContact) {
		    iIMContact contact = (iIMContact)o;
		    // Contacts match on their first address; two contacts with no addresses are equal.
		    if (_addresses.isEmpty() == false && _addresses.get(0).equals(contact.getAddress("im"))) {
		        return true;
		    } else if (_addresses.isEmpty() && contact.getAddress("im") == null) {
		        return true;
		    }
		}

		return false;
	}
}
