// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

public interface ConferenceListener {
	void onMessageAdded(Message message);

	void onEvent(String event);
}
