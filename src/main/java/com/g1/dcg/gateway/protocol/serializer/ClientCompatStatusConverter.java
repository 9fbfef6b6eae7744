package com.g1.dcg.gateway.protocol.serializer;

import com.g1.dcg.message.DataRow;
import com.g1.dcg.message.StatusConverter;

/**
 * 
 * A modified status converter that leaves the "S" status unchanged and
 * converts every other status with the default converter.
 *
 */
class ClientCompatStatusConverter implements StatusConverter {

	/**
	 * "S" passes through unchanged. Every other status, including null, goes to
	 * StatusConverter.DEFAULT.
	 */
	public String convertStatus(DataRow row, String status) {
		if ("S".equals(status))
			return status;
		else
			return StatusConverter.DEFAULT.convertStatus(row,status);
	}
	
}
