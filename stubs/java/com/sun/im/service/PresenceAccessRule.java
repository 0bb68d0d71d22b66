// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

public interface PresenceAccessRule extends AccessRule {
	int getOperation();

	void setOperation(int operation);

	void save() throws CollaborationException;
}
