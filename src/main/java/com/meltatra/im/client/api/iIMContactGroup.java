/*
 * A personal group: a server group reached through an entry id made from a display name qualified
 * with the server domain. The group is either passed in or looked up by display name. expand
 * fetches its members once and keeps them in _members. Folder membership, save and remove work on
 * both sides the same way as for contacts, with the iIMContactList doing the storing; equality is
 * by entry id.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMUser;
import com.meltatra.im.util.StringUtility;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalGroup;
import com.sun.im.service.PersonalStoreFolder;

import java.util.ArrayList;
import java.util.Collection;

public class iIMContactGroup implements PersonalGroup {
    iIMSession _session;
    ArrayList 		_folders;
    iIMGroup 		_group;
    String			_displayName;
    ArrayList _members;
    /**
     * Set once at construction from a display name; setiIMGroup doesn't change it.
     */
    String _address;
    
    protected iIMContactGroup(iIMSession session, String displayName) throws CollaborationException {
		_displayName = displayName;
		_session = session;
		_folders = new ArrayList();
		_members = new ArrayList();
		_address = StringUtility.appendDomainToAddress(displayName, _session.connectionFactory.getServerName());
		// Looks the group up by the unqualified display name; a lookup failure propagates out of
		// the constructor.
		addAddress(displayName);
    }

    protected iIMContactGroup(iIMSession session, iIMGroup group) throws CollaborationException {
		_group = group;
		_session = session;
		_folders = new ArrayList();
		_members = new ArrayList();
		// The entry id comes from the group's display name, while _displayName stays null, so
		// getDisplayName relies on _group here.
		_address = StringUtility.appendDomainToAddress(group.getDisplayName(), _session.connectionFactory.getServerName()); 
    }

	protected void setiIMGroup(iIMGroup group) throws CollaborationException {
		// Only the group changes; the entry id and any cached members keep their earlier values.
		_group = group;
	}

	private void addAddress(String address) throws CollaborationException {
		try {
			if (_group == null) {
				// Looked up only when no group is set yet.
				_group = _session.connectionFactory.getiIMGroupFromUID(address);
			}
		} catch (CollaborationException e) {
			throw new CollaborationException(e.toString());
		}
	}
	
	/**
	 * fill in the group members only once
	 */
	public Collection expand() {
		iIMUser[] iimusers = null;
		
		// An empty group or a failed lookup leaves _members empty, so the server is queried again
		// on the next call; a group the server doesn't know has no members.
		if (!_members.isEmpty() || _group == null) {
			return _members;
		}
		try {
			// Members are the iIMUser objects returned by the server, in that order. The cached
			// list itself is returned, so changes callers make to it persist.
			iimusers = _session.connectionFactory.getiIMUsersInGroup(_group.getUID()); 
			for(int i = 0; i < iimusers.length; i++) {
				_members.add(iimusers[i]);
			}
		} catch (CollaborationException nspe) {
		}
		
		return _members;
	}

	public String getDisplayName() {
		if (_group == null) {
			// _displayName is set only by the display-name constructor; a known group's own name
			// takes precedence.
			return _displayName;
		} else {
			return _group.getDisplayName();
		}
	}

	public String getEntryId() {
	    return _address;
	}
	
	public String getType() {
		return "group";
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
		// A group with no server group is dropped from all its folders instead of being saved.
		// Otherwise the first folder saves it, and a group in no folder throws.
		if (_group == null) {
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
	    if (o instanceof iIMContactGroup) {
	        iIMContactGroup group = (iIMContactGroup)o;
	        // Groups are equal when their qualified entry ids match, whatever group objects lie
	        // behind them.
	        if (group.getEntryId().equals(_address)) {
	            return true;
	        }
	    }
	    return false;
	}

}
