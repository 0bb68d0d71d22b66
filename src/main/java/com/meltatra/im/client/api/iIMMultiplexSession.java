/*
 * Builds a session whose connection is a channel obtained from a MultiplexSocketFactory rather
 * than its own connection. The constructor runs init with the login data, creates the channel from
 * the client host, port and _props, connects it, logs the server version and then starts the
 * session.
 */
package com.meltatra.im.client.api;

import com.meltatra.im.net.MultiplexSocketFactory;
import com.sun.im.service.CollaborationException;
import com.sun.im.service.CollaborationSessionListener;

import java.io.IOException;
import java.net.InetAddress;

/**
 * iIM Client Api implementation
 *
 */
public class iIMMultiplexSession extends iIMSession {
	
	public iIMMultiplexSession(
	iIMSessionFactory fac, MultiplexSocketFactory socketFactory,
	InetAddress clientHost, int clientPort, String serviceUrl,
	String loginName, String password, int loginType,
	CollaborationSessionListener listener
	) throws CollaborationException, IOException {
		// authenticate first
		init(fac,serviceUrl,loginName,password, loginType, listener);
		iIMSessionFactory.debug("creating channel to "+serviceUrl);
		// create the channel; connectionFactory must be assigned and connected before start() runs.
		connectionFactory = socketFactory.createChannel(
			clientHost,clientPort,_props
			);
			connectionFactory.connect();
			iIMSessionFactory.debug("Server Version: "+connectionFactory.getServerVersionDisplayString());
			start();
	}
}
