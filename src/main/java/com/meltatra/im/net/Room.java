/*
 * A room destination whose UID is its full name after the prefix "room:".
 */
package com.meltatra.im.net;

public class Room extends Destination {
	public Room(String name, String server) {
		super(name, server);
	}

	public String getUID() {
		return "room:" + getFQName();
	}
}
