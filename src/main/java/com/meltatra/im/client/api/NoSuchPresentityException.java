package com.meltatra.im.client.api;

import com.sun.im.service.CollaborationException;

/**
 * Exception thrown if a requested id doesn't exist.
 */
public class NoSuchPresentityException extends CollaborationException {
	/**
	 * Creates the exception without a description of the missing id.
	 */
	public NoSuchPresentityException() {
		super();
	}
	
	/**
	 * Create an exception with a message
	 *
	 * @param msg string describing the exception
	 */
	public NoSuchPresentityException(String msg) {
		super(msg);
	}
}
