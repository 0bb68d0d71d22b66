/*
 * Callbacks a destination's listener gets when a message is added to it or deleted from it.
 */
package com.meltatra.im.net;

public interface MessageListener {
	void messageAdded(MessageEvent e);

	void messageDeleted(MessageEvent e);
}
