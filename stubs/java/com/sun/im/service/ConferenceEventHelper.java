// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Writes conference event tuples as a short document.
 */
public class ConferenceEventHelper {
	Vector _tuples = new Vector();

	public void addTuple(ConferenceEventTuple tuple) {
		_tuples.addElement(tuple);
	}

	public String toString() {
		StringBuffer sb = new StringBuffer("<conference-event>");
		Enumeration e = _tuples.elements();
		while (e.hasMoreElements()) {
			ConferenceEventTuple t = (ConferenceEventTuple)e.nextElement();
			sb.append("<tuple uid=\"").append(PollHelper.escape(t.uid)).append("\" status=\"").append(PollHelper.escape(t.status)).append("\"/>");
		}
		return sb.append("</conference-event>").toString();
	}
}
