package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.StatusConverter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 *
 * This class will write a Message as a stream of counts and UTF strings to an output stream,
 * and read such a stream back from an input stream to construct a message which will be
 * returned to the caller.  The version is used to control serialization handling.
 */
public class UTF8Serializer implements Serializer {
	
	/**
	 * Version 2.0 writes a child-table section after every row; 1.0 writes none. Nothing in the
	 * stream records the version, so writer and reader must use the same one.
	 */
	public static final String LATEST_VERSION = "2.0"; 
	private static final String PRE_SERIALIZE_CHILDREN_VERSION = "1.0";
	private static Set supportedVersions = new HashSet(Arrays.asList(new String[] {
		PRE_SERIALIZE_CHILDREN_VERSION,
		LATEST_VERSION
	}));
	
	private String serializationVersion = LATEST_VERSION; 
	private StatusConverter statusConverter = new ClientCompatStatusConverter();
	/**
	 * Both constructors set this from the version, so the default false is always replaced.
	 */
	boolean serializeChildren = false;
	
	/**
	 * Constructor for the latest version of the serializer.
	 */
	public UTF8Serializer() {
		this(LATEST_VERSION);
	}

	/**
	 * Constructor to define which version of the serializer to use.
	 * @param version
	 */
	public UTF8Serializer(String version) {
		// Only "1.0" and "2.0" are accepted; null or any other string throws.
		if( !supportedVersions.contains(version) ) {
			throw new IllegalArgumentException("UTF8Serializer version not supported: "+version);
		}			
		this.serializationVersion = version;
		this.serializeChildren = !PRE_SERIALIZE_CHILDREN_VERSION.equals(serializationVersion);
	}

	/**
	 * This method will write the serialized message to the output stream.
	 * Once written, this method will call flush on the stream.
	 * @param output is the OutputStream to write the serialized message
	 * @throws IOException
	 */
	public void writeMessage(Message msg, OutputStream output) throws SerializationException, IOException {
		DataOutputStream ostream;
		// An existing DataOutputStream is used as is. The final flush passes through to the
		// wrapped stream.
		if (output instanceof DataOutputStream) {
			ostream = (DataOutputStream)output;
		} else {
			ostream = new DataOutputStream(output);
		}
		// Layout: options, error, context, table. readMessage reads in this same order, so the two
		// must change together.
		this.serializeMap(msg.getOptions(), ostream);			// write the options
		this.serializeString(msg.getError(), ostream);			// write the error
		this.serializeMap(msg.getContext(), ostream);			// write the context
		this.serializeDataTable(msg.getDataTable(), ostream);	// write the dataTable
		ostream.flush();
	}
	
	/**
	 * This method takes an input stream and reads the object stream to create a new
	 * Message object which will be returned.  Internally, this method uses a DataInputStream
	 * and the Message Context, Options and DataTable objects to rebuild a message.
	 * @param input is the InputStream to read
	 * @return Message from the input stream
	 * @throws SerializationException if there is an error reading from the stream
	 */
	public Message readMessage(InputStream input) throws SerializationException, IOException {
		Message msg = new Message();
		DataInputStream istream;
		if (input instanceof DataInputStream) {
			istream = (DataInputStream)input;
		} else {
			istream = new DataInputStream(input);
		}
		deserializeOptions(msg, istream);
		deserializeError(msg, istream);
		deserializeContext(msg, istream);							// process the context section
		deserializeDataTable(msg.getDataTable(), istream);
		return msg;
	}

	/**
	 * This method handles the processing of the options that are contained in
	 * the message.
	 * @param msg where the options should be added
	 * @param istream is the DataInputStream used to read serialized message objects
	 * @throws IOException
	 */
	private void deserializeOptions(Message msg, DataInputStream istream) throws IOException {
		// A count of -1 is taken as the peer disconnecting and raised as EOFException. Only this
		// first count is checked this way, and other negative counts read nothing.
		int size = istream.readInt();		// read the number of options to read
		if (size==-1) {
              throw new EOFException("Client Protocol Disconnect");
		}
		for (int i=0; i<size; i++) {
			// read the key and value from the stream
			String key = istream.readUTF();
			String value = istream.readUTF();
			msg.putOption(key, value);
		}
	}
	
	/**
	 * This method handles the processing when an error may be encountered as part
	 * of the message.
	 * @param msg where the error should be set
	 * @param istream is the DataInputStream used to read serialized message objects
	 * @throws IOException
	 */
	private void deserializeError(Message msg, DataInputStream istream) throws IOException {
		String string = istream.readUTF();
		// A null error is written as "", so null and "" both read back as no error. Null map and
		// row values likewise read back as "".
		if (!"".equals(string)) { // This is how Empty string in protocol is encoded
			msg.setError(string);
		}
	}

	/**
	 * This method handles the processing of the context section of the message.
	 * @param msg where the context properties should be added
	 * @param istream is the DataInputStream used to read serialized message objects
	 * @throws IOException
	 */
	private void deserializeContext(Message msg, DataInputStream istream) throws IOException {
		int size = istream.readInt();		// read the number of context properties to read
		for (int i=0; i<size; i++) {
			// read the key and value from the stream
			String key = istream.readUTF();
			String value = istream.readUTF();
			msg.putContext(key, value);
		}
	}
	
	/**
	 * This method handles the processing of the DataTable of the message
	 * @param dataTable where the columns and rows should be added
	 * @param istream is the DataInputStream used to read serialized message objects
	 * @throws IOException
	 */
	private void deserializeDataTable(DataTable dataTable, DataInputStream istream) throws IOException {
		// read the columns
		int size = istream.readInt();
		// Rows carry no length of their own. Each holds exactly one string per column, so the
		// column count here drives every row read below.
		for (int i=0; i<size; i++) {
			dataTable.addColumn(istream.readUTF());
		}
		// read the rows from the input stream and store in the datatable
		int rows = istream.readInt();
		for (int i=0; i<rows; i++) {
			DataRow row = dataTable.newRow();
			// The converter applies only while the row's values are set. It is cleared before any
			// child tables are read.
			DataRowUtil.setStatusConverter(row, statusConverter);
			for (int j=0; j<size; j++) {
				row.set(j, istream.readUTF());
			}
			DataRowUtil.setStatusConverter(row, null);
			
			// Must match the writer's version, since in 2.0 each row's values are followed
			// directly by its child section.
			if (serializeChildren) {
				deserializeChildren(row, istream);
			}
			
			dataTable.addRow(row);
		}
	}
	
	/**
	 * This private utility code is used to write a Map object to output 
	 * stream in a standard format so it can be written and read correctly.  The
	 * output stream will have the number of properties along with the property
	 * key/value pairs written to it.
	 * @param map contains the key/value pairs
	 * @param ostream is the stream to write the data
	 * @throws IOException if there is an error writing to the stream
	 */
	private void serializeMap(Map map, DataOutputStream ostream) throws IOException {
		// Example: options {a=1} writes int 1, then UTF "a" and UTF "1". writeUTF uses a two-byte
		// length, so a string over 65535 encoded bytes throws UTFDataFormatException.
		int size = map.size();		// get the number of properties in the map
		ostream.writeInt(size);		// write the number of properties
		Set keys = map.keySet();	// get all the keys from the map
		Iterator iter = keys.iterator();
		while (iter.hasNext()) {
			String key = (String)iter.next();					// get the key from the map
			String value = (String)map.get(key);				// get the value from the key
			writeUTFtoStream(key, ostream);
			writeUTFtoStream(value, ostream);
		}
	}
	
	/**
	 * This utility method is used to store a String to the output stream.  If the string
	 * is null, an empty string will be written to the stream.
	 * @param string to write to the stream
	 * @param ostream where the string will be written
	 * @throws IOException if there is an error writing to the stream
	 */
	private void serializeString(String string, DataOutputStream ostream) throws IOException {
		writeUTFtoStream(string, ostream); 
	}

	/**
	 * This utility method is used to write a string to the output stream.  If the string
	 * is null, an empty string will be written to the stream.
	 * @param string to be written to the stream
	 * @param ostream is the output stream to write the data
	 * @throws IOException if there is an error writing to the stream
	 */	
	private void writeUTFtoStream(String string, DataOutputStream ostream) throws IOException {
		if (string == null) {
			ostream.writeUTF("");
		} else {
			ostream.writeUTF(string);
		}
	}
	
	/**
	 * This method will take a DataTable object and serialize it to the given
	 * output stream
	 * @param dataTable is the DataTable to be written to the stream
	 * @param ostream is the DataOutputStream to write the dataTable object
	 * @throws IOException if there is an error writing the stream
	 */
	private void serializeDataTable(DataTable dataTable, DataOutputStream ostream) throws IOException {
		
		// write the column names
		String[] columns = dataTable.getColumnNames();
		int size = columns.length;
		ostream.writeInt(size);		// write the number columns to be read
		for (int i=0; i<size; i++) {
			writeUTFtoStream(columns[i], ostream);
		}
		
		// write the data values
		ostream.writeInt(dataTable.getRowCount());
		Iterator rows = dataTable.iterator();
		while (rows.hasNext()) {
			DataRow row = (DataRow)rows.next();
			for (int i=0; i<size; i++) {
				writeUTFtoStream(row.get(i), ostream);
			}
			
			if (serializeChildren) {
				serializeChildren(row, ostream);
			}
			
		}
	}
	
	/**
	 * Write the child tables for this parent row.  The child tables will
	 * be written out as a table with the child name and the column names,
	 * along with the number of rows.  After that, the row values will be
	 * written for the row.
	 */
	private void serializeChildren(DataRow parentRow, DataOutputStream ostream) throws IOException {
		Set names = parentRow.listChildNames();
		// Example: one child "x" with 2 columns and 1 row writes int 1, UTF "x", int 2, two column
		// names, int 1, two values. That child row's own child section follows, int 0 if it has
		// none. Tables can nest to any depth.
		if (names == null || names.size() == 0) {
			ostream.writeInt(0);
		} else {
			
			// Write out the number of children in this row
			ostream.writeInt(names.size());
			
			Iterator iter = names.iterator();
			while (iter.hasNext()) {
				
				// Write out the name of the child
				String childName = (String) iter.next();
				ostream.writeUTF(childName);
				
				// Serialize the data table
				serializeDataTable(new DataTable(parentRow.getChildren(childName)), ostream);
			}
		}
	}

	private void deserializeChildren(DataRow parentRow, DataInputStream istream) throws IOException {
		int childCount = istream.readInt();
		// A zero or negative count reads nothing more for this row.
		if (childCount > 0) {
			for (int i = 0; i < childCount; i++) {
				
				// Read the name of the child
				String childName = istream.readUTF();
				
				// Deserialize the data table
				DataTable childDataTable = new DataTable();
				deserializeDataTable(childDataTable, istream);
				
				// Set the child
				parentRow.setChildren(childName, childDataTable.getRows());
			}
		}
	}
	
}
