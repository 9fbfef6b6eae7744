/*
 * Carries a request or reply: context and option maps of strings, an error text and one DataTable.
 * The getters return the live maps and table, so callers fill a message through them, as the
 * example does with getDataTable.
 */
package com.g1.dcg.message;

import java.util.HashMap;
import java.util.Map;

/**
 * A message passed to and returned from a service: context and option properties, an optional
 * error text and a table of data.
 */
public class Message {

	private Map context = new HashMap();
	private Map options = new HashMap();
	/**
	 * Null until set; isErrorMessage treats "" as no error as well.
	 */
	private String error;
	private DataTable dataTable = new DataTable();

	/**
	 * Sets one context property.
	 */
	public void putContext(String key, String value) {
		context.put(key, value);
	}

	/**
	 * Adds all entries of the given map to the context.
	 */
	public void putContext(Map entries) {
		// Keys already present are overwritten.
		context.putAll(entries);
	}

	/**
	 * Returns the context properties.
	 */
	public Map getContext() {
		return context;
	}

	/**
	 * Sets one option.
	 */
	public void putOption(String key, String value) {
		options.put(key, value);
	}

	/**
	 * Returns the options.
	 */
	public Map getOptions() {
		return options;
	}

	/**
	 * Returns the error text, or null when there is none.
	 */
	public String getError() {
		return error;
	}

	/**
	 * Sets the error text.
	 */
	public void setError(String error) {
		this.error = error;
	}

	/**
	 * Returns the table of data.
	 */
	public DataTable getDataTable() {
		return dataTable;
	}

	/**
	 * Replaces the table of data.
	 */
	public void setDataTable(DataTable dataTable) {
		this.dataTable = dataTable;
	}
}
