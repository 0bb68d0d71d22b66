// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

public class ConferenceEventTuple {
	public String uid;
	public String status;

	public ConferenceEventTuple(String uid) {
		this.uid = uid;
	}
}
