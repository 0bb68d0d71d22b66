package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalStoreEntry;
import com.sun.im.service.PersonalStoreFolder;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Interface that handles the contact list of the user
 */
public class iIMContactList implements PersonalStoreFolder {
	
	/**
	 * The name serves as both the entry id and the display name, so rename() changes both.
	 */
	String _name;
	/**
	 * Contacts and groups are kept in separate vectors; size() and getEntries() combine them.
	 */
	Vector _contactEntries;
	Vector _groupEntries;
	iIMSession _session;
	iIMUser _owner;
	
	
	public iIMContactList(iIMSession s, String name, iIMUser owner) {
		_name = name;
		_session = s;
		_contactEntries = new Vector();
		_groupEntries = new Vector();
		_owner = owner;
	}
	/**
	 * Returns the size of the contact list
	 * @return size of the list
	 */
	public int size() {
		// Counts contacts and groups together; 3 contacts and 2 groups give 5.
		return _contactEntries.size()+_groupEntries.size();
	}
	/**
	 * Returns all the entries of this folder
	 * @return all the entries of this folder
	 * @exception CollaborationException
	 */
	public Collection getEntries() throws com.sun.im.service.CollaborationException {
		// Builds a new Vector on each call, contacts first and then groups. Adding to or removing
		// from it does not change this list, but the entries themselves are shared.
		Vector entries = new Vector();
		entries.addAll(_contactEntries);
		entries.addAll(_groupEntries);
		return entries;
	}
	/**
	 * Returns the entries of the specified types
	 * @param entryType type of entry
	 * @return collection of entries
	 * @exception CollaborationException
	 */
	public Collection getEntries(String entryType) throws com.sun.im.service.CollaborationException {
		// Returns the internal vectors themselves, so changes to the result change this list. Any
		// other type gives null, and a null type throws NullPointerException.
		if (entryType.equals("contact")) {
			return _contactEntries;
		} else if (entryType.equals("group")) {
			return _groupEntries;
		}
		return null;
	}
	/**
	 * Returns the entry with the specified id
	 * @param entryId UID of the entry
	 * @return requested entry or null
	 * @exception CollaborationException
	 */
	public PersonalStoreEntry getEntry(String entryId) throws com.sun.im.service.CollaborationException {
		
		// Linear search over contacts and then groups. Contacts are matched on their "im" address,
		// everything else on its entry id as a group. The first match wins; null means no match.
		Vector entries = (Vector) getEntries();
		Enumeration e = entries.elements();
		while (e.hasMoreElements()) {
			PersonalStoreEntry ce = (PersonalStoreEntry)e.nextElement();
			if (ce.getType() == "contact") {
				iIMContact c = (iIMContact)ce;
				if (c.getAddress("im").equals(entryId)) {
					return c;
				}
			} else {
				iIMContactGroup c = (iIMContactGroup)ce;
				if (c.getEntryId().equals(entryId))	{
					return c;
				}
			}
		}
		return null;
	}
	/**
	 * Returns the entryId in the folder
	 * @return entryId in the folder
	 */
	public String getEntryId() {
		return _name;
	}
	/**
	 * Returns the display name of the folder
	 * @return display name of the folder
	 */
	public String getDisplayName() {
		return _name;
	}
	
	public String getType() {
		return "abook";
	}
	/**
	 * Adds the folder to the parent folder
	 * @param folder parent folder
	 * @exception CollaborationException
	 */
	public void addToFolder(PersonalStoreFolder folder) throws com.sun.im.service.CollaborationException {
		throw new com.sun.im.service.CollaborationException("Subfolders not supported");
	}
	
	/**
	 * Removed the folder from the parent folder
	 * @param folder parent folder
	 * @exception CollaborationException
	 */
	public void removeFromFolder(PersonalStoreFolder folder) throws com.sun.im.service.CollaborationException {
		throw new com.sun.im.service.CollaborationException("Subfolders not supported");
	}
	
	public void save() throws com.sun.im.service.CollaborationException {
		_session.save(_owner);
	}
	
	public void remove() throws com.sun.im.service.CollaborationException {
		_session.removeContactList(this, _owner);
	}
	
	/**
	 * adds a entry to the contact list
	 * @param entry entry to be added
	 */
	protected void addEntry(iIMContact entry) {
		// Duplicates are detected with the entry's equals(), so an equal contact is not added
		// twice.
		if (!_contactEntries.contains(entry)) {
			_contactEntries.addElement(entry);
		}
	}
	/**
	 * adds a entry to the contact list
	 * @param entry entry to be added
	 */
	protected void addEntry(iIMContactGroup entry) {
		if (!_groupEntries.contains(entry)) {
			_groupEntries.addElement(entry);
		}
	}
	/**
	 * Returns true if the specified entry is already in the list
	 * @param entryId name of the entry
	 * @return true if entry is in the list otherwise false
	 */
	public boolean hasEntry(String entryId) {
		// Any exception thrown by getEntry is swallowed and reported as false.
		PersonalStoreEntry entry = null;
		try {
			entry = getEntry(entryId);
		} catch (Exception e) {
		}
		return (entry != null);
	}
	/**
	 * Removes the entry from the contact list
	 * @param entry entry to be removed
	 */
	protected void removeEntry(iIMContact entry) {
		_contactEntries.remove(entry);
	}
	/**
	 * Removes the entry from the contact list
	 * @param entry entry to be removed
	 */
	protected void removeEntry(iIMContactGroup entry) {
		_groupEntries.remove(entry);
	}
	/**
	 * is the equal to the object
	 * @param o Object to compare
	 */
	public boolean equals(Object o) {
		// Two lists are equal when their names match, whatever their session, owner or entries.
		if (o instanceof iIMContactList) {
			iIMContactList cl = (iIMContactList)o;
			if (cl.getDisplayName().equals(this._name)) {
				return true;
			}			
		}
		return false;		
	}
	public void rename(String displayName) {
		_name = displayName;
	}	
}
