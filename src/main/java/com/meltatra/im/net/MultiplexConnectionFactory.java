package com.meltatra.im.net;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Properties;

/**
 * A channel on a socket shared with the other channels to the same server.
 */
public class MultiplexConnectionFactory extends ConnectionFactory {
	MultiplexSocketFactory _socketFactory;
	InetAddress _clientHost;
	int _clientPort;

	MultiplexConnectionFactory(MultiplexSocketFactory socketFactory, InetAddress clientHost, int clientPort, Properties props) {
		super(props);
		_socketFactory = socketFactory;
		_clientHost = clientHost;
		_clientPort = clientPort;
	}

	void openLink(String host, int port) throws IOException {
		_link = _socketFactory.getLink(_clientHost, _clientPort, host, port);
	}

	/**
	 * Only this channel goes; the socket stays for the others.
	 */
	void closeLink() {
		_link.remove(_channel);
	}
}
