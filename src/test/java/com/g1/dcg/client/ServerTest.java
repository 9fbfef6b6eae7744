/*
 * Checks Server's setting checks without a gateway: each bad setting must make connect throw
 * ConfigurationException, and getService on a Server that never connected must throw
 * ServerException.
 */
package com.g1.dcg.client;

import static org.junit.Assert.fail;

import org.junit.Test;

public class ServerTest {

	/** Connects with name=value pairs and expects a ConfigurationException before any network use. */
	static void assertConfigurationError(String[] properties) throws Exception {
		Server server = new Server();
		for (int i = 0; i < properties.length; i += 2) {
			server.setConnectionProperty(properties[i], properties[i + 1]);
		}
		try {
			server.connect();
			// fail throws an AssertionError, which the catch below doesn't take; any other
			// exception from connect also escapes and fails the test.
			fail("connected with " + java.util.Arrays.asList(properties));
		} catch (ConfigurationException e) {
			// expected
		}
	}

	@Test
	public void badSettingsGiveConfigurationException() throws Exception {
		// One bad value per call: an unknown type, a non-numeric port, an out-of-range port and a
		// zero timeout. With pooling on, a non-numeric pool limit and the exhausted action "WAIT"
		// are also rejected.
		assertConfigurationError(new String[] {Connection.CONNECTION_TYPE, "FTP"});
		assertConfigurationError(new String[] {Connection.PORT, "abc"});
		assertConfigurationError(new String[] {Connection.PORT, "70000"});
		assertConfigurationError(new String[] {Connection.CONNECTION_TIMEOUT, "0"});
		assertConfigurationError(new String[] {Connection.CONNECTION_TYPE, "SOCKET",
				Connection.SOCKET_POOL, "true", Connection.SOCKET_POOL_MAX_ACTIVE, "many"});
		assertConfigurationError(new String[] {Connection.CONNECTION_TYPE, "SOCKET",
				Connection.SOCKET_POOL, "true", Connection.SOCKET_POOL_WHEN_EXHAUSTED_ACTION, "WAIT"});
	}

	@Test(expected = ServerException.class)
	public void getServiceBeforeConnectFails() throws Exception {
		new Server().getService("upper");
	}
}
