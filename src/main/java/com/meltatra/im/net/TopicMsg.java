/*
 * A message published to a topic; it adds nothing to Message.
 */
package com.meltatra.im.net;

public class TopicMsg extends Message {
}
