package com.meltatra.im.util;

/**
 * Helpers for user addresses of the form name@domain.
 */
public class StringUtility {
	/**
	 * Adds "@domain" to an address that has no domain yet.
	 */
	public static String appendDomainToAddress(String address, String domain) {
		if (address.indexOf('@') >= 0 || domain == null) {
			return address;
		}
		return address + "@" + domain;
	}

	/**
	 * Gives the part after the last '@', or dflt when the address has none.
	 */
	public static String getDomainFromAddress(String address, String dflt) {
		int at = address.lastIndexOf('@');
		return at < 0 ? dflt : address.substring(at + 1);
	}
}
