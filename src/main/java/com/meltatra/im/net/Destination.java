package com.meltatra.im.net;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * A place messages are sent to: a room, a topic or a user's queue. Equal by UID.
 */
public abstract class Destination implements Serializable {
	String _name;
	String _server;
	Hashtable _properties = new Hashtable();

	public Destination(String name, String server) {
		_name = name;
		_server = server;
	}

	public String getName() {
		return _name;
	}

	public String getFQName() {
		return _name + "@" + _server;
	}

	public abstract String getUID();

	public String getProperty(String name) {
		return (String)_properties.get(name);
	}

	public void setProperty(String name, String value) {
		_properties.put(name, value);
	}

	/**
	 * The live table of properties, as saved on and loaded from the server.
	 */
	public Hashtable getProperties() {
		return _properties;
	}

	public boolean equals(Object o) {
		return o instanceof Destination && ((Destination)o).getUID().equals(getUID());
	}

	public int hashCode() {
		return getUID().hashCode();
	}

	public String toString() {
		return getUID();
	}
}
