/*
 * A plain stand-in for the gateway server, which can't be had here. It is not part of the
 * library: it lets the library, its example and its tests run against something real.
 *
 * It speaks the two wire formats the library uses: XML (XMLSerializer 2.0) posted to
 * /runtime/gateway over HTTP or HTTPS with Basic credentials, and the socket handshake followed
 * by UTF8Serializer 2.0 messages. Service "upper" upper-cases the top-level values of the request's
 * table; any other service name gets an error reply.
 */
package com.g1.dcg.standin;

import com.g1.dcg.gateway.protocol.serializer.Serializer;
import com.g1.dcg.gateway.protocol.serializer.UTF8Serializer;
import com.g1.dcg.gateway.protocol.serializer.XMLSerializer;
import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in gateway server listening on loopback until stopped.
 */
public class GatewayStandIn {

	private final String account;
	private final String password;
	private final List servers = new ArrayList();
	private final List sockets = new ArrayList();
	private ServerSocket serverSocket;
	private int handshakes;

	/**
	 * Starts the listeners; a port of 0 takes a free one, and a negative HTTPS port starts no HTTPS.
	 */
	public GatewayStandIn(int httpPort, int socketPort, String account, String password,
			int httpsPort, String keystore, String storePassword) throws Exception {
		this.account = account;
		this.password = password;
		InetAddress loopback = InetAddress.getLoopbackAddress();
		startHttp(HttpServer.create(new InetSocketAddress(loopback, httpPort), 0));
		if (httpsPort >= 0) {
			char[] pass = storePassword.toCharArray();
			KeyStore store = KeyStore.getInstance("PKCS12");
			InputStream in = new FileInputStream(keystore);
			try {
				store.load(in, pass);
			} finally {
				in.close();
			}
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store, pass);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ssl));
			startHttp(https);
		}
		serverSocket = new ServerSocket(socketPort, 50, loopback);
		sockets.add(serverSocket);
		Thread acceptor = new Thread(new Runnable() {
			public void run() {
				acceptLoop();
			}
		}, "stand-in accept");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	private void startHttp(HttpServer server) {
		server.createContext("/runtime/gateway", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				handleHttp(exchange);
			}
		});
		server.start();
		servers.add(server);
	}

	/**
	 * Returns the bound port of the HTTP listener, or of the HTTPS one for index 1.
	 */
	public int httpPort(int index) {
		return ((HttpServer)servers.get(index)).getAddress().getPort();
	}

	/**
	 * Returns the bound port of the socket listener.
	 */
	public int socketPort() {
		return serverSocket.getLocalPort();
	}

	/**
	 * Returns how many socket handshakes have been answered.
	 */
	public synchronized int handshakes() {
		return handshakes;
	}

	/**
	 * Stops all listeners and closes the socket listener and its open connections.
	 */
	public synchronized void stop() {
		for (Iterator i = servers.iterator(); i.hasNext();) {
			((HttpServer)i.next()).stop(0);
		}
		for (Iterator i = sockets.iterator(); i.hasNext();) {
			try {
				((java.io.Closeable)i.next()).close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void handleHttp(HttpExchange exchange) throws IOException {
		try {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String expected = "Basic " + Base64.getEncoder().encodeToString(
					(account + ":" + password).getBytes("UTF-8"));
			if (!expected.equals(auth)) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"gateway\"");
				exchange.sendResponseHeaders(401, -1);
				return;
			}
			Serializer serializer = new XMLSerializer("2.0");
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			serializer.writeMessage(reply(serializer.readMessage(exchange.getRequestBody())), body);
			exchange.sendResponseHeaders(200, body.size());
			exchange.getResponseBody().write(body.toByteArray());
		} catch (Exception e) {
			exchange.sendResponseHeaders(500, -1);
		} finally {
			exchange.close();
		}
	}

	private void acceptLoop() {
		while (true) {
			final Socket socket;
			try {
				socket = serverSocket.accept();
			} catch (IOException e) {
				return; // stopped
			}
			synchronized (this) {
				sockets.add(socket);
			}
			Thread worker = new Thread(new Runnable() {
				public void run() {
					try {
						serve(socket);
					} catch (Exception e) {
						// the client went away
					} finally {
						try {
							socket.close();
						} catch (IOException e) {
							// already closed
						}
					}
				}
			}, "stand-in socket");
			worker.setDaemon(true);
			worker.start();
		}
	}

	private void serve(Socket socket) throws Exception {
		DataInputStream in = new DataInputStream(socket.getInputStream());
		DataOutputStream out = new DataOutputStream(socket.getOutputStream());
		String[] header = new String[4];
		for (int i = 0; i < header.length; i++) {
			in.readUTF(); // ENCODER:, VERSION:, USER:, PASSWORD:
			header[i] = in.readUTF();
		}
		synchronized (this) {
			handshakes++;
		}
		if (!account.equals(header[2]) || !password.equals(header[3])) {
			out.writeUTF("Invalid account or password for user '" + header[2] + "'");
			out.flush();
			return;
		}
		out.writeUTF("OK");
		out.flush();
		Serializer serializer = new UTF8Serializer("2.0");
		while (true) {
			Message request;
			try {
				request = serializer.readMessage(in);
			} catch (EOFException e) {
				out.writeInt(0);
				out.flush();
				return;
			}
			serializer.writeMessage(reply(request), out);
		}
	}

	/**
	 * Computes the reply of the requested service.
	 */
	static Message reply(Message request) {
		Message reply = new Message();
		String service = (String)request.getContext().get("service.name");
		if (!"upper".equals(service)) {
			reply.setError("Unknown service: " + service);
			return reply;
		}
		reply.getOptions().putAll(request.getOptions());
		DataTable table = request.getDataTable();
		for (Iterator rows = table.iterator(); rows.hasNext();) {
			DataRow row = (DataRow)rows.next();
			String[] values = row.getValues();
			for (int i = 0; i < values.length; i++) {
				row.set(i, values[i].toUpperCase());
			}
		}
		reply.setDataTable(table);
		return reply;
	}

	/**
	 * Arguments: HTTP port, socket port, account ID, password, and optionally HTTPS port,
	 * PKCS12 keystore and its password.
	 */
	public static void main(String[] args) throws Exception {
		if (args.length != 4 && args.length != 7) {
			System.err.println("usage: HTTP_PORT SOCKET_PORT ACCOUNT PASSWORD [HTTPS_PORT KEYSTORE STOREPASS]");
			System.exit(2);
		}
		boolean https = args.length == 7;
		GatewayStandIn standIn = new GatewayStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]),
				args[2], args[3], https ? Integer.parseInt(args[4]) : -1, https ? args[5] : null,
				https ? args[6] : null);
		System.out.println("Gateway stand-in on loopback: HTTP " + standIn.httpPort(0)
				+ (https ? ", HTTPS " + standIn.httpPort(1) : "") + ", socket " + standIn.socketPort()
				+ "; stop with Ctrl-C");
		Thread.currentThread().join();
	}
}
