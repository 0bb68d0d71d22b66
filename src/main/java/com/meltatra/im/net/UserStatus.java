/*
 * Pairs a user's uid with a presence status string, both given to the constructor and read back
 * through the getters.
 */
package com.meltatra.im.net;

import java.io.Serializable;

/**
 * A user's presence: online or offline.
 */
public class UserStatus implements Serializable {
	String _uid;
	String _status;

	public UserStatus(String uid, String status) {
		_uid = uid;
		_status = status;
	}

	public String getUID() {
		return _uid;
	}

	public String getStatus() {
		return _status;
	}
}
