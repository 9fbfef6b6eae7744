/*
 * Holds the socket settings applied when a connection opens; the read timeout is the only one.
 */
package com.g1.dcg.gateway.transport.sockets;

import java.net.Socket;
import java.net.SocketException;

/**
 * Options applied to a socket when a connection is opened.
 */
public class SocketOptions {

    /**
     * Zero until set, which Socket.setSoTimeout treats as no timeout.
     */
    private int soTimeout;

    /**
     * Sets the read timeout in milliseconds.
     */
    public void setSoTimeout(int soTimeout) {
        this.soTimeout = soTimeout;
    }

    /**
     * Applies the options to the socket.
     */
    public void initialize(Socket socket) throws SocketException {
        // A negative value makes setSoTimeout throw IllegalArgumentException.
        socket.setSoTimeout(soTimeout);
    }
}
