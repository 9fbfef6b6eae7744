package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.StatusConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * This is the core class that manages the xml/message interface for the gateway protocol.  This
 * class extends the default handler and processes the SAX events triggered by the Parser to create
 * a Message Object structure from an XML Message document..
 */
public class MessageHandlerV1 extends DefaultHandler {

	private Message message;
	private Map propertySet = new HashMap();
	private String currentName;
	
	// DataTable variables
	private DataTable table;
	private DataRow row;
	private List fieldValues = new ArrayList();
	
	/**
	 * Set on a row only while setValues runs, then cleared afterwards.
	 */
	private StatusConverter statusConverter = new ClientCompatStatusConverter();
	
	/**
	 * This method returns a Message instance that has been constructed as the
	 * XML Message document has been parsed.
	 * @return Message built from a serialized message stream.
	 */
	public Message getMessage() {
		return this.message;	
	}
	
	/**
	 * This method extends the DefaultHandler call to
	 * initialize vairables at the start of the XML Message
	 * document parsing.
	 */
	public void startDocument() throws SAXException {
		this.message = new Message();
	}
	
	/**
	 * This method handles the processing of any xml 
	 * element from the XML Message document.
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		String eName = getElementName(localName, qName);
		if ("propertyset".equals(eName)) {
			// it's a new property set
			this.currentName = attributes.getValue("name");
			this.propertySet.clear();
		} else if ("property".equals(eName)) {
			// it's a new property
			String key = attributes.getValue("key");
			String value = attributes.getValue("value");
			// A property before any propertyset has a null set name and raises the "Unknown
			// propertySet name" exception.
			if ("context".equals(this.currentName)) {
				this.message.putContext(key, value);
			} else if ("option".equals(this.currentName)) {
				this.message.putOption(key, value);
			} else if ("error".equals(this.currentName)) {
				// The error set accepts only the key error.message.
				if (!"error.message".equals(key)) {
					throw new SAXException("Unknown key in Error propertySet: " + key);
				}
				this.message.setError(value);
			} else {
				throw new SAXException("Unknown propertySet name: " + this.currentName);
			}
		} else if ("dataset".equals(eName)) {
			// Each dataset replaces the message's table. Later columns and records go to the
			// newest table. There is no nesting: children and child elements are ignored.
			this.table = new DataTable();
			this.message.setDataTable(this.table);
		} else if ("column".equals(eName)) {
			String columnName = attributes.getValue("name");
			this.table.addColumn(columnName);
		} else if ("record".equals(eName)) {
			// The row is added to the table only when its record element ends.
			this.row = this.table.newRow();
		} else if ("field".equals(eName)) {
			String value = attributes.getValue("value");
			this.fieldValues.add(value);
		}		
	}
	
	/**
	 * This method processes the XML tag when an end element event has been
	 * found and processed by the parser.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String eName = getElementName(localName, qName);
		if ("record".equals(eName)) {
			// Every field value seen since the last record ended becomes this row, in document
			// order.
			String[] values = (String[])fieldValues.toArray(new String[this.fieldValues.size()]);
			DataRowUtil.setStatusConverter(this.row, this.statusConverter);
			this.row.setValues(values);
			DataRowUtil.setStatusConverter(this.row, null);
			this.table.addRow(this.row);
			// Cleared so the next record starts with no values.
			this.fieldValues.clear();
			this.row = null;
		}
	}

	/**
	 * This method extracts the correct name from the element.
	 * @param localName is the local name
	 * @param qName is the qualified name of the element
	 * @return String element name
	 */
	private String getElementName(String localName, String qName) {
		String eName = localName;			// element name
		if ("".equals(eName)) {
			eName = qName;					// namespaces not used, use the qualified name
		}
		return eName;
	}
	
}
