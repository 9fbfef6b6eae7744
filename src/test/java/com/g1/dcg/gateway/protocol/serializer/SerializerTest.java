package com.g1.dcg.gateway.protocol.serializer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;
import com.g1.dcg.message.StatusConverter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

public class SerializerTest {

	static final String SPECIAL = "a&b<c>d\"e'f";

	/** A message with options, context, an error, two rows and a child table on the first row. */
	static Message sample() {
		Message msg = new Message();
		msg.putOption("opt", "1");
		msg.putContext("ctx", SPECIAL);
		msg.setError("broken");
		DataTable table = msg.getDataTable();
		table.addColumn("Name");
		table.addColumn("Status");
		DataTable child = new DataTable();
		child.addColumn("Line");
		child.addColumn("Zip");
		DataRow c = child.newRow();
		c.setValues(new String[] {"l1", "z1"});
		child.addRow(c);
		DataRow r1 = table.newRow();
		r1.setValues(new String[] {SPECIAL, "S"});
		r1.setChildren("addr", child.getRows());
		table.addRow(r1);
		DataRow r2 = table.newRow();
		r2.setValues(new String[] {"two", "F"});
		table.addRow(r2);
		return msg;
	}

	static Message roundTrip(Serializer s, Message msg) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		s.writeMessage(msg, out);
		ByteArrayInputStream in = new ByteArrayInputStream(out.toByteArray());
		Message back = s.readMessage(in);
		assertEquals("whole stream read", 0, in.available());
		return back;
	}

	static void check(Message back, boolean children) {
		assertEquals("1", back.getOptions().get("opt"));
		assertEquals(SPECIAL, back.getContext().get("ctx"));
		assertEquals("broken", back.getError());
		DataTable t = back.getDataTable();
		assertEquals(Arrays.asList(new String[] {"Name", "Status"}), Arrays.asList(t.getColumnNames()));
		assertEquals(2, t.getRowCount());
		DataRow r1 = (DataRow)t.getRows().get(0);
		// ClientCompatStatusConverter keeps "S" and hands "F" to DEFAULT unchanged
		assertEquals(Arrays.asList(new String[] {SPECIAL, "S"}), Arrays.asList(r1.getValues()));
		assertEquals(Arrays.asList(new String[] {"two", "F"}),
				Arrays.asList(((DataRow)t.getRows().get(1)).getValues()));
		if (children) {
			DataTable child = new DataTable(r1.getChildren("addr"));
			assertEquals(Arrays.asList(new String[] {"Line", "Zip"}), Arrays.asList(child.getColumnNames()));
			assertEquals("z1", ((DataRow)child.getRows().get(0)).get(1));
		} else {
			assertTrue(r1.listChildNames().isEmpty());
		}
	}

	@Test
	public void utf8RoundTripsBothVersions() throws Exception {
		check(roundTrip(new UTF8Serializer("2.0"), sample()), true);
		check(roundTrip(new UTF8Serializer("1.0"), sample()), false);
	}

	@Test
	public void xmlRoundTripsBothVersions() throws Exception {
		check(roundTrip(new XMLSerializer("2.0"), sample()), true);
		check(roundTrip(new XMLSerializer("1.0"), sample()), false);
	}

	@Test
	public void defaultStatusConverterEmptiesSuccess() {
		DataTable t = new DataTable();
		t.addColumn("Status");
		DataRow row = t.newRow();
		DataRowUtil.setStatusConverter(row, StatusConverter.DEFAULT);
		row.set(0, "S");
		assertEquals("", row.get(0));
		DataRowUtil.setStatusConverter(row, null);
		row.set(0, "S");
		assertEquals("S", row.get(0));
	}

	@Test
	public void inputCleanupStripsControlCharacters() throws Exception {
		Message msg = new Message();
		msg.getDataTable().addColumn("Name");
		DataRow row = msg.getDataTable().newRow();
		row.set(0, "a\u0001b");
		msg.getDataTable().addRow(row);
		try {
			roundTrip(new XMLSerializer("2.0", false), msg);
			fail("control character read without cleanup");
		} catch (SerializationException e) {
			// expected
		}
		Message back = roundTrip(new XMLSerializer("2.0", true), msg);
		assertEquals("ab", ((DataRow)back.getDataTable().getRows().get(0)).get(0));
	}

	static void assertReadFails(String propertySet) throws Exception {
		String xml = "<message version=\"2.0\"><propertysets>" + propertySet
				+ "</propertysets><dataset><columns/><records/></dataset></message>";
		try {
			new XMLSerializer().readMessage(new ByteArrayInputStream(xml.getBytes("UTF-8")));
			fail("read " + propertySet);
		} catch (SerializationException e) {
			// expected
		}
	}

	@Test
	public void xmlRejectsUnknownPropertySetAndErrorKey() throws Exception {
		assertReadFails("<propertyset name=\"other\"><property key=\"k\" value=\"v\"/></propertyset>");
		assertReadFails("<propertyset name=\"error\"><property key=\"k\" value=\"v\"/></propertyset>");
	}
}
