/*
 * Command-line client that builds one request from its arguments, sends it to the service named by
 * the first argument, and prints each reply row's values and child table names. The argument loop
 * ends before connect, so every connection property is set before the connection opens.
 */
package com.g1.dcg.example;

import com.g1.dcg.client.Server;
import com.g1.dcg.client.Service;
import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.DataTable;
import com.g1.dcg.message.Message;

import java.util.Arrays;
import java.util.Iterator;

/**
 * Plays the library's caller: SERVICE [name=value ...] [value ...]. Arguments with "=" are
 * connection properties named in Connection; the others become rows of a one-column table "Name".
 */
public class ServiceExample {

	/**
	 * Connects, sends the message to the service, prints the reply's rows and disconnects.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			System.err.println("usage: SERVICE [name=value ...] [value ...]");
			System.exit(2);
		}
		Server server = new Server();
		Message request = new Message();
		DataTable table = request.getDataTable();
		table.addColumn("Name");
		for (int i = 1; i < args.length; i++) {
			int eq = args[i].indexOf('=');
			// Splits at the first "=", so "a=b=c" sets property a to "b=c". A leading "=" gives eq
			// 0, so "=x" becomes a row value, not a property.
			if (eq > 0) {
				server.setConnectionProperty(args[i].substring(0, eq), args[i].substring(eq + 1));
			} else {
				DataRow row = table.newRow();
				row.set(0, args[i]);
				table.addRow(row);
			}
		}
		try {
			server.connect();
			Service service = server.getService(args[0]);
			Message reply = service.process(request);
			for (Iterator rows = reply.getDataTable().iterator(); rows.hasNext();) {
				DataRow row = (DataRow)rows.next();
				System.out.println(Arrays.asList(row.getValues()) + " children " + row.listChildNames());
			}
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			// Runs even when connect threw, so disconnect may be called on a server that never
			// connected.
			server.disconnect();
		}
	}
}
