/*
 * A message listener for a room that is also told when the room starts and when a member's status
 * changes.
 */
package com.meltatra.im.net;

public interface RoomListener extends MessageListener {
	void roomStarted();

	void roomUserStatusChange(RoomUserEvent e);
}
