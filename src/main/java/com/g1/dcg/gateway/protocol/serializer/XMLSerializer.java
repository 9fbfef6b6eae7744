package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class XMLSerializer implements Serializer {

	private static final String ENCODING = "UTF-8";
	private static final String MESSAGE = "message";
	private static final String MESSAGE_VERSION_ATTRIBUTE_NAME = "version";

	private static final String ERROR_MESSAGE = "error.message";

	// Property Sets
	private static final String PS_CONTEXT = "context";
	private static final String PS_OPTION = "option";
	private static final String PS_ERROR = "error";

	// XML Nodes
	private static final String NODE_PROPERTY_SETS = "propertysets";
	private static final String NODE_PROPERTY_SET = "propertyset";
	private static final String NODE_PROPERTY = "property";
	private static final String NODE_DATASET = "dataset";
	private static final String NODE_COLUMNS = "columns";
	private static final String NODE_COLUMN = "column";
	private static final String NODE_RECORDS = "records";
	private static final String NODE_RECORD = "record";
	private static final String NODE_FIELD = "field";
	private static final String NODE_CHILDREN = "children";
	private static final String NODE_CHILD = "child";

	// Attribute Names
	private static final String ATTR_NAME = "name";
	private static final String ATTR_KEY = "key";
	private static final String ATTR_VALUE = "value";

	private boolean inputCleanup;

	public static final String LATEST_SERIALIZATION_VERSION = "2.0";

	/**
	 * Version of the serialized payload.
	 */
	private String serializationVersion = LATEST_SERIALIZATION_VERSION;

	private HashSet allowedVersions = new HashSet(Arrays.asList(new String[] {
			"1.0", LATEST_SERIALIZATION_VERSION }));

	/**
	 * Uses default {@link #LATEST_SERIALIZATION_VERSION} version.
	 */
	public XMLSerializer() {
		this(LATEST_SERIALIZATION_VERSION);
	}

	public XMLSerializer(String newVersion) {
		if (!allowedVersions.contains(newVersion))
			throw new IllegalArgumentException("Invalid provided version '"+newVersion+"', supported versions include "+allowedVersions);

		serializationVersion = newVersion;
	}

	public XMLSerializer(String newVersion, boolean inputCleanup) {
		this(newVersion);
		this.inputCleanup = inputCleanup;
	}

	@Override
	public Message readMessage(InputStream inputStream)
			throws SerializationException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Do not resolve external entities from the received payload
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser saxParser = factory.newSAXParser();

			/**
			 * Use correct handler depending on our configured version
			 */
			if (serializationVersion.equals(LATEST_SERIALIZATION_VERSION)) {

				MessageHandler handler = new MessageHandler();
				saxParser.parse(inputStream, handler);
				return handler.getMessage();
			} else {
				MessageHandlerV1 handler = new MessageHandlerV1();
				saxParser.parse(inputStream, handler);
				return handler.getMessage();
			}

		} catch (ParserConfigurationException e) {
			throw new SerializationException(e);
		} catch (SAXException e) {
			throw new SerializationException(e);
		} catch (IOException e) {
			throw new SerializationException(e);
		}
	}

	@Override
	public void writeMessage(Message message, OutputStream outputStream)
			throws SerializationException {

		try {
			DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder documentBuilder = documentBuilderFactory
					.newDocumentBuilder();

			Document document = documentBuilder.newDocument();

			Element root = document.createElement(MESSAGE);
			root.setAttribute(MESSAGE_VERSION_ATTRIBUTE_NAME,
					serializationVersion);

			document.appendChild(root);

			addPropertySets(root, message);

			addDataTable(root, message.getDataTable());

			serializeXML(document, outputStream);

		} catch (ParserConfigurationException e) {
			throw new SerializationException(e);
		}
	}

	private void addPropertySets(Element parent, Message message) {
		Element propertySets = parent.getOwnerDocument().createElement(
				NODE_PROPERTY_SETS);
		parent.appendChild(propertySets);

		addPropertySet(propertySets, PS_CONTEXT, message.getContext());
		addPropertySet(propertySets, PS_OPTION, message.getOptions());
		addPropertySet(propertySets, PS_ERROR, ERROR_MESSAGE, message.getError());
	}

	private void addPropertySet(Element parent, String name, String key, String value) {
		Document document = parent.getOwnerDocument();
		if ((value == null) || (value.trim().length() <= 0))
			return;

		Element propertySet = document.createElement(NODE_PROPERTY_SET);
		parent.appendChild(propertySet);

		propertySet.setAttribute(ATTR_NAME, escape(name));

		addProperty(propertySet, key, value);
	}

	private void addPropertySet(Element parent, String name, Map properties) {
		Document document = parent.getOwnerDocument();
		if ((properties == null) || (properties.size() <= 0))
			return;

		Element propertySet = document.createElement(NODE_PROPERTY_SET);
		parent.appendChild(propertySet);

		propertySet.setAttribute(ATTR_NAME, escape(name));

		// Write out all of the properties
		Iterator iter = properties.keySet().iterator();
		while (iter.hasNext()) {
			String key = (String) iter.next();
			String value = (String) properties.get(key);
			addProperty(propertySet, key, value);
		}
	}

	private void addProperty(Element parent, String key, String value) {
		Document document = parent.getOwnerDocument();

		Element property = document.createElement(NODE_PROPERTY);
		parent.appendChild(property);

		property.setAttribute(ATTR_KEY, escape(key));
		property.setAttribute(ATTR_VALUE, escape(value));
	}

	private void addDataTable(Element parent, DataTable table) {
		Document document = parent.getOwnerDocument();

		Element dataset = document.createElement(NODE_DATASET);
		parent.appendChild(dataset);

		// Write out column names
		addColumns(dataset, table.getColumnNames());

		// Write out rows
		addDataRows(dataset, table.iterator());
	}

	private void addColumns(Element parent, String[] columnNames) {
		Document document = parent.getOwnerDocument();

		Element columns = document.createElement(NODE_COLUMNS);
		parent.appendChild(columns);

		for (int i = 0; i < columnNames.length; i++) {
			addColumn(columns, columnNames[i]);
		}
	}

	private void addColumn(Element parent, String name) {
		Document document = parent.getOwnerDocument();

		Element column = document.createElement(NODE_COLUMN);
		parent.appendChild(column);

		column.setAttribute(ATTR_NAME, escape(name));
	}

	private void addDataRows(Element parent, Iterator rows) {
		Document document = parent.getOwnerDocument();

		Element records = document.createElement(NODE_RECORDS);
		parent.appendChild(records);

		while (rows.hasNext()) {
			DataRow row = (DataRow) rows.next();
			addRow(records, row);
		}
	}

	private void addRow(Element parent, DataRow row) {
		Document document = parent.getOwnerDocument();

		Element record = document.createElement(NODE_RECORD);
		parent.appendChild(record);

		String[] values = row.getValues();
		for (int i = 0; i < values.length; i++) {
			addField(record, inputCleanup ? stripInvalidChars(values[i]) : values[i]);
		}
		// only if we're sending 2.0
		if (serializationVersion.equals(LATEST_SERIALIZATION_VERSION)) {
			addChildren(record, row);
		}
	}

	private String stripInvalidChars(String input) {
		if (input == null || input.equals(""))
			return input;
		
		Pattern invalidXMLChars = Pattern.compile(
                "[^" +
                "\u0009\n\r" +
                "\u0020-\uD7FF" +
                "\uE000-\uFFFD" +
                "\ud800\udc00-\udbff\udfff" +
                "]");
		return invalidXMLChars.matcher(input).replaceAll("");
	}

	private void addField(Element parent, String value) {
		Document document = parent.getOwnerDocument();

		Element field = document.createElement(NODE_FIELD);
		parent.appendChild(field);

		field.setAttribute(ATTR_VALUE, escape(value));
	}

	/**
	 * Serialize any Child tables associated with a row
	 */
	private void addChildren(Element parent, DataRow row) {
		if ((row.listChildNames() == null) || (row.listChildNames().size() <= 0))
			return;

		Document document = parent.getOwnerDocument();
		Element children = document.createElement(NODE_CHILDREN);
		parent.appendChild(children);

		Iterator iter = row.listChildNames().iterator();
		while (iter.hasNext()) {
			addChild(children, (String) iter.next(), row);
		}

	}

	private void addChild(Element parent, String childName, DataRow row) {

		Document document = parent.getOwnerDocument();

		Element child = document.createElement(NODE_CHILD);
		child.setAttribute(ATTR_NAME, escape(childName));
		parent.appendChild(child);

		DataTable theTable = new DataTable();
		theTable.addRows(row.getChildren(childName));

		addDataTable(child, theTable);
	}

	private void serializeXML(Document document, OutputStream outputStream)
			throws SerializationException {

		try {
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(
					outputStream, ENCODING);
			PrintWriter pw = new PrintWriter(outputStreamWriter);

			printNode(pw, "", document);		
			pw.flush();
		} catch (UnsupportedEncodingException e) {
			throw new SerializationException(e);
		}
	}

	private void printNode(PrintWriter pw, String indent, Node node) {
		switch (node.getNodeType()) {
		case Node.ELEMENT_NODE:
			String name = node.getNodeName();
			pw.print(indent + "<" + name);

			NamedNodeMap attributes = node.getAttributes();
			if (attributes != null) {
				for (int i = 0; i < attributes.getLength(); i++) {
					Node attr = attributes.item(i);
					pw.print(" " + attr.getNodeName() + "=\""
							+ attr.getNodeValue() + "\"");
				}
			}

			NodeList children = node.getChildNodes();
			if ((children == null) || (children.getLength() == 0))
				pw.println("/>");
			else {
				pw.println(">");

				for (int i = 0; i < children.getLength(); i++) {
					printNode(pw, indent + "  ", children.item(i));
				}

				pw.println(indent + "</" + name + ">");
			}
			break;

		case Node.CDATA_SECTION_NODE:
		case Node.TEXT_NODE:
			pw.print(node.getNodeValue());
			break;

		case Node.DOCUMENT_NODE:
			pw.println("<?xml version=\"1.0\" encoding=\"" + ENCODING + "\"?>");

			NodeList nodes = node.getChildNodes();
			if (nodes != null)
				for (int i = 0; i < nodes.getLength(); i++) {
					printNode(pw, "", nodes.item(i));
				}
			break;

		case Node.ENTITY_REFERENCE_NODE:
			pw.println("&" + node.getNodeName() + ";");
			break;

		case Node.PROCESSING_INSTRUCTION_NODE:
			pw.println("<?" + node.getNodeName() + " " + node.getNodeValue()
					+ "?>");
			break;

		case Node.DOCUMENT_TYPE_NODE:
			DocumentType docType = (DocumentType) node;
			pw.print("<!DOCTYPE " + docType.getName());
			if (docType.getPublicId() != null) {
				pw.print(" PUBLIC \"" + docType.getPublicId() + "\" ");
			} else {
				pw.print(" SYSTEM ");
			}
			pw.println("\"" + docType.getSystemId() + "\">");
			break;
		}
	}

	private String escape(String value) {
		String result = value;
		if ((value == null) || value.trim().length() == 0)
			return result;

		result = replaceAll(result, "&", "&amp;");
		result = replaceAll(result, "<", "&lt;");
		result = replaceAll(result, ">", "&gt;");
		result = replaceAll(result, "\"", "&quot;");
		result = replaceAll(result, "'", "&apos;");

		return result;
	}

	private String replaceAll(String string, String pattern, String replacement) {
		StringBuffer buff = new StringBuffer(string.length());
		int pos;
		int loc;
		for (pos = 0; (loc = string.indexOf(pattern, pos)) >= 0; pos = loc + 1) {
			buff.append(string.substring(pos, loc) + replacement);
		}
		buff.append(string.substring(pos));

		return buff.toString();
	}
}
