// Stand-in for the com.sun.im.service API, which no registry serves: only the members this project calls.
package com.sun.im.service;

import java.util.Map;
import java.util.Set;

public interface PersonalProfile extends PersonalStoreEntry {
	int size();

	Set getProperty(String name);

	String getProperty(String propertyName, String propertyDefault);

	Set getProperty(String propertyName, Set propertyDefault);

	Map getProperties();

	void removeProperty(String propertyName);

	void setProperty(String propertyName, String propertyValue);

	void setProperty(String propertyName, Set propertyValue);

	Set getPropertyNames();
}
