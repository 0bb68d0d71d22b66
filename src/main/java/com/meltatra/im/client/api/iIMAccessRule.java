/*
 * Holds one access rule for a resource URL: a grant flag plus either a domain (optionally with an
 * excepted domain) or a set of principals, each optionally with excepted principals. Which of
 * these are set depends on the constructor used, and the add and remove methods depend on that
 * choice. A principal list left null by a constructor makes the matching add and remove calls
 * throw. Principal ids are turned into principal objects through the session, so the session
 * passed in must be an iIMSession.
 */
package com.meltatra.im.client.api;

import com.sun.im.service.AccessRule;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationPrincipal;
import com.sun.im.service.CollaborationSession;

import java.util.Collection;

public class iIMAccessRule implements AccessRule {
    // Instance variables ----------------------------------------------------
    String _domain;
    String _resourceURL;
    boolean _grant;
    String _exceptDomain;
    /**
     * The caller's collection is stored by reference, not copied, so addPrincipal and
     * removePrincipal change that same collection.
     */
    Collection _principals;
    Collection _exceptPrincipals;
    iIMSession _session;

    // Accessor methods -------------------------------------------------------------
    public String getResourceURL() {
	return _resourceURL;
    }

    public boolean grant() {
	return _grant;
    }

    public void setGrant(boolean grant) {
	_grant = grant;
    }
    
    public String getDomain() {
	return _domain;
    }

    public String getExceptDomain() {
	return _exceptDomain;
    }

    public Collection getPrincipals() {
	return _principals;
    }

    public Collection getExceptPrincipals() {
	return _exceptPrincipals;
    }

    // Conctructors ----------------------------------------------------------------
    public iIMAccessRule(CollaborationSession session,
			 boolean grant, String resourceURL,
			 String domain, String exceptDomain, 
			 Collection exceptPrincipals /* CollaborationPrincipals*/) {
	super();
	// The cast throws ClassCastException for any other session type; createPrincipal on iIMSession
	// is needed by the add and remove methods.
	_session = (iIMSession)session;
	_domain = domain;
	_exceptDomain = exceptDomain;
	_exceptPrincipals = exceptPrincipals;
	_grant = grant;
	_resourceURL = resourceURL;
    }

    /**
     * Domain rule without an excepted domain; _principals stays null, so addPrincipal and
     * removePrincipal throw on this rule.
     */
    public iIMAccessRule(CollaborationSession session,
			 boolean grant, String resourceURL,
			 String domain, 
			 Collection exceptPrincipals /* CollaborationPrincipals*/) {
	super();
	_session = (iIMSession)session;
	_domain = domain;
	_exceptPrincipals = exceptPrincipals;
	_resourceURL = resourceURL;
	_grant = grant;
    }

    /**
     * Principal rule; _domain and _exceptDomain stay null.
     */
    public iIMAccessRule(CollaborationSession session,
			 boolean grant, String resourceURL, 
			 Collection principals, /* CollaborationPrincipals */ 
			 Collection exceptPrincipals /* CollaborationPrincipals */) {
	super();
	_session = (iIMSession)session;
	_principals = principals;
	_exceptPrincipals = exceptPrincipals;
	_grant = grant;
	_resourceURL = resourceURL;
    }

    /**
     * Also leaves _exceptPrincipals null, so addExceptPrincipal and removeExceptPrincipal throw on
     * a rule built this way.
     */
    public iIMAccessRule(CollaborationSession session,
			 boolean grant, String resourceURL, 
			 Collection principals /* CollaborationPrincipals */) {
	super();
	_session = (iIMSession)session;
	_principals = principals;
	_grant = grant;
	_resourceURL = resourceURL;
    }

    // AccessRule methods -----------------------------------------------------
    public void addPrincipal(String uid) throws CollaborationException {
	// Only the constructors taking principals set _principals, so rules built from a domain
	// refuse added principals.
	if (_principals == null) {
	    throw new CollaborationException("Can't have both domain and principals");
	}

	CollaborationPrincipal p =_session.createPrincipal(uid);
	// The add is skipped when an equal principal is already present, so the list keeps one entry
	// per principal.
	if (!_principals.contains(p)) {
	    _principals.add(p);
	}
    }

    public void removePrincipal(String uid) throws CollaborationException {
	if (_principals == null) {
	    throw new CollaborationException("Can't have both domain and principals");
	}
	CollaborationPrincipal p = _session.createPrincipal(uid);
	// Removing a uid that isn't in the list leaves the list unchanged.
	_principals.remove(p);
    }

    /**
     * Same duplicate rule as addPrincipal, applied to the excepted principals; a rule built with
     * principals alone has none and refuses them.
     */
    public void addExceptPrincipal(String uid) throws CollaborationException {
	if (_exceptPrincipals == null) {
	    throw new CollaborationException("Rule has no except principals");
	}
	CollaborationPrincipal p =_session.createPrincipal(uid);
	if (!_exceptPrincipals.contains(p)) {
	    _exceptPrincipals.add(p);
	}
    }

    public void removeExceptPrincipal(String uid) throws CollaborationException {
	if (_exceptPrincipals == null) {
	    throw new CollaborationException("Rule has no except principals");
	}
	CollaborationPrincipal p = _session.createPrincipal(uid);
	_exceptPrincipals.remove(p);
    }
}
