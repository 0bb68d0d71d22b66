/*
 * A message sent to a room; it adds nothing to Message.
 */
package com.meltatra.im.net;

public class RoomMsg extends Message {
}
