package com.g1.dcg.client;

import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;
import com.g1.dcg.message.MessageProcessor;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Service that forwards messages to a remote message processor
 */
class RemoteService implements Service {
	
	static {
    	// Runs once, when the class is loaded. Entries from system.properties beside this class
    	// are merged into the JVM system properties and replace entries of the same name. The
    	// version getters below read from these. An IOException is only printed, so the class
    	// still loads.
    	InputStream is = RemoteService.class.getResourceAsStream("system.properties");
    	Properties systemProperties = new Properties();
		try {
			systemProperties.load(is);
			Properties p = System.getProperties();
			p.putAll(systemProperties);
			System.setProperties(p);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
    
	/**
	 * Constructor
	 */
	public RemoteService() {}
	
	/**
	 * Constructor
	 */
	public RemoteService(MessageProcessor target, String serviceName) {
		this.target = target;
		this.serviceName = serviceName;
	}
    
    // Variables
    private MessageProcessor target;
    private String serviceName;
    
    // API Methods
    
    /**
     * This method is called by the client when it needs to perform some service activity
     * on behalf of a client request.  This is the core method call by which clients will
     * execute this service.
     * @param input is the client request payload to be processed
     * @return Message is the response message returned by the service to the client
     */
	public Message process(Message input) throws MessageProcessingException {
		if (input == null) throw new MessageProcessingException("Input Message is null.");
		// The context entries are put on the caller's own message object before it is forwarded.
		input.putContext("service.name", serviceName);
		input.putContext("server.version", getSpectrumServerVersion());
		input.putContext("display.version", getSpectrumDisplayVersion());
		// invoke the gateway interface with the request
		return target.process(input);
	}
    
	/**
	 * This method returns the name of the service
	 */
	public String getName() {
		return serviceName;
	}

	public String getSpectrumServerVersion() {
		// Returns null when no loaded or JVM property has this name.
		return System.getProperty("g1.server.version");	
	}

	public String getSpectrumDisplayVersion() {
		return System.getProperty("g1.server.display.version");	
	}
	
}
