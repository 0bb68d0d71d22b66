// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

public interface NotificationSessionListener extends CollaborationSessionListener {
	void onMessage(Message message);
}
