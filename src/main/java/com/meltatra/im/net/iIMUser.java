/*
 * A user principal; it adds nothing to iIMPrincipal, so users compare by UID.
 */
package com.meltatra.im.net;

public class iIMUser extends iIMPrincipal {
	public iIMUser(String uid, String name, String displayName) {
		super(uid, name, displayName);
	}
}
