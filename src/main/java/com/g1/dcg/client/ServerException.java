/*
 * Checked error for calling Server out of order, such as getService before connect in ServerTest.
 */
package com.g1.dcg.client;

import com.g1.dcg.message.MessageProcessingException;

/**
 * Raised when the server is used in a state that doesn't allow the call.
 */
public class ServerException extends MessageProcessingException {

	/**
	 * Constructor
	 */
	public ServerException(String message) {
		super(message);
	}
}
