package com.ralnoro.dm.mdm.model;

import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;

import java.util.List;

public class URLToolResult extends AbstractToolResult {

	private String urlString;

	public static final String URL_FIELD = "url";

	public URLToolResult() {
	}

	/**
	 * Creates a new instance taking the URL value from the first row of
	 * {@code response}.
	 * 
	 * @param outputFieldDefs
	 *            the output field definitions
	 * @param response
	 *            the response rows
	 */
	public URLToolResult(List<FieldDefinition> outputFieldDefs,
			List<DataRow> response) {
		super();
		// Null or empty response leaves urlString null; only the first row is read, so further
		// rows are ignored.
		if ((null != response) && response.size() > 0) {
			this.urlString = getFieldValue(URL_FIELD, outputFieldDefs,
					response.get(0));
		}
	}

	public String getURLString() {
		return urlString;
	}

	public void setURLString(String urlString) {
		this.urlString = urlString;
	}
}
