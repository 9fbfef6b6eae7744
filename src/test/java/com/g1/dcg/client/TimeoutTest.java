/*
 * Points a Server at a loopback listener that accepts and then stays silent, with a 500 ms timeout
 * set. For both HTTP and SOCKET it expects a TimeoutException within JUnit's 4000 ms limit.
 */
package com.g1.dcg.client;

import com.g1.dcg.message.Message;

import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The timeout setting bounds a call that the server never answers, on both transports.
 */
public class TimeoutTest {

	/**
	 * Processes a message against a loopback listener that accepts, answers the socket handshake
	 * with "OK" if asked, and then never answers.
	 */
	static void processAgainstSilentServer(String type, final boolean answerHandshake) throws Exception {
		final ServerSocket listener = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread acceptor = new Thread() {
			public void run() {
				try {
					Socket socket = listener.accept();
					// Only SOCKET gets "OK", written without reading the client's header. Its
					// connect completes, so the wait moves to process.
					if (answerHandshake) new DataOutputStream(socket.getOutputStream()).writeUTF("OK");
					// Holds the socket open longer than the 4000 ms limit, so only the client's
					// timeout can end the call in time.
					Thread.sleep(5000);
					socket.close();
				} catch (Exception e) {
					// listener closed
				}
			}
		};
		acceptor.setDaemon(true);
		acceptor.start();
		Server server = new Server();
		server.setConnectionProperty(Connection.CONNECTION_TYPE, type);
		server.setConnectionProperty(Connection.PORT, Integer.toString(listener.getLocalPort()));
		server.setConnectionProperty(Connection.ACCOUNT_ID, "demo");
		server.setConnectionProperty(Connection.CONNECTION_TIMEOUT, "500");
		try {
			server.connect();
			server.getService("upper").process(new Message());
		} finally {
			// Closing the listener makes an accept that is still waiting throw, which ends the
			// thread.
			listener.close();
		}
	}

	@Test(timeout = 4000, expected = TimeoutException.class)
	public void httpCallIsBoundedByTimeout() throws Exception {
		processAgainstSilentServer("HTTP", false);
	}

	@Test(timeout = 4000, expected = TimeoutException.class)
	public void socketCallIsBoundedByTimeout() throws Exception {
		processAgainstSilentServer("SOCKET", true);
	}
}
