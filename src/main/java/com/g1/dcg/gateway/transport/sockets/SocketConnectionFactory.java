/*
 * Resolves the host and port, failing early with ConnectionException when the name cannot be
 * resolved, and returns a direct DefaultSocketConnection when no pool is given or a
 * PooledSocketConnection that borrows from the pool otherwise.
 */
package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConnectionException;

import java.net.InetSocketAddress;

public class SocketConnectionFactory {

    public static SocketConnection newSocketConnection(String host, int port, SocketConnectionPool pool) throws ConnectionException {
        InetSocketAddress socketAddress = new InetSocketAddress(host, port);

        if (socketAddress.isUnresolved()) {
            throw new ConnectionException("Unable to resolve InetAddress for: " + socketAddress);
        }

        if (pool == null) {
            return new DefaultSocketConnection(socketAddress);
        }
        else {
            return new PooledSocketConnection(socketAddress, pool);
        }
    }
}
