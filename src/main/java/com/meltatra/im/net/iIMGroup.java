/*
 * A group principal; it adds nothing to iIMPrincipal, so groups compare by UID.
 */
package com.meltatra.im.net;

public class iIMGroup extends iIMPrincipal {
	public iIMGroup(String uid, String name, String displayName) {
		super(uid, name, displayName);
	}
}
