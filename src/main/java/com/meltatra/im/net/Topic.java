/*
 * A topic destination whose UID is its full name after the prefix "topic:".
 */
package com.meltatra.im.net;

public class Topic extends Destination {
	public Topic(String name, String server) {
		super(name, server);
	}

	public String getUID() {
		return "topic:" + getFQName();
	}
}
