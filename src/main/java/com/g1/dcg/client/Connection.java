/*
 * Holds the property-name strings used as keys in the map a client fills through
 * Server.setConnectionProperty; Server implements this interface so it can use them unqualified.
 * Server.connect reads the connection type key to choose a gateway class, may rewrite the port
 * key, and then hands the whole map to that gateway's connect, so the keys read there must match
 * these strings exactly.
 */
package com.g1.dcg.client;

/**
 * Names of the configuration properties used to set up a connection to a server.
 */
public interface Connection {
	/**
	 * Server.connect trims this value, uses "HTTP" when it is missing or blank, and throws a
	 * ConfigurationException for anything but HTTP, HTTPS, RMI or SOCKET; the lookup is
	 * case-sensitive, so "http" is rejected.
	 */
	public static final String CONNECTION_TYPE = "connection.type";
	
	// Server
	public static final String HOST = "url.host";
	/**
	 * When the connection type is RMI, Server.connect replaces any value set under this key with
	 * "10119" before connecting.
	 */
	public static final String PORT = "url.port";
	
	public static final String ACCOUNT_ID = "account.ID";
	public static final String ACCOUNT_PASSWORD = "account.password";
	
	// Connection
	public static final String CONNECTION_TIMEOUT = "timeout";
	
	// Proxy
	public static final String PROXY_HOST = "proxyHost";
	public static final String PROXY_PORT = "proxyPort";
	public static final String PROXY_USER = "proxyUser";
	public static final String PROXY_PASSWORD = "proxyPassword";
	
	// Socket Pool Config
	public static final String SOCKET_POOL = "socket.connection.pool";
	public static final String SOCKET_POOL_MAX_ACTIVE = "socket.connection.pool.maxActive";
	public static final String SOCKET_POOL_MAX_IDLE = "socket.connection.pool.maxIdle";
	public static final String SOCKET_POOL_MAX_TOTAL = "socket.connection.pool.maxTotal";
	public static final String SOCKET_POOL_MAX_WAIT = "socket.connection.pool.maxWait";
	public static final String SOCKET_POOL_MIN_EVICTABLE_IDLE_TIME_MILLIS = "socket.connection.pool.minEvictableIdleTimeMillis";
	public static final String SOCKET_POOL_MIN_IDLE = "socket.connection.pool.minIdle";
	public static final String SOCKET_POOL_NUM_TESTS_PER_EVICTION_RUN = "socket.connection.pool.numTestsPerEvictionRun";
	public static final String SOCKET_POOL_TEST_ON_BORROW = "socket.connection.pool.testOnBorrow";
	public static final String SOCKET_POOL_TEST_ON_RETURN = "socket.connection.pool.testOnReturn";
	public static final String SOCKET_POOL_TEST_WHILE_IDLE = "socket.connection.pool.testWhileIdle";
	public static final String SOCKET_POOL_TIME_BETWEEN_EVICTION_RUNS_MILLIS = "socket.connection.pool.timeBetweenEvictionRunsMillis";

	public static final String SOCKET_POOL_WHEN_EXHAUSTED_ACTION = "socket.connection.pool.whenExhaustedAction";
	/**
	 * These three constants are values, not keys, and lack the "socket.connection.pool." prefix
	 * that the keys above share.
	 */
	public static final String SOCKET_POOL_WHEN_EXHAUSTED_BLOCK = "WHEN_EXHAUSTED_BLOCK";
	public static final String SOCKET_POOL_WHEN_EXHAUSTED_FAIL = "WHEN_EXHAUSTED_FAIL";
	public static final String SOCKET_POOL_WHEN_EXHAUSTED_GROW = "WHEN_EXHAUSTED_GROW";
	
	// Other
	public static final String INPUT_CLEANUP = "input.cleanup";
	public static final String MESSAGE_SERIALIZATION = "message.serialization";
	public static final String MESSAGE_ENCODING = "message.encoding";
	public static final String PATH = "url.path";
	
}
