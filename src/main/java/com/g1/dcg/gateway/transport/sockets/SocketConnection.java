package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConnectionException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A socket to the gateway server, plain or borrowed from a pool.
 */
public interface SocketConnection {

    /**
     * Opens the connection and applies the options.
     */
    public void connect(SocketOptions socketOptions) throws ConnectionException;

    /**
     * Closes the connection, or hands it back to its pool.
     */
    public void disconnect();

    /**
     * Returns the stream to the server.
     */
    public DataOutputStream getOutputStream() throws IOException;

    /**
     * Returns the stream from the server.
     */
    public DataInputStream getInputStream() throws IOException;

    /**
     * Returns true once the handshake has been accepted on this connection.
     */
    public boolean isAuthenticated();

    /**
     * Records whether the handshake has been accepted.
     */
    public void setAuthenticated(boolean value);
}
