/*
 * Keeps one process-wide keyed pool of socket connections, with a separate sub-pool for each
 * server address, built on the commons-pool GenericKeyedObjectPool and filled by
 * SocketConnectionObjectFactory. The private constructor applies fixed defaults, and
 * initialize(Map) then overrides only the settings whose property keys are present. Because there
 * is a single shared instance and each pooled gateway connect calls initialize, every call
 * reconfigures the pool for all of its users. A bad number or an unknown exhausted-action name
 * raises ConfigurationException.
 */
package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConfigurationException;
import com.g1.dcg.client.Connection;

import java.util.Map;

import org.apache.commons.pool.impl.GenericKeyedObjectPool;

public class SocketConnectionPool extends GenericKeyedObjectPool implements Connection {

    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static SocketConnectionPool instance = new SocketConnectionPool();

    /**
     * Obtain the singleton instance of the socket connection pool.
     * @return The socket connection pool.
     */
    public static SocketConnectionPool getPool() {
        return instance;
    }

    // pool configuration parameter names
    private static final String MAX_ACTIVE = "socket.connection.pool.maxActive";
    private static final String MAX_IDLE = "socket.connection.pool.maxIdle";
    private static final String MAX_TOTAL = "socket.connection.pool.maxTotal";
    private static final String MAX_WAIT = "socket.connection.pool.maxWait";
    private static final String MIN_EVICTABLE_IDLE_TIME_MS = "socket.connection.pool.minEvictableIdleTimeMillis";
    private static final String MIN_IDLE = "socket.connection.pool.minIdle";
    private static final String NUM_TESTS_PER_EVICTION_RUN = "socket.connection.pool.numTestsPerEvictionRun";
    private static final String TEST_ON_BORROW = "socket.connection.pool.testOnBorrow";
    private static final String TEST_ON_RETURN =  "socket.connection.pool.testOnReturn";
    private static final String TEST_WHILE_IDLE = "socket.connection.pool.testWhileIdle";
    private static final String TIME_BETWEEN_EVICTION_RUNS_MS = "socket.connection.pool.timeBetweenEvictionRunsMillis";
    /**
     * The value must be exactly one of the three action names, checked case-sensitively after
     * trimming.
     */
    private static final String WHEN_EXHAUSTED_ACTION = "socket.connection.pool.whenExhaustedAction";

    // pool configuration default values
    private static final int DEFAULT_MAX_ACTIVE = -1;
    /**
     * Negative limits mean no limit in GenericKeyedObjectPool, so by default active, idle and
     * total connections are all uncapped.
     */
    private static final int DEFAULT_MAX_IDLE = -1;
    private static final int DEFAULT_MAX_TOTAL = -1;
    private static final int DEFAULT_MAX_WAIT = -1; // wait forever
    private static final int DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS = 1800000; // 30 mins
    private static final int DEFAULT_MIN_IDLE = 0;
    private static final int DEFAULT_NUM_TESTS_PER_EVICTION_RUN = -1; // all
    /**
     * Each borrowed connection is probed with isConnected; the pool discards one that fails the
     * probe instead of handing it out.
     */
    private static final boolean DEFAULT_TEST_ON_BORROW = true;
    private static final boolean DEFAULT_TEST_ON_RETURN = false;
    private static final boolean DEFAULT_TEST_WHILE_IDLE = false;
    /**
     * Every 300000 ms (5 minutes) the evictor removes connections that have been idle for at least
     * 30 minutes; with testWhileIdle off, eviction is by age alone.
     */
    private static final int DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS = 300000; // 5 mins
    /**
     * Block combined with a max wait of -1 waits without limit once a cap is reached, although
     * with the default uncapped limits no cap is ever reached.
     */
    private static final byte DEFAULT_WHEN_EXHAUSTED_ACTION = WHEN_EXHAUSTED_BLOCK;


    /**
     * Default constructor for pool uses the default values
     */
    private SocketConnectionPool() {
        super(new SocketConnectionObjectFactory());
        setMaxActive(DEFAULT_MAX_ACTIVE);
        setMaxIdle(DEFAULT_MAX_IDLE);
        setMaxTotal(DEFAULT_MAX_TOTAL);
        setMaxWait(DEFAULT_MAX_WAIT);
        setMinEvictableIdleTimeMillis(DEFAULT_MIN_EVICTABLE_IDLE_TIME_MILLIS);
        setMinIdle(DEFAULT_MIN_IDLE);
        setNumTestsPerEvictionRun(DEFAULT_NUM_TESTS_PER_EVICTION_RUN);
        setTestOnBorrow(DEFAULT_TEST_ON_BORROW);
        setTestOnReturn(DEFAULT_TEST_ON_RETURN);
        setTestWhileIdle(DEFAULT_TEST_WHILE_IDLE);
        setTimeBetweenEvictionRunsMillis(DEFAULT_TIME_BETWEEN_EVICTION_RUNS_MILLIS);
        setWhenExhaustedAction(DEFAULT_WHEN_EXHAUSTED_ACTION);
    }

    /**
     * Trim a given String value.
     */
    private String trim(Object value) {
        // A non-String property value throws ClassCastException here instead of
        // ConfigurationException; for example "  20 " becomes "20".
        return value == null ? null : ((String)value).trim();
    }

    /**
     * Initialize a connection pool instance with the config properties
     * Throws a configuration exception if there is an invalid setting
     * @param properties the configuration properties
     */
    public void initialize(Map properties) throws ConfigurationException {

        // A key that is missing keeps the pool's current value, which may come from an earlier
        // initialize call and not from the defaults.
        String value = null;

        // Settings are applied one by one, so when a later key is invalid the earlier settings are
        // already in effect when the exception is thrown.
        value = trim(properties.get(MAX_ACTIVE));
        if (value != null) {
            try {
                // For example " 20 " sets maxActive to 20, while "20x" or an empty string fails to
                // parse and is reported with the key and the value.
                this.setMaxActive(Integer.parseInt(value));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Invalid value for '" + MAX_ACTIVE + "' of: " + value, e);
            }
        }

        value = trim(properties.get(MAX_IDLE));
        if (value != null) {
            try {
                this.setMaxIdle(Integer.parseInt(value));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Invalid value for '" + MAX_IDLE + "' of: " + value, e);
            }
        }

        value = trim(properties.get(MAX_TOTAL));
        if (value != null) {
            try {
                this.setMaxTotal(Integer.parseInt(value));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Invalid value for '" + MAX_TOTAL + "' of: " + value, e);
            }
        }

        value = trim(properties.get(MAX_WAIT));
        if (value != null) {
            try {
                this.setMaxWait(Integer.parseInt(value));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Invalid value for '" + MAX_WAIT + "' of: " + value, e);
            }
        }

        value = trim(properties.get(MIN_EVICTABLE_IDLE_TIME_MS));
        if (value != null) {
            try {
                // Parsed as long because the setter takes milliseconds as a long.
                this.setMinEvictableIdleTimeMillis(Long.parseLong(value));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Invalid value for '" + MIN_EVICTABLE_IDLE_TIME_MS + "' of: " + value, e);
            }
        }

        value = trim(properties.get(MIN_IDLE));
        if (value != null) {
            try {
                this.setMinIdle(Integer.parseInt(value));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Invalid value for '" + MIN_IDLE + "' of: " + value, e);
            }
        }

        value = trim(properties.get(NUM_TESTS_PER_EVICTION_RUN));
        if (value != null) {
            try {
                this.setNumTestsPerEvictionRun(Integer.parseInt(value));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Invalid value for '" + NUM_TESTS_PER_EVICTION_RUN + "' of: " + value, e);
            }
        }

        value = trim(properties.get(TEST_ON_BORROW));
        if (value != null) {
            try {
                // Boolean.valueOf does not reject input: anything other than "true", ignoring case
                // (for example "yes"), turns the test off.
                this.setTestOnBorrow(Boolean.valueOf(value));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Invalid value for '" + TEST_ON_BORROW + "' of: " + value, e);
            }
        }

        value = trim(properties.get(TEST_ON_RETURN));
        if (value != null) {
            try {
                this.setTestOnReturn(Boolean.valueOf(value));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Invalid value for '" + TEST_ON_RETURN + "' of: " + value, e);
            }
        }

        value = trim(properties.get(TEST_WHILE_IDLE));
        if (value != null) {
            try {
                this.setTestWhileIdle(Boolean.valueOf(value));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Invalid value for '" + TEST_WHILE_IDLE + "' of: " + value, e);
            }
        }

        value = trim(properties.get(TIME_BETWEEN_EVICTION_RUNS_MS));
        if (value != null) {
            try {
                this.setTimeBetweenEvictionRunsMillis(Long.parseLong(value));
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Invalid value for '" + TIME_BETWEEN_EVICTION_RUNS_MS + "' of: " + value, e);
            }
        }

        value = trim(properties.get(WHEN_EXHAUSTED_ACTION));
        if (value != null) {
            // Matching is exact, so "when_exhausted_block" falls through to the error.
            if ("WHEN_EXHAUSTED_BLOCK".equals(value)) {
                setWhenExhaustedAction(WHEN_EXHAUSTED_BLOCK);
            }
            else if ("WHEN_EXHAUSTED_FAIL".equals(value)) {
                setWhenExhaustedAction(WHEN_EXHAUSTED_FAIL);
            }
            else if ("WHEN_EXHAUSTED_GROW".equals(value)) {
                setWhenExhaustedAction(WHEN_EXHAUSTED_GROW);
            }
            else {
                throw new ConfigurationException("Invalid value for '" + WHEN_EXHAUSTED_ACTION + "' of: " + value);
            }
        }
    }
}
