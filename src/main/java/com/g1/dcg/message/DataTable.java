/*
 * Keeps column names and rows as two lists. Each row holds its own names from newRow, and addRow
 * doesn't check them against the table. The list constructor rebuilds a table from a bare row
 * list, such as the one DataRow.getChildren returns.
 */
package com.g1.dcg.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A table of named columns and rows of string values.
 */
public class DataTable {

	private List columns = new ArrayList();
	private List rows = new ArrayList();

	/**
	 * Builds an empty table.
	 */
	public DataTable() {
	}

	/**
	 * Builds a table holding the given rows, with the column names of those rows.
	 */
	public DataTable(List rows) {
		addRows(rows);
	}

	/**
	 * Adds a column at the end.
	 */
	public void addColumn(String name) {
		columns.add(name);
	}

	/**
	 * Returns a new row with this table's columns. The row is not added to the table.
	 */
	public DataRow newRow() {
		return new DataRow(getColumnNames());
	}

	/**
	 * Adds a row at the end.
	 */
	public void addRow(DataRow row) {
		rows.add(row);
	}

	/**
	 * Adds all the given rows. A table with no columns takes the column names of the first row.
	 */
	public void addRows(List newRows) {
		// Names come from the first row only when the table has none. Given rows built with "Line"
		// and "Zip", an empty table gets those two columns; an empty list adds none.
		if (columns.isEmpty() && !newRows.isEmpty()) {
			String[] names = ((DataRow)newRows.get(0)).getColumnNames();
			for (int i = 0; i < names.length; i++) {
				addColumn(names[i]);
			}
		}
		rows.addAll(newRows);
	}

	/**
	 * Returns the list of rows.
	 */
	public List getRows() {
		// The live list, so changes made through it change the table.
		return rows;
	}

	/**
	 * Returns the column names in order.
	 */
	public String[] getColumnNames() {
		return (String[])columns.toArray(new String[columns.size()]);
	}

	/**
	 * Returns the number of rows.
	 */
	public int getRowCount() {
		return rows.size();
	}

	/**
	 * Returns an iterator over the rows.
	 */
	public Iterator iterator() {
		return rows.iterator();
	}
}
