package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * Access to a room or topic: a default level and the levels of single principals.
 * Levels: 1 none, 2 read, 6 write, 14 manage.
 */
public class DestinationAccessControlList implements Serializable {
	int _default = 14;
	Hashtable _entries = new Hashtable();

	public int getDefault() {
		return _default;
	}

	public void setDefault(int level) {
		_default = level;
	}

	/**
	 * The principal's own level, or 0 when it has no entry.
	 */
	public int getAccess(iIMPrincipal p) {
		Integer level = (Integer)_entries.get(p.getUID());
		return level == null ? 0 : level.intValue();
	}

	public void add(iIMPrincipal p, int level) {
		_entries.put(p.getUID(), Integer.valueOf(level));
	}

	public void remove(iIMPrincipal p) {
		_entries.remove(p.getUID());
	}
}
