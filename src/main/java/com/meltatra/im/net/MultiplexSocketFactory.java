/*
 * Keeps one socket per server address so that channels made by this factory share it.
 * createChannel hands out channel factories that point back here; when one opens its link, getLink
 * returns the cached socket for host:port or opens a new one, and close shuts every cached socket
 * and empties the table.
 */
package com.meltatra.im.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Gives channels that share one socket per server.
 */
public class MultiplexSocketFactory {
	/**
	 * Keyed by the string "host:port", with ConnectionFactory.Link values.
	 */
	Hashtable _links = new Hashtable();

	public MultiplexConnectionFactory createChannel(InetAddress clientHost, int clientPort, Properties props) {
		return new MultiplexConnectionFactory(this, clientHost, clientPort, props);
	}

	/**
	 * The socket to host:port, opened bound to clientHost:clientPort when there is none yet.
	 */
	synchronized ConnectionFactory.Link getLink(InetAddress clientHost, int clientPort, String host, int port) throws IOException {
		String key = host + ":" + port;
		ConnectionFactory.Link link = (ConnectionFactory.Link)_links.get(key);
		// A closed link is replaced, so a channel opened after the socket dropped gets a new one;
		// the clientHost and clientPort of whichever caller opens it decide the local binding.
		if (link == null || link.isClosed()) {
			link = new ConnectionFactory.Link(new Socket(host, port, clientHost, clientPort));
			_links.put(key, link);
		}
		return link;
	}

	public synchronized void close() {
		Enumeration e = _links.elements();
		while (e.hasMoreElements()) {
			((ConnectionFactory.Link)e.nextElement()).close();
		}
		_links.clear();
	}
}
