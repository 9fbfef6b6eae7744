/*
 * Base checked exception of the client and message packages. The Message constructor turns a
 * reply's error text into the exception text.
 */
package com.g1.dcg.message;

/**
 * Raised when a message can't be processed.
 */
public class MessageProcessingException extends Exception {

	/**
	 * Constructor
	 */
	public MessageProcessingException(String message) {
		super(message);
	}

	/**
	 * Builds an exception whose text is the error of the given message.
	 */
	public MessageProcessingException(Message message) {
		super(message.getError());
	}

	/**
	 * Constructor
	 */
	public MessageProcessingException(Throwable cause) {
		super(cause);
	}

	/**
	 * Returns true when the message carries a non-empty error.
	 */
	public static boolean isErrorMessage(Message message) {
		// An error of "" counts as none, so only non-empty text marks a failed reply.
		return message.getError() != null && message.getError().length() > 0;
	}
}
