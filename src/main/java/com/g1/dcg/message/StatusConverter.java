/*
 * Hook through which DataRow.set rewrites values stored in a "Status" column; it receives the row
 * being written as well as the value.
 */
package com.g1.dcg.message;

/**
 * Converts the value set into a row's "Status" column.
 */
public interface StatusConverter {

	/**
	 * Turns the success code "S" into an empty status and returns every other status, null
	 * included, unchanged.
	 */
	public static final StatusConverter DEFAULT = new StatusConverter() {
		public String convertStatus(DataRow row, String status) {
			// Calling equals on "S" also handles a null status.
			return "S".equals(status) ? "" : status;
		}
	};

	/**
	 * Returns the status to store in the given row.
	 */
	public String convertStatus(DataRow row, String status);
}
