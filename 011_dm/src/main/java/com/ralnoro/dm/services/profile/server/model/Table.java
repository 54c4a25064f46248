package com.ralnoro.dm.services.profile.server.model;

import com.ralnoro.dm.services.profile.spi.model.ITable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The profile results of one table in a report:
 * <code>{"id": 1, "schema": "dbo", "name": "CUSTOMERS", "rowCount": 1000, "fields": [ ... ]}</code>.
 * The report id and run date are those of the report the table was read from.
 */
public class Table implements ITable
{
	/** The id of the table within the report. */
	public int id;
	public String schema;
	public String name;
	public long rowCount;
	/**
	 * A table without "fields" in its JSON reads as having none.
	 */
	public List<FieldDetail> fields = new ArrayList<FieldDetail>();
	/**
	 * These two are not taken from the table's JSON; readReport sets them from the report the
	 * table was read from.
	 */
	public int reportId;
	public Date runDate;
}
