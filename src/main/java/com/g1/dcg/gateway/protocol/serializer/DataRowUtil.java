/*
 * Gives serializer code one static entry point for setting a row's status converter.
 */
package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.StatusConverter;

/**
 * Helpers for rows being read by the serializers.
 */
public class DataRowUtil {

	/**
	 * Sets the converter that the row's set and setValues apply to its "Status" column; null
	 * clears it.
	 */
	public static void setStatusConverter(DataRow row, StatusConverter statusConverter) {
		// Replaces any earlier converter; values already stored are not converted again.
		row.setStatusConverter(statusConverter);
	}
}
