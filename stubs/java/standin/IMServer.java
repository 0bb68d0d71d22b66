// Stand-in IM server for tests and the example: speaks the network layer's wire, keeps everything in memory.
package standin;

import com.meltatra.im.net.BooleanAccessControlList;
import com.meltatra.im.net.Destination;
import com.meltatra.im.net.DestinationAccessControlList;
import com.meltatra.im.net.Message;
import com.meltatra.im.net.QueueMsg;
import com.meltatra.im.net.Room;
import com.meltatra.im.net.RoomUserEvent;
import com.meltatra.im.net.Topic;
import com.meltatra.im.net.UserStatus;
import com.meltatra.im.net.iIMGroup;
import com.meltatra.im.net.iIMPrincipal;
import com.meltatra.im.net.iIMQueue;
import com.meltatra.im.net.iIMUser;
import com.sun.im.service.CollaborationException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class IMServer {
	static final String KEYSTORE = "target/standin.p12";
	static final String VERSION = "IM stand-in 1.0";

	Properties _accounts = new Properties();
	String _domain;
	ServerSocket _plain;
	ServerSocket _tls;
	Vector _peers = new Vector();
	Vector _clients = new Vector();
	Hashtable _rooms = new Hashtable();		// uid -> Place
	Hashtable _topics = new Hashtable();	// uid -> Place
	Hashtable _queues = new Hashtable();	// user name -> Vector of waiting Messages
	Hashtable _started = new Hashtable();	// user name -> Vector of Clients with a started queue connection
	Hashtable _watchers = new Hashtable();	// user name -> Vector of names of users subscribed to its presence
	Hashtable _userACLs = new Hashtable();	// user name -> BooleanAccessControlList
	Hashtable _stores = new Hashtable();	// user name -> Hashtable

	public IMServer(String accountsFile, int port, int tlsPort) throws Exception {
		FileInputStream in = new FileInputStream(accountsFile);
		try {
			_accounts.load(in);
		} finally {
			in.close();
		}
		_domain = _accounts.getProperty("domain");
		_plain = new ServerSocket(port);
		_tls = tlsContext().getServerSocketFactory().createServerSocket(tlsPort);
		accept(_plain);
		accept(_tls);
	}

	public int getPort() {
		return _plain.getLocalPort();
	}

	public int getTlsPort() {
		return _tls.getLocalPort();
	}

	public void close() {
		try {
			_plain.close();
			_tls.close();
		} catch (IOException e) {
		}
		for (Enumeration e = ((Vector)_peers.clone()).elements(); e.hasMoreElements();) {
			((Peer)e.nextElement()).close();
		}
	}

	public static void main(String[] args) throws Exception {
		IMServer server = new IMServer(args.length > 2 ? args[2] : "stubs/accounts.properties",
			args.length > 0 ? Integer.parseInt(args[0]) : 5222, args.length > 1 ? Integer.parseInt(args[1]) : 5223);
		System.out.println("IM stand-in listening on plain port " + server.getPort() + ", TLS port " + server.getTlsPort());
		Thread.currentThread().join();
	}

	/**
	 * The key pair is made once with the JDK's keytool.
	 */
	static synchronized SSLContext tlsContext() throws Exception {
		File file = new File(KEYSTORE);
		if (!file.exists()) {
			file.getAbsoluteFile().getParentFile().mkdirs();
			Process p = new ProcessBuilder(new String[] {new File(System.getProperty("java.home"), "bin/keytool").getPath(),
				"-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
				"-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", KEYSTORE,
				"-storepass", "changeit", "-keypass", "changeit"}).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes());
			if (p.waitFor() != 0) throw new IOException("keytool failed (" + p.exitValue() + "): " + out);
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		FileInputStream in = new FileInputStream(file);
		try {
			ks.load(in, "changeit".toCharArray());
		} finally {
			in.close();
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	void accept(final ServerSocket ss) {
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						new Peer(ss.accept());
					}
				} catch (IOException e) {
					// closed
				}
			}
		}, "standin-accept-" + ss.getLocalPort());
		t.setDaemon(true);
		t.start();
	}

	/**
	 * One accepted socket and its reader thread; its Clients by channel.
	 */
	class Peer implements Runnable {
		Socket _socket;
		ObjectOutputStream _out;
		Hashtable _clients = new Hashtable();

		Peer(Socket socket) {
			_socket = socket;
			_peers.addElement(this);
			Thread t = new Thread(this, "standin-peer");
			t.setDaemon(true);
			t.start();
		}

		public void run() {
			try {
				_out = new ObjectOutputStream(_socket.getOutputStream());
				_out.flush();
				ObjectInputStream in = new ObjectInputStream(_socket.getInputStream());
				while (true) {
					Object[] f = (Object[])in.readObject();
					synchronized (IMServer.this) {
						Object result;
						try {
							result = op(this, (Integer)f[0], (String)f[2], (Object[])f[3]);
						} catch (CollaborationException e) {
							result = e;
						} catch (Exception e) {
							result = new CollaborationException(e.toString());
						}
						send(new Object[] {f[0], f[1], result});
					}
				}
			} catch (Exception e) {
				// closed
			}
			synchronized (IMServer.this) {
				for (Enumeration e = ((Hashtable)_clients.clone()).elements(); e.hasMoreElements();) {
					logout((Client)e.nextElement());
				}
			}
			close();
			_peers.removeElement(this);
		}

		void send(Object[] frame) {
			synchronized (_out) {
				try {
					_out.writeObject(frame);
					_out.reset();
					_out.flush();
				} catch (IOException e) {
					close();
				}
			}
		}

		void close() {
			try {
				_socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * A logged-in user on one channel of a socket.
	 */
	class Client {
		Peer _peer;
		Integer _channel;
		iIMUser _user;
		String _type;
		Vector _joined = new Vector();

		void send(String kind, String uid, Object payload) {
			_peer.send(new Object[] {_channel, Integer.valueOf(0), kind, uid, payload});
		}
	}

	/**
	 * A room or topic.
	 */
	static class Place {
		Destination _dest;
		boolean _temp;
		DestinationAccessControlList _acl = new DestinationAccessControlList();
		Hashtable _props;
		Vector _members = new Vector();	// Clients: a room's members, a topic's subscribers
		Vector _msgs = new Vector();	// a topic's stored messages

		Place(Destination dest, boolean temp) {
			_dest = dest;
			_temp = temp;
			_props = new Hashtable(dest.getProperties());
		}
	}

	Object op(Peer peer, Integer channel, String op, Object[] a) throws Exception {
		if (op.equals("login")) return login(peer, channel, (String)a[0], (String)a[1], (String)a[2]);
		Client c = (Client)peer._clients.get(channel);
		if (c == null) throw new CollaborationException("not logged in");
		String me = c._user.getName();
		if (op.equals("logout")) {
			logout(c);
		} else if (op.equals("user")) {
			return user((String)a[0]);
		} else if (op.equals("group")) {
			String n = name((String)a[0]);
			return _accounts.getProperty("group." + n) == null ? null : new iIMGroup(n + "@" + _domain, n, n);
		} else if (op.equals("members")) {
			String list = _accounts.getProperty("group." + name((String)a[0]));
			if (list == null) throw new CollaborationException("no such group: " + a[0]);
			Vector v = new Vector();
			for (StringTokenizer st = new StringTokenizer(list, ", "); st.hasMoreTokens();) {
				iIMUser u = user(st.nextToken());
				if (u != null) v.addElement(u);
			}
			iIMUser[] users = new iIMUser[v.size()];
			v.copyInto(users);
			return users;
		} else if (op.equals("addRoom") || op.equals("addTopic")) {
			Destination d = (Destination)a[0];
			Hashtable places = places(d);
			if (places.get(d.getUID()) != null) throw new CollaborationException(d instanceof Room ? "room exists" : "topic exists");
			places.put(d.getUID(), new Place(d, a.length > 1 && Boolean.TRUE.equals(a[1])));
		} else if (op.equals("delRoom") || op.equals("delTopic")) {
			Destination d = (Destination)a[0];
			place(d);
			places(d).remove(d.getUID());
		} else if (op.equals("join")) {
			return join(c, (Destination)a[0], (String)a[1]);
		} else if (op.equals("leave")) {
			leave(c, (Destination)a[0]);
		} else if (op.equals("addMsg")) {
			addMsg(c, (Message)a[0]);
		} else if (op.equals("delMsg")) {
			Place p = place((Topic)a[0]);
			String msgid = ((Message)a[1]).getMsgid();
			if (removeMsg(p._msgs, msgid)) send(p._members, "deleted", p._dest.getUID(), msgid);
		} else if (op.equals("markRead")) {
			removeMsg(list(_queues, me), ((Message)a[0]).getMsgid());
		} else if (op.equals("getACL")) {
			return place((Destination)a[0])._acl;
		} else if (op.equals("setACL")) {
			place((Destination)a[1])._acl = (DestinationAccessControlList)a[0];
		} else if (op.equals("saveProps")) {
			Destination d = (Destination)a[0];
			place(d)._props = new Hashtable(d.getProperties());
		} else if (op.equals("getUserACL")) {
			BooleanAccessControlList acl = (BooleanAccessControlList)_userACLs.get(name(((iIMUser)a[1]).getUID()));
			return acl != null ? acl : new BooleanAccessControlList();
		} else if (op.equals("setUserACL")) {
			_userACLs.put(name(((iIMUser)a[1]).getUID()), (BooleanAccessControlList)a[2]);
		} else if (op.equals("subscribe")) {
			String[] uids = (String[])a[0];
			UserStatus[] status = new UserStatus[uids.length];
			for (int i = 0; i < uids.length; i++) {
				iIMUser u = user(uids[i]);
				if (u == null) continue;
				addOnce(list(_watchers, u.getName()), me);
				if (allowed(u.getName(), c._user)) status[i] = new UserStatus(u.getUID(), online(u.getName()) ? "online" : "offline");
			}
			return status;
		} else if (op.equals("unsubscribe")) {
			String[] uids = (String[])a[0];
			for (int i = 0; i < uids.length; i++) {
				list(_watchers, name(uids[i])).removeElement(me);
			}
		} else if (op.equals("load") || op.equals("store")) {
			Hashtable store = (Hashtable)_stores.get(me);
			if (store == null) _stores.put(me, store = new Hashtable());
			if (op.equals("load")) return store.get(a[0]);
			if (a[1] == null) store.remove(a[0]);
			else store.put(a[0], a[1]);
		} else {
			throw new CollaborationException("unknown op: " + op);
		}
		return null;
	}

	Object login(Peer peer, Integer channel, String name, String password, String type) throws CollaborationException {
		iIMUser u = user(name);
		if (u == null || !_accounts.getProperty("user." + u.getName() + ".password").equals(password)) {
			throw new CollaborationException("authentication failed");
		}
		Client old = (Client)peer._clients.get(channel);
		if (old != null) logout(old);
		Client c = new Client();
		c._peer = peer;
		c._channel = channel;
		c._user = u;
		c._type = type;
		System.out.println("login " + u.getUID() + " type " + type);
		boolean first = !online(u.getName());
		peer._clients.put(channel, c);
		_clients.addElement(c);
		if (first) presence(u, "online");
		return new Object[] {_domain, u, VERSION};
	}

	void logout(Client c) {
		for (Enumeration e = ((Vector)c._joined.clone()).elements(); e.hasMoreElements();) {
			leave(c, (Destination)e.nextElement());
		}
		c._peer._clients.remove(c._channel);
		_clients.removeElement(c);
		if (!online(c._user.getName())) presence(c._user, "offline");
	}

	Hashtable join(Client c, Destination d, String notes) throws CollaborationException {
		String uid = c._user.getUID();
		if (d instanceof iIMQueue) {
			if (!name(d.getUID()).equals(c._user.getName())) throw new CollaborationException("not your queue: " + d.getUID());
			addOnce(list(_started, c._user.getName()), c);
			addOnce(c._joined, d);
			send(list(_queues, c._user.getName()), c, uid);
			return new Hashtable();
		}
		Place p = place(d);
		if (level(p, c._user) < 2) throw new CollaborationException("no read access to " + d.getUID());
		addOnce(p._members, c);
		addOnce(c._joined, d);
		if (d instanceof Room) {
			send(p._members, "user", d.getUID(), new RoomUserEvent(uid, notes != null ? notes : "joined"));
		} else {
			send(p._msgs, c, d.getUID());
		}
		return new Hashtable(p._props);
	}

	void leave(Client c, Destination d) {
		c._joined.removeElement(d);
		if (d instanceof iIMQueue) {
			list(_started, name(d.getUID())).removeElement(c);
			return;
		}
		Place p = (Place)(d instanceof Room ? _rooms : _topics).get(d.getUID());
		if (p == null || !p._members.removeElement(c) || !(d instanceof Room)) return;
		send(p._members, "user", d.getUID(), new RoomUserEvent(c._user.getUID(), "left"));
		if (p._temp && p._members.isEmpty()) _rooms.remove(d.getUID());
	}

	void addMsg(Client c, Message m) throws CollaborationException {
		if (m.getFrom() == null) m.setFrom(new iIMQueue(c._user.getUID()));
		for (Enumeration e = m.getTo().elements(); e.hasMoreElements();) {
			Destination d = (Destination)e.nextElement();
			if (d instanceof iIMQueue) {
				if (user(d.getUID()) == null) throw new CollaborationException("no such user: " + d.getUID());
				continue;
			}
			Place p = place(d);
			if (d instanceof Room && !p._members.contains(c)) throw new CollaborationException("not a member of " + d.getUID());
			if (level(p, c._user) < 6) throw new CollaborationException("no write access to " + d.getUID());
		}
		for (Enumeration e = m.getTo().elements(); e.hasMoreElements();) {
			Destination d = (Destination)e.nextElement();
			if (d instanceof iIMQueue) {
				iIMUser u = user(d.getUID());
				list(_queues, u.getName()).addElement(m);
				send(list(_started, u.getName()), "added", u.getUID(), m);
			} else {
				Place p = place(d);
				if (d instanceof Topic) p._msgs.addElement(m);
				send(p._members, "added", p._dest.getUID(), m);
			}
		}
	}

	/**
	 * Tells the user's presence subscribers whom its ACL allows; not kept in their queues.
	 */
	void presence(iIMUser u, String status) {
		for (Enumeration e = list(_watchers, u.getName()).elements(); e.hasMoreElements();) {
			iIMUser w = user((String)e.nextElement());
			if (!allowed(u.getName(), w)) continue;
			QueueMsg m = new QueueMsg();
			m.setContentType("net/status");
			m.setBody(new UserStatus(u.getUID(), status));
			m.setFrom(new iIMQueue(u.getUID()));
			m.addTo(new iIMQueue(w.getUID()));
			send(list(_started, w.getName()), "added", w.getUID(), m);
		}
	}

	boolean allowed(String name, iIMUser who) {
		BooleanAccessControlList acl = (BooleanAccessControlList)_userACLs.get(name);
		if (acl == null) return true;
		boolean listed = false;
		for (Enumeration e = acl.entries(); e.hasMoreElements();) {
			if (((iIMPrincipal)e.nextElement()).equals(who)) listed = true;
		}
		return acl.getDefault() ^ listed;
	}

	boolean online(String name) {
		for (Enumeration e = _clients.elements(); e.hasMoreElements();) {
			if (((Client)e.nextElement())._user.getName().equals(name)) return true;
		}
		return false;
	}

	int level(Place p, iIMUser u) {
		int level = p._acl.getAccess(u);
		return level != 0 ? level : p._acl.getDefault();
	}

	iIMUser user(String uid) {
		String n = name(uid);
		if (_accounts.getProperty("user." + n + ".password") == null) return null;
		return new iIMUser(n + "@" + _domain, n, _accounts.getProperty("user." + n + ".name", n));
	}

	static String name(String uid) {
		int at = uid.indexOf('@');
		return at < 0 ? uid : uid.substring(0, at);
	}

	Hashtable places(Destination d) throws CollaborationException {
		if (d instanceof Room) return _rooms;
		if (d instanceof Topic) return _topics;
		throw new CollaborationException("not a room or topic: " + d);
	}

	Place place(Destination d) throws CollaborationException {
		Place p = (Place)places(d).get(d.getUID());
		if (p == null) throw new CollaborationException("no such " + (d instanceof Room ? "room: " : "topic: ") + d.getUID());
		return p;
	}

	static Vector list(Hashtable h, String key) {
		Vector v = (Vector)h.get(key);
		if (v == null) h.put(key, v = new Vector());
		return v;
	}

	static void addOnce(Vector v, Object o) {
		if (!v.contains(o)) v.addElement(o);
	}

	static boolean removeMsg(Vector msgs, String msgid) {
		for (int i = 0; i < msgs.size(); i++) {
			if (((Message)msgs.elementAt(i)).getMsgid().equals(msgid)) {
				msgs.removeElementAt(i);
				return true;
			}
		}
		return false;
	}

	static void send(Vector clients, String kind, String uid, Object payload) {
		for (Enumeration e = clients.elements(); e.hasMoreElements();) {
			((Client)e.nextElement()).send(kind, uid, payload);
		}
	}

	/**
	 * Sends each message as an "added" event to one Client.
	 */
	static void send(Vector msgs, Client c, String uid) {
		for (Enumeration e = msgs.elements(); e.hasMoreElements();) {
			c.send("added", uid, e.nextElement());
		}
	}
}
