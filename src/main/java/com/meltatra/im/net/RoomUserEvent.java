package com.meltatra.im.net;

import java.io.Serializable;

/**
 * A member joined or left a room.
 */
public class RoomUserEvent implements Serializable {
	String _uid;
	String _status;

	public RoomUserEvent(String uid, String status) {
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
