package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.StatusConverter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * This is the core class that manages the xml/message interface for the gateway protocol.  This
 * class extends the default handler and processes the SAX events triggered by the Parser to create
 * a Message Object structure from an XML Message document..
 */
public class MessageHandler extends DefaultHandler {

	private Message message;
	private Map propertySet = new HashMap();
	private String currentName;
	
	// DataTable variables
	private DataTable table;
	private DataRow row;
	private List fieldValues = new ArrayList();
	/**
	 * Counts the open children elements. At 0, datasets, columns, records and fields belong to the
	 * top-level table. Deeper, they use the stacks below.
	 */
	private int childDepth = 0;
    /**
     * One name per open child element, paired with the table pushed by its dataset in childTables.
     */
    private Stack childNames = new Stack();
    private Stack childTables = new Stack();
    /**
     * Field lists for nested records, one per open nested record, so inner records don't mix
     * values with outer ones.
     */
    private Stack childValues = new Stack();
    /**
     * Holds every open record, top-level ones included. When a child closes, peek then finds the
     * enclosing record, because the child's own records were already popped.
     */
    private Stack parentRows = new Stack();
	
	/**
	 * Set on a row only while setValues runs, then cleared, so the stored row does not keep it.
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
			// A property before any propertyset has a null set name and ends in the "Unknown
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
			// Only a top-level dataset becomes the message table. A nested dataset is expected
			// inside a child element and is attached when that child ends.
			if (this.childDepth == 0) {
				this.table = new DataTable();
				this.message.setDataTable(this.table);
			} else {
		        this.childTables.push(new DataTable());
			}
		} else if ("column".equals(eName)) {
			String columnName = attributes.getValue("name");
			(this.childDepth == 0 ? this.table : (DataTable)this.childTables.peek()).addColumn(columnName);
		} else if ("record".equals(eName)) {
			if (this.childDepth == 0) {
				// The top-level row is kept in row and also pushed, so child elements inside the
				// record can attach tables to it.
				this.parentRows.push(this.row = this.table.newRow());
			} else {
				this.childValues.push(new ArrayList());
		        this.parentRows.push(((DataTable)this.childTables.peek()).newRow());
			}
		} else if ("field".equals(eName)) {
			// Values are collected in document order, at depth 0 into fieldValues, otherwise into
			// the innermost nested record's list.
			String value = attributes.getValue("value");
			((this.childDepth == 0) ? this.fieldValues : (List)this.childValues.peek()).add(value);
		} else if ("children".equals(eName)) {
            this.childDepth++;
		} else if ("child".equals(eName)) {
            this.childNames.push(attributes.getValue("name"));
		}		
	}
	
	/**
	 * This method processes the XML tag when an end element event has been
	 * found and processed by the parser.
	 */
	public void endElement(String uri, String localName, String qName) throws SAXException {
		String eName = getElementName(localName, qName);
		if ("record".equals(eName)) {
			// Popped at both depths. At depth 0 this is the same object as row.
			DataRow thisRow = (DataRow)this.parentRows.pop();
			if (this.childDepth == 0) {
				String[] values = (String[])fieldValues.toArray(new String[this.fieldValues.size()]);
				DataRowUtil.setStatusConverter(this.row, this.statusConverter);
				this.row.setValues(values);
				DataRowUtil.setStatusConverter(this.row, null);
				this.table.addRow(this.row);
				// Cleared so the next top-level record starts with no values.
				this.fieldValues.clear();
				this.row = null;
			} else {
				List childValueList = (List)this.childValues.pop();
				String[] values = (String[])childValueList.toArray(new String[childValueList.size()]);
				DataRowUtil.setStatusConverter(thisRow, this.statusConverter);
				thisRow.setValues(values);
				DataRowUtil.setStatusConverter(thisRow, null);
		        ((DataTable)this.childTables.peek()).addRow(thisRow);
			}
		} else if ("children".equals(eName)) {
            this.childDepth--;
		} else if ("child".equals(eName)) {
            // Example: record > children > child name="x" > dataset > record. Closing the child
            // attaches the rows of "x" to the outer record, which is still on top of parentRows.
            String childName = (String)this.childNames.pop();
            DataTable childTable = (DataTable)this.childTables.pop();
            DataRow parentRow = (DataRow)this.parentRows.peek();
            parentRow.setChildren(childName, childTable.getRows());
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
