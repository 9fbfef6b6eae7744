/*
 * Talks to the server over a socket. connect reads host, port, credentials, timeout and pooling
 * from the properties map, opens a direct or pooled connection, and sends a credential handshake
 * unless that socket is already authenticated; process then writes one serialized message and
 * reads one reply on the same streams. connect must succeed before process is called, and a failed
 * connect disconnects before rethrowing. Settings read by loadConfig stay on the instance between
 * connects.
 */
package com.g1.dcg.gateway.transport.sockets;

import com.g1.dcg.client.ConfigurationException;
import com.g1.dcg.client.ConnectionException;
import com.g1.dcg.client.TimeoutException;
import com.g1.dcg.gateway.protocol.serializer.SerializationException;
import com.g1.dcg.gateway.protocol.serializer.Serializer;
import com.g1.dcg.gateway.protocol.serializer.UTF8Serializer;
import com.g1.dcg.gateway.transport.GatewayConnection;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Map;

public class SocketGatewayConnection implements GatewayConnection {

    private static final String DEFAULT_SERVER_HOST = "localhost";            // Host name of DCG server.
    /**
     * 10000 ms (10 seconds), used when "timeout" is missing or blank.
     */
    private static int          DEFAULT_TIMEOUT     = 10000;                  // Default timeout value

    private static final String CONNECTION_POOL = "socket.connection.pool";
    private static boolean DEFAULT_CONNECTION_POOL = false;

    private String              serverHost   = DEFAULT_SERVER_HOST;           // Host name of DCG server.
    /**
     * Used when "url.port" is missing or blank.
     */
    private int                 serverPort   = 10119;                         // Server port number to connect.
    private String              accountID    = null;                          // accountID for authenticating with DCG server.
    private String              password     = null;                          // Password associated with accountID.
    private int                 timeoutMS    = DEFAULT_TIMEOUT;               // Timeout value in milliseconds.
    private SocketConnection   socketConnection;                              // Socket to DCG server.
    private DataInputStream     istream;
    private DataOutputStream    ostream;
    private Serializer          serializer;
    /**
     * Null means direct, unpooled connections.
     */
    private SocketConnectionPool pool;

    public void connect(Map connectProperty) throws MessageProcessingException {

        if (socketConnection != null) {
            throw new MessageProcessingException("Already connected.  Must call disconnet before reconnecting to Server");
        }

        try {
            // A null map skips loading and keeps the previous settings or the defaults.
            loadConfig(connectProperty);
            SocketOptions socketOptions = new SocketOptions();
            // The timeout applies to socket reads, so a silent server makes a read fail after
            // timeoutMS.
            socketOptions.setSoTimeout(timeoutMS);
            serializer = new UTF8Serializer();
            socketConnection = SocketConnectionFactory.newSocketConnection(serverHost, serverPort, pool);
            socketConnection.connect(socketOptions);
            istream = socketConnection.getInputStream();
            ostream = socketConnection.getOutputStream();

            // A pooled socket that already passed the handshake skips it; a newly opened socket
            // always sends it.
            if (!socketConnection.isAuthenticated()) {
                sendHeader(accountID, password);
                checkOK();
                
                // Set only after the server has replied OK, so a failed handshake leaves the flag
                // false.
                socketConnection.setAuthenticated(true);
            }
        }
        catch (IOException e) {
            // The connection is released before the error is wrapped; for example the message "x"
            // becomes "Unable to connect to server (x)", and a null message becomes "Unable to
            // connect to server.".
            disconnect();
            String msg = e.getMessage();
            throw new ConnectionException("Unable to connect to server" + (msg == null ? "." : " (" + msg + ")"), e);
        }
        catch (MessageProcessingException e) {
            disconnect();
            throw e;
        }
    }

    private void sendHeader(String username, String password) throws IOException {
        // Handshake: encoder, protocol version and credentials
        ostream.writeUTF("ENCODER:");
        // Each writeUTF sends a 2-byte length and then the modified UTF-8 bytes; the label and
        // value pairs go out in this fixed order.
        ostream.writeUTF("clear");
        ostream.writeUTF("VERSION:");
        ostream.writeUTF("2.0");
        ostream.writeUTF("USER:");
        if(username != null) {
            ostream.writeUTF(username);
        } else {
            // A null credential is sent as an empty value, so every label is always followed by a
            // value.
            ostream.writeUTF("");
        }
        ostream.writeUTF("PASSWORD:");
        if(password != null) {
            ostream.writeUTF(password);
        } else {
            ostream.writeUTF("");
        }
        // The stream is buffered; without this flush checkOK would wait for a reply to bytes that
        // were never sent.
        ostream.flush();
    }

    private void checkOK() throws IOException, MessageProcessingException {
        String okString = istream.readUTF();
        if(!okString.equals("OK")) {
            // Any reply other than exactly "OK" becomes the error message.
            throw new MessageProcessingException(okString);
        }
    }

    public void disconnect() {

        if (socketConnection != null) {
            // A pooled connection is returned to the pool; a direct one sends the stop marker and
            // closes. The cached streams are replaced on the next connect.
            socketConnection.disconnect();
        }
        socketConnection = null;
    }

    public Message process(Message message) throws MessageProcessingException {
        try {
            // The credentials travel in every message's context as well as in the handshake.
            message.putContext("account.id", accountID);
            message.putContext("account.password", password);
            serializer.writeMessage(message, ostream);
            Message messageOut = serializer.readMessage(istream);

            // The server reports errors as ordinary reply messages, so each reply is checked
            // before it is returned.
            if (MessageProcessingException.isErrorMessage(messageOut)) {
                throw new MessageProcessingException(messageOut);
            }

            return messageOut;
        }
        catch (InterruptedIOException e) {
            throw new TimeoutException(e);
        }
        catch (IOException e) {
            String msg = e.getMessage();
            if (msg == null) {
                msg = "Error communicating with server";
            }
            throw new ConnectionException(msg, e);
        }
        catch (SerializationException e) {
            throw new MessageProcessingException(e);
        }
    }

    private String getConfigValue(String value, String defaultValue) {
        // Only null falls back to the default; an empty host string is kept as it is.
        return (value != null) ? value : defaultValue;
    }

    private void loadConfig(Map config) throws ConfigurationException {

        if (config != null) {
            serverHost = getConfigValue((String)config.get("url.host"), DEFAULT_SERVER_HOST);

            String portString = (String)config.get("url.port");
            try {
                // The blank check trims, but parseInt does not, so a value such as " 8080" with
                // surrounding spaces is rejected.
                serverPort = (portString == null || portString.trim().length() == 0) ? 10119 :
                             Integer.parseInt(portString);
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Port not an integer: " + portString);
            }

            // For example 0 or 70000 is rejected.
            if (serverPort < 1 || serverPort > 65535) {
                throw new ConfigurationException("Port not between 1 and 65535: " + serverPort);
            }

            // Missing credentials stay null and are sent as empty values in the handshake.
            accountID = (String)config.get("account.ID");
            password = (String)config.get("account.password");

            // Timeout
            String timeoutString = (String)config.get("timeout");
            try {
                timeoutMS = (timeoutString == null || timeoutString.trim().length() == 0) ? DEFAULT_TIMEOUT :
                            Integer.parseInt(timeoutString);
            }
            catch (NumberFormatException e) {
                throw new ConfigurationException("Timeout not an integer: " + timeoutString);
            }

            // Zero is rejected as well.
            if (timeoutMS <= 0) {
                throw new ConfigurationException("Timeout must be greater than 0: " + timeoutMS);
            }

            // Pooling
            String poolString = (String)config.get(CONNECTION_POOL);
            // A missing or blank value means no pooling; otherwise only "true", ignoring case,
            // turns pooling on.
            boolean pooledConnection = (poolString == null || poolString.trim().length() == 0) ?
                                        DEFAULT_CONNECTION_POOL : Boolean.valueOf(poolString).booleanValue();
            if (pooledConnection) {
                pool = SocketConnectionPool.getPool();
                // The same map configures the shared pool, so its settings change for every pooled
                // gateway connection.
                pool.initialize(config);
            }
            else {
                // With no pool the factory creates a DefaultSocketConnection.
                pool = null;
            }
        }
    }
}
