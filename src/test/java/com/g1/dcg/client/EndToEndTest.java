/*
 * Runs Server and the gateway connection classes against a GatewayStandIn on loopback for each
 * connection type: HTTP, HTTPS, SOCKET with and without pooling, and RMI. Each test starts its own
 * GatewayStandIn and keeps it in the field, so the @After method stops it whether the test passes
 * or fails. The helpers build a connected Server and a two-row request whose first row has an
 * "addr" child table. They also check the "upper" reply, in which top-level values are upper-cased
 * and child rows come back as sent.
 */
package com.g1.dcg.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.gateway.transport.http.HttpGatewayConnection;
import com.g1.dcg.gateway.transport.sockets.SocketGatewayConnection;
import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;
import com.g1.dcg.standin.GatewayStandIn;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Properties;

import org.junit.After;
import org.junit.Test;

/**
 * Each connection type through Server, as a caller uses it, against the gateway stand-in.
 */
public class EndToEndTest {

	private GatewayStandIn standIn;

	@After
	public void stop() {
		if (standIn != null) standIn.stop();
	}

	/**
	 * Sets the type, localhost, the port and the "demo" account, then applies the extra name/value
	 * pairs in order. Because the pairs come last, errorsReachTheCaller can use them to replace
	 * HOST. The extra array must have even length. The returned Server is connected, and the
	 * caller disconnects it.
	 */
	static Server connect(String type, int port, String password, String[] extra) throws Exception {
		Server server = new Server();
		server.setConnectionProperty(Connection.CONNECTION_TYPE, type);
		server.setConnectionProperty(Connection.HOST, "localhost");
		server.setConnectionProperty(Connection.PORT, Integer.toString(port));
		server.setConnectionProperty(Connection.ACCOUNT_ID, "demo");
		server.setConnectionProperty(Connection.ACCOUNT_PASSWORD, password);
		for (int i = 0; i < extra.length; i += 2) {
			server.setConnectionProperty(extra[i], extra[i + 1]);
		}
		server.connect();
		return server;
	}

	static Server connect(String type, int port) throws Exception {
		return connect(type, port, "secret", new String[0]);
	}

	/**
	 * Properties for calling a GatewayConnection's connect directly, without Server; tests add
	 * CONNECTION_TYPE or proxy keys themselves.
	 */
	static HashMap properties(int port, String password) {
		HashMap properties = new HashMap();
		properties.put(Connection.PORT, Integer.toString(port));
		properties.put(Connection.ACCOUNT_ID, "demo");
		properties.put(Connection.ACCOUNT_PASSWORD, password);
		return properties;
	}

	/** Two rows, the first with a child table "addr". */
	static Message request() {
		Message msg = new Message();
		DataTable table = msg.getDataTable();
		table.addColumn("Name");
		DataTable child = new DataTable();
		child.addColumn("Street");
		DataRow c = child.newRow();
		c.set(0, "main st");
		child.addRow(c);
		String[] names = {"alice", "bob"};
		for (int i = 0; i < names.length; i++) {
			DataRow row = table.newRow();
			row.set(0, names[i]);
			// Stores the child table's own row list, so the request shares those row objects.
			if (i == 0) row.setChildren("addr", child.getRows());
			table.addRow(row);
		}
		return msg;
	}

	static Message processUpper(Server server) throws Exception {
		Message reply = server.getService("upper").process(request());
		DataTable table = reply.getDataTable();
		assertEquals(2, table.getRowCount());
		DataRow first = (DataRow)table.getRows().get(0);
		assertEquals("ALICE", first.get(0));
		assertEquals("BOB", ((DataRow)table.getRows().get(1)).get(0));
		// DataTable(List) takes its column names from the first child row. A missing "addr" gives
		// null here, and the constructor then throws.
		DataTable child = new DataTable(first.getChildren("addr"));
		assertEquals(Arrays.asList(new String[] {"Street"}), Arrays.asList(child.getColumnNames()));
		// Still lowercase, because the "upper" service changes only the top-level table's values.
		assertEquals("main st", ((DataRow)child.getRows().get(0)).get(0));
		return reply;
	}

	@Test
	public void httpRoundTripKeepsChildrenAndContext() throws Exception {
		standIn = new GatewayStandIn(0, 0, "demo", "secret", -1, null, null);
		Server server = connect("HTTP", standIn.httpPort(0));
		Message reply = processUpper(server);
		server.disconnect();
		Properties system = new Properties();
		// The expected versions are read from the system.properties resource in RemoteService's
		// package on the classpath.
		system.load(RemoteService.class.getResourceAsStream("system.properties"));
		assertEquals("upper", reply.getContext().get("service.name"));
		assertEquals(system.getProperty("g1.server.version"), reply.getContext().get("server.version"));
		assertEquals(system.getProperty("g1.server.display.version"), reply.getContext().get("display.version"));
	}

	@Test
	public void httpReconnectWithoutProxyGoesDirect() throws Exception {
		standIn = new GatewayStandIn(0, 0, "demo", "secret", -1, null, null);
		HttpGatewayConnection gateway = new HttpGatewayConnection();
		HashMap properties = properties(standIn.httpPort(0), "secret");
		properties.put(Connection.CONNECTION_TYPE, "HTTP");
		properties.put(Connection.PROXY_HOST, "localhost");
		properties.put(Connection.PROXY_PORT, "1");
		// Connects with proxy settings and closes without sending anything. The reply below must
		// then arrive over the second connect on the same object, after the proxy keys are
		// removed.
		gateway.connect(properties);
		gateway.disconnect();
		properties.remove(Connection.PROXY_HOST);
		properties.remove(Connection.PROXY_PORT);
		gateway.connect(properties);
		Message reply = new RemoteService(gateway, "upper").process(request());
		assertEquals("ALICE", ((DataRow)reply.getDataTable().getRows().get(0)).get(0));
		gateway.disconnect();
	}

	@Test
	public void httpsRoundTrip() throws Exception {
		// The temp file is deleted so that keytool creates the keystore itself instead of finding
		// an existing empty file.
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		store.deleteOnExit();
		// Makes a self-signed RSA key with CN and SAN set to localhost, so hostname checks against
		// "localhost" pass.
		Process keytool = new ProcessBuilder(new String[] {
				System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "gateway",
				"-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
				"-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit"})
				.inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// JVM-wide setting that makes the client trust the certificate just made. The default SSL
		// context reads these properties only when it is first created, so they take effect only
		// if no HTTPS use came earlier in this JVM.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
		standIn = new GatewayStandIn(0, 0, "demo", "secret", 0, store.getPath(), "changeit");
		// Index 1 is the HTTPS listener, because it was started second.
		Server server = connect("HTTPS", standIn.httpPort(1));
		processUpper(server);
		server.disconnect();
	}

	@Test
	public void socketTwiceOverOneConnection() throws Exception {
		standIn = new GatewayStandIn(0, 0, "demo", "secret", -1, null, null);
		Server server = connect("SOCKET", standIn.socketPort());
		processUpper(server);
		processUpper(server);
		server.disconnect();
		// GatewayStandIn counts each handshake header it reads, so one handshake means both calls
		// shared one connection.
		assertEquals(1, standIn.handshakes());
		try {
			connect("SOCKET", standIn.socketPort(), "wrong", new String[0]);
			fail("connected with a wrong password");
		} catch (MessageProcessingException e) {
			// The message is the text the server answers the handshake with.
			assertEquals("Invalid account or password for user 'demo'", e.getMessage());
		}
		SocketGatewayConnection gateway = new SocketGatewayConnection();
		try {
			gateway.connect(properties(standIn.socketPort(), "wrong"));
			fail("connected with a wrong password");
		} catch (MessageProcessingException e) {
			// the failed handshake leaves the connection closed, ready for another connect
		}
		gateway.connect(properties(standIn.socketPort(), "secret"));
		gateway.disconnect();
	}

	@Test
	public void rmiAlwaysUsesPort10119() throws Exception {
		// The socket listener is bound to 10119 while the client is given 1099, so the call
		// succeeds only if the RMI type goes to 10119 whatever PORT says. Port 10119 must be free
		// on loopback.
		standIn = new GatewayStandIn(0, 10119, "demo", "secret", -1, null, null);
		Server server = connect("RMI", 1099);
		processUpper(server);
		server.disconnect();
	}

	@Test
	public void pooledSocketIsReusedWithoutHandshake() throws Exception {
		standIn = new GatewayStandIn(0, 0, "demo", "secret", -1, null, null);
		String[] pooled = {Connection.SOCKET_POOL, "true"};
		// Two separate Servers with SOCKET_POOL set. One handshake in total shows that the second
		// Server borrowed the already authenticated socket.
		for (int i = 0; i < 2; i++) {
			Server server = connect("SOCKET", standIn.socketPort(), "secret", pooled);
			processUpper(server);
			server.disconnect();
		}
		assertEquals(1, standIn.handshakes());
		// The stand-in closes the idle pooled socket; the next borrow must not be handed the dead one.
		int port = standIn.socketPort();
		// Stopping closes the listener and every accepted socket, including the idle pooled one.
		standIn.stop();
		// Bound again on the same port and stored in the field, so @After stops this one; the old
		// one is already stopped.
		standIn = new GatewayStandIn(0, port, "demo", "secret", -1, null, null);
		Server server = connect("SOCKET", port, "secret", pooled);
		processUpper(server);
		server.disconnect();
	}

	@Test
	public void errorsReachTheCaller() throws Exception {
		standIn = new GatewayStandIn(0, 0, "demo", "secret", -1, null, null);
		Server server = connect("SOCKET", standIn.socketPort());
		try {
			// The reply's error text becomes the exception message.
			server.getService("nosuch").process(request());
			fail("unknown service answered");
		} catch (MessageProcessingException e) {
			assertEquals("Unknown service: nosuch", e.getMessage());
		}
		server.disconnect();
		// Over HTTP the wrong password gets through connect and only fails at process, with a
		// message ending in the 401 status.
		Server http = connect("HTTP", standIn.httpPort(0), "wrong", new String[0]);
		try {
			http.getService("upper").process(request());
			fail("wrong credentials answered");
		} catch (MessageProcessingException e) {
			assertTrue(e.getMessage(), e.getMessage().endsWith("401"));
		}
		// The .invalid top-level domain is reserved and never resolves.
		String[] badHost = {Connection.HOST, "no-such-host.invalid"};
		try {
			// SOCKET fails at connect. HTTP, below, fails only when posting, with a message
			// starting "Unknown Host".
			connect("SOCKET", 1, "secret", badHost);
			fail("connected to an unresolvable host");
		} catch (ConnectionException e) {
			// expected
		}
		try {
			connect("HTTP", 1, "secret", badHost).getService("upper").process(request());
			fail("posted to an unresolvable host");
		} catch (ConnectionException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith("Unknown Host"));
		}
	}
}
