/*
 * Checked error for failing to reach the server; TimeoutException extends it.
 */
package com.g1.dcg.client;

import com.g1.dcg.message.MessageProcessingException;

/**
 * Raised when the server can't be reached or the connection fails.
 */
public class ConnectionException extends MessageProcessingException {

	/**
	 * Constructor
	 */
	public ConnectionException(String message) {
		super(message);
	}

	/**
	 * Constructor
	 */
	public ConnectionException(String message, Throwable cause) {
		// The cause goes through initCause because MessageProcessingException offers no
		// message-and-cause constructor.
		super(message);
		initCause(cause);
	}
}
