// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

import java.util.Collection;

public interface AccessRule {
	String getResourceURL();

	boolean grant();

	void setGrant(boolean grant);

	String getDomain();

	String getExceptDomain();

	Collection getPrincipals();

	Collection getExceptPrincipals();

	void addPrincipal(String uid) throws CollaborationException;

	void removePrincipal(String uid) throws CollaborationException;

	void addExceptPrincipal(String uid) throws CollaborationException;

	void removeExceptPrincipal(String uid) throws CollaborationException;
}
