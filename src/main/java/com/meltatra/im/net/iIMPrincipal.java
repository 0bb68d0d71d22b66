/*
 * Holds a principal's uid, name and display name; equality, hashing and toString use the uid
 * alone.
 */
package com.meltatra.im.net;

import java.io.Serializable;

/**
 * A user or group known to the server. Equal by UID.
 */
public class iIMPrincipal implements Serializable {
	String _uid;
	String _name;
	String _displayName;

	public iIMPrincipal(String uid, String name, String displayName) {
		_uid = uid;
		_name = name;
		_displayName = displayName;
	}

	public String getUID() {
		return _uid;
	}

	public String getName() {
		return _name;
	}

	public String getDisplayName() {
		return _displayName;
	}

	/**
	 * Any iIMPrincipal subclass matches, so a user and a group that share a uid are equal.
	 */
	public boolean equals(Object o) {
		return o instanceof iIMPrincipal && ((iIMPrincipal)o).getUID().equals(_uid);
	}

	/**
	 * Throws NullPointerException when the uid is null.
	 */
	public int hashCode() {
		return _uid.hashCode();
	}

	public String toString() {
		return _uid;
	}
}
