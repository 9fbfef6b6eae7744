package com.g1.dcg.gateway.transport;

import com.g1.dcg.message.MessageProcessingException;
import com.g1.dcg.message.MessageProcessor;

import java.util.Map;

/**
 * A transport to the gateway server. Server loads implementations by class name, so each needs a
 * public no-argument constructor.
 */
public interface GatewayConnection extends MessageProcessor {

    /**
     * Connects with the given connection properties.
     */
    public void connect(Map connectProperty) throws MessageProcessingException;

    /**
     * Closes the connection.
     */
    public void disconnect();
}
