package com.ralnoro.dm.services.profile.server.model;

import com.ralnoro.dm.services.profile.spi.model.ITable;
import com.ralnoro.dm.services.profile.spi.model.ITableHistory;

import java.util.List;

/**
 * One table of a report with its versions in that report and the report versions before it.
 */
public class TableHistory implements ITableHistory
{
	public final String schema;
	public final String name;
	/** The table in each report version, newest first. */
	public final List<ITable> versions;

	/**
	 * The list is held as given. When built by FileProfileReportService, it starts with the table
	 * from the requested report.
	 */
	public TableHistory(String schema, String name, List<ITable> versions)
	{
		this.schema = schema;
		this.name = name;
		this.versions = versions;
	}
}
