package com.meltatra.im.client.api;

import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PersonalProfile;
import com.sun.im.service.PersonalStoreFolder;

import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Interface that handles the profile of the user
 */
public class iIMProfile implements PersonalProfile {
	
	/**
	 * The map passed in is used as it is, so callers and this profile share the same entries.
	 */
	Map _map;
	iIMSession _session;
	String _name;
	iIMUser _owner;
	
	protected iIMProfile(iIMSession s, String name, Map map, iIMUser owner) {
		_session = s;
		_map = map;
		_name = name;
		_owner = owner;
	}
	/**
	 * A Properties object is accepted because it is a Map.
	 */
	protected iIMProfile(iIMSession s, String name, Properties p, iIMUser owner) {
		_session = s;
		_map = p;
		_name = name;
		_owner = owner;
	}
	
	/**
	 * returns the size of this profile
	 * @return number of properties in the profile
	 */
	public int size() {
		return _map.size();
	}
	/**
	 * retrieves the values of the profile attribute
	 * @param name name of the attribute
	 * @return attribute of associated with the attribute
	 */
	public Set getProperty(String name) {
		// Only for Set values; a String value makes this cast throw. The two-argument forms handle
		// both.
		return (Set)_map.get(name);
	}
	/**
	 * retrieves the value of the profile attribute
	 * @param propertyName name of the attribute
	 * @param propertyDefault default value to be returned if attribute with
	 * specified name does not exist
	 * @return name of the attribute profile
	 */
	public String getProperty(String propertyName, String propertyDefault) {
		// A String is returned as it is. A Set gives its first element in iteration order, so
		// {"a"} gives "a". An empty Set, a missing name or any other type gives the default.
		Object o = _map.get(propertyName);
		if (o == null) return propertyDefault;
		if (o instanceof String) return (String)o;
		if (o instanceof Set) {
			Set v = (Set)o;
			if (v.size() == 0) return propertyDefault;
			return (String)v.iterator().next();
		}
		return propertyDefault;
	}
	/**
	 * retrieves the values of the profile attribute
	 * @param propertyName name of the attribute
	 * @param propertyDefault default value to be returned if attribute with
	 * specified name does not exist
	 * @return values associated with the attribute profile
	 */
	public Set getProperty(String propertyName, Set propertyDefault) {
		// A single value is wrapped in a new HashSet, so changes to that set do not reach the
		// profile.
		Object o = _map.get(propertyName);
		if (o == null) return propertyDefault;
		if (o instanceof Set) return (Set)o;
		Set s = new HashSet();
		s.add(o);
		return s;
	}
	/**
	 * Returns all the properties of the list
	 * @return Map containing all the properties of the profile
	 */
	public Map getProperties() {
		// Returns the internal map itself, not a copy.
		return _map;
	}
	
	/**
	 * removes the property with specfied name
	 * @param propertyName name of the property
	 */
	public void removeProperty(String propertyName) {
		_map.remove(propertyName);
	}
	
	/**
	 * sets the value of the specified attribute
	 * @param propertyName name of the attribute
	 * @param propertyValue value of the attribute
	 */
	public void setProperty(String propertyName, String propertyValue) {
		_map.put(propertyName, propertyValue);
	}
	/**
	 * sets the value of the specified attribute
	 * @param propertyName name of the attribute
	 * @param propertyValue value of the attribute
	 */
	public void setProperty(String propertyName, Set propertyValue) {
		_map.put(propertyName, propertyValue);
	}
	
	/**
	 * Returns the names of all the attributes of the profile
	 * @return Collection of property names
	 */
	public Set getPropertyNames() {
		// Backed by the map, so removing names from it removes the properties.
		return _map.keySet();
	}
	
	/**
	 * Returns the entryId in the folder
	 * @return entryId in the folder
	 */
	public String getEntryId() {
		// The name serves as both the entry id and the display name.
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
		return "profile";
	}
	/**
	 * Adds the folder to the parent folder
	 * @param folder parent folder
	 * @exception CollaborationException
	 */
	public void addToFolder(PersonalStoreFolder folder) throws com.sun.im.service.CollaborationException {
		throw new com.sun.im.service.CollaborationException("folder not supported for profile");
	}
	
	/**
	 * Removed the folder from the parent folder
	 * @param folder parent folder
	 * @exception CollaborationException
	 */
	public void removeFromFolder(PersonalStoreFolder folder) throws com.sun.im.service.CollaborationException {
		throw new com.sun.im.service.CollaborationException("folder not supported for profile");
	}
	
	public void save() throws com.sun.im.service.CollaborationException {
		// Saves the profile for its owner, while remove() passes no owner.
		_session.saveProfile(_owner);
	}
	
	public void remove() throws com.sun.im.service.CollaborationException {
		_session.removeProfile();
	}
}
