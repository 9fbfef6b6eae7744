package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes messages to a stream and reads them back.
 */
public interface Serializer {

	/**
	 * Writes the message to the stream.
	 */
	public void writeMessage(Message message, OutputStream output) throws SerializationException, IOException;

	/**
	 * Reads one message from the stream.
	 */
	public Message readMessage(InputStream input) throws SerializationException, IOException;
}
