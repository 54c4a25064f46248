package com.ralnoro.dm.services.profile.server.model;

import com.ralnoro.dm.services.profile.spi.model.IReport;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * One report version of a profile job, read from the file &lt;reportId&gt;.json in the job's
 * folder: <code>{"runDate": "2014-05-01T10:00:00.000Z", "tables": [ ... ]}</code>. The id and
 * job id come from the file's name and folder.
 */
public class Report implements IReport
{
	/**
	 * These two are set after reading, from the file's name and folder, and overwrite any values
	 * in the file.
	 */
	public int id;
	public int jobId;
	/** When the profile job ran. */
	public Date runDate;
	/** The profiled tables; null when the report is sent without them. */
	public List<Table> tables = new ArrayList<Table>();
}
