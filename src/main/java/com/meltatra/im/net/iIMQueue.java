package com.meltatra.im.net;

import com.meltatra.im.util.StringUtility;

/**
 * A user's queue; its UID is the user's uid.
 */
public class iIMQueue extends Destination {
	String _uid;

	public iIMQueue(String uid) {
		super(uid.indexOf('@') < 0 ? uid : uid.substring(0, uid.indexOf('@')), StringUtility.getDomainFromAddress(uid, null));
		_uid = uid;
	}

	public String getUID() {
		return _uid;
	}
}
