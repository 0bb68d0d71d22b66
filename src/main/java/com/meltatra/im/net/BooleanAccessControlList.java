package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A default grant and the principals that are the exceptions to it.
 */
public class BooleanAccessControlList implements Serializable {
	boolean _default = true;
	Vector _entries = new Vector();

	public boolean getDefault() {
		return _default;
	}

	public void setDefault(boolean grant) {
		_default = grant;
	}

	public Enumeration entries() {
		return _entries.elements();
	}

	public void add(iIMPrincipal p) {
		if (!_entries.contains(p)) {
			_entries.addElement(p);
		}
	}

	public void removeAll() {
		_entries.removeAllElements();
	}
}
