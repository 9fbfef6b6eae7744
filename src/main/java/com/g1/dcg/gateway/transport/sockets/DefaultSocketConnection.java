/*
 * Wraps one TCP socket to a fixed address, hands out buffered data streams that are created on
 * first use, and records whether the server has accepted a handshake on this socket. The
 * package-private connect() opens the socket and initialize() applies options, so a pool can open
 * sockets first and let each borrower set options later. disconnect() writes a stop marker, waits
 * for a reply, then closes the streams and the socket and clears every field, so the instance
 * cannot connect again.
 */
package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConnectionException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;

public class DefaultSocketConnection implements SocketConnection {

    private InetSocketAddress socketAddress;
    private Socket            socket;
    private DataInputStream   istream;
    private DataOutputStream  ostream;
    /**
     * Callers set this after a successful handshake; it stays true while the socket is reused by a
     * pool, so later borrowers skip the handshake.
     */
    private boolean           authenticated = false;

    public DefaultSocketConnection(InetSocketAddress socketAddress) {
        this.socketAddress = socketAddress;
        // The socket starts unconnected; connect() must run before the streams are requested.
        socket = new Socket();
    }

    void connect() throws ConnectionException {
        try {
            socket.connect(socketAddress);
            // A newly opened socket always starts unauthenticated.
            authenticated = false;
        }
        catch (IOException e) {
            throw new ConnectionException("Error connecting to socket", e);
        }

    }

    /**
     * connect() already turns IOException into ConnectionException, so only option errors from
     * initialize need wrapping here.
     */
    public void connect(SocketOptions socketOptions) throws ConnectionException {
        try {
            connect();
            initialize(socketOptions);
        }
        catch (SocketException e) {
            throw new ConnectionException("Error initializing socket", e);
        }
    }

    public boolean isConnected() {
        // A peer that closed the socket shows as end of stream: look for it without waiting.
        try {
            // The current timeout is saved and set to 1 ms so the probe read returns almost at
            // once; the finally block restores it.
            int timeout = socket.getSoTimeout();
            socket.setSoTimeout(1);
            try {
                DataInputStream in = getInputStream();
                // mark/reset on the buffered stream puts any byte that was read back, so the next
                // protocol read still sees it; a timeout means the socket is open but idle and
                // falls through to the final check.
                in.mark(1);
                if (in.read() < 0) {
                    return false;
                }
                in.reset();
            }
            catch (SocketTimeoutException e) {}
            finally {
                socket.setSoTimeout(timeout);
            }
        }
        catch (IOException e) {
            return false;
        }
        // Socket.isConnected reports whether the socket was ever connected, so the end-of-stream
        // probe above is what detects a peer that has gone away.
        return socket.isConnected();
    }

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean value) {
        this.authenticated = value;
    }

    public DataOutputStream getOutputStream() throws IOException {
        if (ostream == null) {
            // Output is buffered, so nothing reaches the peer until flush is called.
            ostream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
        }

        return ostream;
    }

    public DataInputStream getInputStream() throws IOException {
        if (istream == null) {
            istream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        }

        return istream;
    }

    public void disconnect() {

        // Write stop marker and wait for the peer's reply before closing
        if (ostream != null) {
            try {
                // An int of -1 marks the end of the session; readInt blocks up to the socket
                // timeout for the peer's reply, and any failure is ignored so that closing always
                // goes ahead.
                ostream.writeInt(-1);
                ostream.flush();
                getInputStream().readInt();
            }
            catch (EOFException e) {}
            catch (IOException e) {}

            try {
                ostream.close();
            }
            catch (IOException e) {}
        }

        if (istream != null) {
            try {
                istream.close();
            }
            catch (IOException e) {}
        }

        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException e) {}
        }

        // Every field is cleared, so a fresh instance is needed for any further connection.
        socket = null;
        istream = null;
        ostream = null;
        socketAddress = null;
        authenticated = false;
    }

    void initialize(SocketOptions socketOptions) throws SocketException {

        // Options can be applied after the socket is connected, which is how pooled connections
        // receive per-borrower settings.
        socketOptions.initialize(socket);
    }
}
