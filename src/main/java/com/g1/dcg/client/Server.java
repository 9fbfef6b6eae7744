package com.g1.dcg.client;

import com.g1.dcg.gateway.transport.GatewayConnection;
import com.g1.dcg.message.MessageProcessingException;

import java.util.HashMap;

/**
 * This class represents a connection to a remote server
 */
public class Server implements Connection {
	
	/**
	 * Constructor
	 */
	public Server() {
		// nothing to do
	}
	
	// Instance variables
	private GatewayConnection gatewayConnection = null;
	/**
	 * connect writes the normalized type and the RMI port back into this map, so those values stay
	 * for later calls.
	 */
	private HashMap connectProperty = new HashMap();
	/**
	 * Maps connection type to transport class name. HTTP and HTTPS share one class, and RMI and
	 * SOCKET share another. The chosen type stays in connectProperty, which is passed to that
	 * class's connect.
	 */
	private static HashMap connectionMap = new HashMap();
	
	static {
		connectionMap.put("HTTP", "com.g1.dcg.gateway.transport.http.HttpGatewayConnection");
		connectionMap.put("HTTPS", "com.g1.dcg.gateway.transport.http.HttpGatewayConnection");
		connectionMap.put("RMI", "com.g1.dcg.gateway.transport.sockets.SocketGatewayConnection");
		connectionMap.put("SOCKET", "com.g1.dcg.gateway.transport.sockets.SocketGatewayConnection");
	}
	
	/**
	 * This method provides a mechanism for the client to establish a connection to
	 * the server. This method will establish the appropriate type of connection as
	 * provided from the setConnectionProperty() method.
	 * @throws MessageProcessingException if an error occurs during the connection attempt.
	 */
	public void connect() throws MessageProcessingException {
		// Get the connection type from the property set and look up the name of the class to use as the
		//   gateway connection.  If the connection type is unknown, an exception is thrown
		String connectionType = (String)connectProperty.get(CONNECTION_TYPE);
		// The lookup is case-sensitive after trimming, so "http" is rejected. The trimmed value is
		// stored back before lookup.
		if ((connectionType == null) || (connectionType.trim().length() == 0)) 
			connectionType = "HTTP";
		else
			connectionType = connectionType.trim();
		connectProperty.put(Connection.CONNECTION_TYPE, connectionType);
		String className = (String)connectionMap.get(connectionType);
		if (className == null) throw new ConfigurationException("Connection type of '" + connectionType + "' is not supported.");
		
		// For RMI, a port that has been set is replaced by 10119
		if (connectionType.equals("RMI") && connectProperty.get(Connection.PORT) != null) {
			connectProperty.put(Connection.PORT, "10119");
		}
		
		// a connection from an earlier connect is closed first
		disconnect();
		
		// instantiate the connection object by the class name and attempt to
		//    connect using connection data previously set
		try {
			// The class needs a public no-argument constructor. Reflection failures and
			// IllegalArgumentException from connect are rethrown as ConfigurationException.
			gatewayConnection = (GatewayConnection)Class.forName(className).newInstance();

			String password = (String) connectProperty.get(ACCOUNT_PASSWORD);
			connectProperty.put(ACCOUNT_PASSWORD, password);
			gatewayConnection.connect(connectProperty);
		} catch (IllegalAccessException e) {
			throw new ConfigurationException("Connection Configuration Error: " + e, e);
		} catch (ClassNotFoundException e) {
			throw new ConfigurationException("Connection Configuration Error: " + e, e);
		} catch (InstantiationException e) {
			throw new ConfigurationException("Connection Configuration Error: " + e, e);
		} catch (IllegalArgumentException e) {
			throw new ConfigurationException("Connection Configuration Error: " + e, e);
		}
	}
	
	/**
	 * This method will disconnect from the remote server. If there is no connection active,
	 * nothing is done.
	 */
	public void disconnect() {
		// A second call after disconnect does nothing, because the field is null.
		if (gatewayConnection != null) {
			gatewayConnection.disconnect();
			gatewayConnection = null;
		}
	}
	
	/**
	 * This method is used to set the properties that are used to establish the connection
	 * to the remote server.
	 * @param name is the name of the property to add
	 * @param value is the value of the property being set
	 */
	public void setConnectionProperty(String name, String value) {
		connectProperty.put(name, value);
	}
	
	/**
	 * This method returns the service that can be used to perform some operation on the server.
	 * @param serviceName is the name of the service to be obtained
	 * @return a Service to perform the requested operation.
	 * @throws ServerException if there is no connection to the server.
	 */
	public Service getService(String serviceName) throws ServerException {
		if (gatewayConnection == null) {
			throw new ServerException("No Connection to server.  Be sure you have connected to server before calling getService");
		} else {
			// Each call wraps the current gateway connection in a new service. A service obtained
			// earlier keeps its own reference after disconnect.
			return new RemoteService(gatewayConnection, serviceName);
		}
	}
	
}
