/*
 * Stores a row's values in an array sized to the column names given at construction, and its child
 * tables as row lists keyed by name. DataTable.newRow passes a fresh copy of the table's names, so
 * columns added to the table later don't reach rows that already exist.
 */
package com.g1.dcg.message;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * One row of a DataTable: a value per column and any number of named child tables.
 */
public class DataRow {

	private static final String STATUS_COLUMN = "Status";

	private String[] columnNames;
	private String[] values;
	private Map children = new LinkedHashMap();
	private StatusConverter statusConverter;

	DataRow(String[] columnNames) {
		this.columnNames = columnNames;
		this.values = new String[columnNames.length];
	}

	String[] getColumnNames() {
		return columnNames;
	}

	/**
	 * Sets the value of a column. While a status converter is set, a value for the "Status"
	 * column is passed through it.
	 */
	public void set(int index, String value) {
		// Matched by column name, so only a row with a "Status" column is converted; an index
		// outside the columns throws ArrayIndexOutOfBoundsException.
		if (statusConverter != null && STATUS_COLUMN.equals(columnNames[index])) {
			value = statusConverter.convertStatus(this, value);
		}
		values[index] = value;
	}

	/**
	 * Returns the value of a column.
	 */
	public String get(int index) {
		return values[index];
	}

	/**
	 * Sets value i into column i.
	 */
	public void setValues(String[] newValues) {
		// A shorter array leaves the later columns unchanged; a longer one throws.
		for (int i = 0; i < newValues.length; i++) {
			set(i, newValues[i]);
		}
	}

	/**
	 * Returns a copy of the values, one per column.
	 */
	public String[] getValues() {
		return (String[])values.clone();
	}

	/**
	 * Sets the rows of the named child table.
	 */
	public void setChildren(String name, List rows) {
		// Keeps the given list itself, not a copy, so later changes to that list show in this row.
		children.put(name, rows);
	}

	/**
	 * Returns the rows of the named child table, or null when there is none.
	 */
	public List getChildren(String name) {
		return (List)children.get(name);
	}

	/**
	 * Returns the names of the child tables, empty when there are none.
	 */
	public Set listChildNames() {
		// The live key set, in the order the names were first set.
		return children.keySet();
	}

	/**
	 * Sets the converter applied to the "Status" column by set and setValues; null clears it.
	 * Called through DataRowUtil.
	 */
	public void setStatusConverter(StatusConverter statusConverter) {
		this.statusConverter = statusConverter;
	}
}
