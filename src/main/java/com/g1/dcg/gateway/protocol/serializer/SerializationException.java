/*
 * Checked error wrapping the cause of a failed message read or write; its text is the cause's
 * toString.
 */
package com.g1.dcg.gateway.protocol.serializer;

/**
 * Raised when a message can't be written or read.
 */
public class SerializationException extends Exception {

	/**
	 * Constructor
	 */
	public SerializationException(Throwable cause) {
		super(cause);
	}
}
