/*
 * Presents a pooled DefaultSocketConnection through the SocketConnection interface. connect
 * borrows an open connection keyed by the address and applies the caller's options to it, and
 * disconnect returns it to the pool instead of closing it. Stream and authentication calls go to
 * the borrowed connection, so the authenticated flag travels with the pooled socket from one
 * borrower to the next.
 */
package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConnectionException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.NoSuchElementException;

public class PooledSocketConnection implements SocketConnection {

    private SocketConnectionPool pool;
    private DefaultSocketConnection socketConnection;
    private InetSocketAddress socketAddress;

    public PooledSocketConnection(InetSocketAddress socketAddress, SocketConnectionPool pool) {
        this.socketAddress = socketAddress;
        this.pool = pool;
    }

    public void connect(SocketOptions socketOptions) throws ConnectionException {

        if (socketConnection != null) {
            // Borrowing again without returning the first connection would leave that connection
            // out of the pool for good.
            throw new ConnectionException("Must disconnect connection before calling connect");
        }

        try {
            // The pool either hands back an idle connection or has SocketConnectionObjectFactory
            // open a new one; options are applied on every borrow because a reused socket keeps
            // the previous borrower's settings.
            socketConnection = (DefaultSocketConnection)pool.borrowObject(socketAddress);
            socketConnection.initialize(socketOptions);
        }
        catch (NoSuchElementException e) {
            // The pool throws this when it cannot hand out a connection, for instance when it is
            // exhausted and set to fail.
            throw new ConnectionException("No connections available from the connection pool", e);
        }
        catch (Exception e) {
            throw new ConnectionException("Error connecting to socket", e);
        }
    }

    public void disconnect() {
        if (socketConnection != null) {
            try {
                // Failures on return are ignored, and the references are cleared whatever happens.
                pool.returnObject(socketAddress, socketConnection);
            }
            catch (Exception e) {}
        }

        socketAddress = null;
        socketConnection = null;
    }

    public DataOutputStream getOutputStream() throws IOException {
        if (socketConnection == null) {
            throw new IOException("Must call connect() before accessing connection streams");
        }
        return socketConnection.getOutputStream();
    }

    public DataInputStream getInputStream() throws IOException {
        if (socketConnection == null) {
            throw new IOException("Must call connect() before accessing connection streams");
        }
        return socketConnection.getInputStream();
    }

    public boolean isAuthenticated() {
        // Valid only between connect and disconnect; it can already be true when a previous
        // borrower completed the handshake on the same socket.
        return socketConnection.isAuthenticated();
    }

    public void setAuthenticated(boolean value) {
        socketConnection.setAuthenticated(value);
    }
}
