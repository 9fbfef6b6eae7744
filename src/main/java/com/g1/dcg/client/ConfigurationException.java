/*
 * Marks a bad connection setting; ServerTest expects it from connect before any network use.
 */
package com.g1.dcg.client;

import com.g1.dcg.message.MessageProcessingException;

/**
 * Raised when a connection setting is missing or invalid.
 */
public class ConfigurationException extends MessageProcessingException {

	/**
	 * Constructor
	 */
	public ConfigurationException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 */
	public ConfigurationException(String message, Throwable cause) {
		// MessageProcessingException has no message-and-cause constructor, so the cause is
		// attached through initCause.
		super(message);
		initCause(cause);
	}
}
