package com.meltatra.im.client.api;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.ConnectionFactory;
import com.meltatra.im.net.iIMPrincipal;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.PresenceAccessRule;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * iIMPresenceAccessRule is the implemntation of PresenceAccessRule
 *
 */
public class iIMPresenceAccessRule extends iIMAccessRule implements PresenceAccessRule {
	
	private int _operation;
	private BooleanAccessControlList _bacl;
	/**
	 * returns the operation to which this rule applies
	 * @return operation type PresenceAccessRule.PRESENCE_OPERATION_*
	 */
	public int getOperation() {
		return _operation;
	}
	/**
	 * sets the operation to which this rule applies
	 * @param operation operation type PresenceAccessRule.PRESENCE_OPERATION_*
	 */
	public void setOperation(int operation) {
		_operation = operation;
	}
	
	protected iIMPresenceAccessRule(iIMSession session, BooleanAccessControlList bacl) throws com.sun.im.service.CollaborationException {
		// The rule starts with the ACL's default grant, and each ACL entry becomes an exception
		// principal. The operation is set to 1.
		super(session, bacl.getDefault(), session.myDestination.getUID(), "@@",new ArrayList());
		// add the entries as my principals
		Enumeration e = bacl.entries();
		while (e.hasMoreElements()) {			
			addExceptPrincipal(((iIMPrincipal)e.nextElement()).getUID());
		}
		_operation = 1;
		_bacl = bacl;
	}
	public void setGrant(boolean grant) {
		// Keeps the ACL's default in step with the rule.
		super.setGrant(grant);
		_bacl.setDefault(grant);
	}
	public void save() throws com.sun.im.service.CollaborationException {
		// copy all my principles to the ACL
		_bacl.removeAll();
		Iterator i = _exceptPrincipals.iterator();
		while (i.hasNext()) {
			iIMCollaborationPrincipal p = (iIMCollaborationPrincipal)i.next();
			_bacl.add(p.getiIMPrincipal());
		}
		// save
		ConnectionFactory cf = _session.connectionFactory;
		cf.setUserACL(cf.getServerName(),cf.getCurrentUser(),_bacl);
		
	}
}
