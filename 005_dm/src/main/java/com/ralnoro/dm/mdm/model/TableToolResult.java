package com.ralnoro.dm.mdm.model;

import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

/**
 * The Class TableToolResult provides a common representation of what is essentially a 2 dimensional matrix of string values, similar to
 * a 2 dimensional cursor.
 */
public class TableToolResult extends AbstractToolResult {

	/**
	 * Column names in field definition order.
	 */
	private List<String> headerColumns = new ArrayList<String>();
	/**
	 * One string array per response row.
	 */
	private List<String[]> dataRows = new ArrayList<String[]>();

	/**
	 * Instantiates a new table tool result.
	 */
	public TableToolResult() {
		super();
	}

	/**
	 * Instantiates a new table tool result.
	 *
	 * @param fieldDefns the field defns
	 * @param response the response
	 */
	public TableToolResult(List<FieldDefinition> fieldDefns, List<DataRow> response) {
		super();
		// Null field definitions are skipped, so header count can be less than the number of
		// definitions.
		for (FieldDefinition fd : fieldDefns){
			if (fd != null){
				this.headerColumns.add(fd.getName());
			}

		}
		// Null rows and rows without values are skipped; neither list may itself be null.
		for (DataRow row : response) {
			if (row != null && row.getValues() != null){
				// Row arrays are not checked against the header width.
				this.dataRows.add(row.getValues().toArray(new String[0]));
			}
		}
	}

	/**
	 * Gets the header names.
	 *
	 * @return the headerNames
	 */
	public List<String> getHeaderColumns() {
		return this.headerColumns;
	}

	/**
	 * Sets the header names.
	 *
	 * @param headerColumns the headerNames to set
	 */
	public void setHeaderColumns(List<String> headerColumns) {
		this.headerColumns = headerColumns;
	}

	/**
	 * Gets the data.
	 *
	 * @return the data
	 */
	public List<String[]> getDataRows() {
		return dataRows;
	}

	/**
	 * Sets the data.
	 *
	 * @param dataRows the data to set
	 */
	public void setDataRows(List<String[]> dataRows) {
		this.dataRows = dataRows;
	}

	/**
	 * Gets the number of column.
	 *
	 * @return the numberOfColumn
	 */
	public int getNumberOfColumns() {
		// Counts header names, not the width of any data row.
		return this.headerColumns.size();
	}

	/**
	 * Gets the number of data rows.
	 *
	 * @return the numberOfDataRows
	 */
	public int getNumberOfDataRows() {
		return this.dataRows.size();
	}



}
