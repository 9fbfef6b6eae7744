package com.g1.dcg.message;

/**
 * Anything that takes a message and returns a reply.
 */
public interface MessageProcessor {

	/**
	 * Processes the input message and returns the reply.
	 * @throws MessageProcessingException if the message can't be processed.
	 */
	public Message process(Message input) throws MessageProcessingException;
}
