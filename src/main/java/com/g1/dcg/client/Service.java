package com.g1.dcg.client;

import com.g1.dcg.message.Message;
import com.g1.dcg.message.MessageProcessingException;
import com.g1.dcg.message.MessageProcessor;

/**
 * This interface provides the API used to process a Message send to it.
 */
public interface Service extends MessageProcessor {
	
	/**
	 * This method returns the name assigned to this service at the time it was obtained from
	 * the Server object.
	 */
	public String getName();
	
	/**
	 * This method processes the input message and provides the client with a return message
	 * that encapsulates the results of the process() call
	 * @throws MessageProcessingException if an error occurs processing the message.
	 */
	public Message process(Message inputMessage) throws MessageProcessingException;
	
}
