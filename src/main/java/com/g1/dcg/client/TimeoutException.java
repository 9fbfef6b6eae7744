/*
 * A ConnectionException whose text is the cause's toString.
 */
package com.g1.dcg.client;

/**
 * Raised when the server doesn't answer within the configured timeout.
 */
public class TimeoutException extends ConnectionException {

	/**
	 * Constructor
	 */
	public TimeoutException(Throwable cause) {
		// A null cause gives a null message and a null cause.
		super((cause == null) ? null : cause.toString(), cause);
	}
}
