package com.ralnoro.dm.mdm.model;

import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;

import java.util.List;

/**
 * The Class StatusToolResult is a simple wrapper around a simple String value. This is intended to be used to encapsulate the results
 * of a tool that returns only the status of the invocation.
 */
public class StatusToolResult extends AbstractToolResult {
	/**
	 * Status reported by the tool; stays null when the response has no rows.
	 */
	private String statusString;

	/**
	 * Output field name read for the status value.
	 */
	public static final String STATUS_FIELD = "status";

	/**
	 * Instantiates a new status tool result.
	 */
	public StatusToolResult() {
		super();
	}

	/**
	 * Instantiates a new status tool result.
	 *
	 * @param outputFieldDefs the output field defs
	 * @param response the response
	 */
	public StatusToolResult(List<FieldDefinition> outputFieldDefs, List<DataRow> response) {
		super();
		// Null or empty response leaves the status unset instead of failing.
		if (null != response && response.size() > 0) {
			// Reads only the first row; any further rows are ignored.
			this.statusString =
				getFieldValue(STATUS_FIELD, outputFieldDefs, response.get(0));
		}
	}

	/**
	 * Gets the status string.
	 *
	 * @return the statusString
	 */
	public String getStatusString() {
		return statusString;
	}

	/**
	 * Sets the status string.
	 *
	 * @param statusString the statusString to set
	 */
	public void setStatusString(String statusString) {
		this.statusString = statusString;
	}

}
