/*
 * Tells the keyed pool how to manage connections keyed by InetSocketAddress: makeObject opens a
 * new connection with no socket options, destroyObject runs the full disconnect handshake and
 * ignores its errors, and validateObject relies on the end-of-stream probe in isConnected.
 */
package com.g1.dcg.gateway.transport.sockets;

import java.net.InetSocketAddress;

import org.apache.commons.pool.BaseKeyedPoolableObjectFactory;

public class SocketConnectionObjectFactory extends BaseKeyedPoolableObjectFactory {

    public Object makeObject(Object key) throws Exception {
        InetSocketAddress socketAddress = (InetSocketAddress)key;

        DefaultSocketConnection socketConnection = new DefaultSocketConnection(socketAddress);
        // Socket options are left unset here; PooledSocketConnection applies them on each borrow.
        socketConnection.connect();
        return socketConnection;
    }

    public void destroyObject(Object key, Object object) throws Exception {
        DefaultSocketConnection socketConnection = (DefaultSocketConnection)object;
        try {
            socketConnection.disconnect();
        }
        catch (Exception e) {}
    }

    public boolean validateObject(Object key, Object object) {
        DefaultSocketConnection socketConnection = (DefaultSocketConnection)object;
        return socketConnection.isConnected();
    }
}
