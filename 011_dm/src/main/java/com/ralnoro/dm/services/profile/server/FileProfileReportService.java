package com.ralnoro.dm.services.profile.server;

import com.ralnoro.dm.services.profile.server.model.FieldDetail;
import com.ralnoro.dm.services.profile.server.model.Report;
import com.ralnoro.dm.services.profile.server.model.Table;
import com.ralnoro.dm.services.profile.server.model.TableHistory;
import com.ralnoro.dm.services.profile.spi.model.IFieldDetail;
import com.ralnoro.dm.services.profile.spi.model.IReport;
import com.ralnoro.dm.services.profile.spi.model.ITable;
import com.ralnoro.dm.services.profile.spi.model.ITableHistory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Reads the report versions of the profile jobs from their files (see
 * {@link AbstractFileProfileService} and {@link Report}).
 */
public class FileProfileReportService extends AbstractFileProfileService
{
	/**
	 * @return whether the job's job.json file exists
	 */
	public Boolean testProfileJobFile(int jobId)
	{
		return jobExists(jobId);
	}

	/**
	 * @return the latest report version of the job, without its tables unless populateTables;
	 *         null if the job has no report
	 */
	public IReport getLatestReportFromJobId(int jobId, boolean populateTables)
	{
		return getReportFromJobId(jobId, getLatestReportId(jobId), populateTables);
	}

	/**
	 * @return the report version, without its tables unless populateTables; null if there is none
	 */
	public IReport getReportFromJobId(int jobId, int reportId, boolean populateTables)
	{
		Report report = readReport(jobId, reportId);
		if (report != null && !populateTables)
			report.tables = null;
		return report;
	}

	/**
	 * @return the field of the table with the given id in the latest report version, or null
	 */
	public IFieldDetail getDetailsForField(int jobId, int tableId, String field)
	{
		Report report = (Report) getLatestReportFromJobId(jobId, true);
		if (report == null)
			return null;
		for (Table table : report.tables)
		{
			if (table.id != tableId)
				continue;
			for (FieldDetail fieldDetail : table.fields)
			{
				if (fieldDetail.name.equals(field))
					return fieldDetail;
			}
		}
		return null;
	}

	/**
	 * @return for each table of the report version (the latest when reportId is null), the table
	 *         in that version and in the versions before it, at most the given number of versions
	 *         in all; null if there is no such report
	 */
	public List<ITableHistory> getTableVersionsForJob(int jobId, Integer reportId, int versions)
	{
		if (reportId == null)
			reportId = getLatestReportId(jobId);
		Report report = readReport(jobId, reportId);
		if (report == null)
			return null;
		List<Report> reports = readVersions(jobId, reportId, versions);
		List<ITableHistory> histories = new ArrayList<ITableHistory>();
		for (Table table : report.tables)
			histories.add(new TableHistory(table.schema, table.name, findTable(reports, table.name, table.schema)));
		return histories;
	}

	/**
	 * @return the table in the report version (the latest when reportId is null) and in the
	 *         versions before it, newest first, at most the given number of versions in all; null
	 *         if there is no such report
	 */
	public List<ITable> getVersionsForTable(int jobId, Integer reportId, String table, String schema, int versions)
	{
		if (reportId == null)
			reportId = getLatestReportId(jobId);
		if (!getReportFile(jobId, reportId).isFile())
			return null;
		return findTable(readVersions(jobId, reportId, versions), table, schema);
	}

	/**
	 * Deletes report versions of a job.
	 * 
	 * @throws IOException if a report does not exist or cannot be deleted
	 */
	public void deleteProfileReports(int jobId, List<Integer> reportIds) throws IOException
	{
		for (Integer reportId : reportIds)
			Files.delete(getReportFile(jobId, reportId).toPath());
	}

	/**
	 * @return the highest report id of the job, or -1 if it has no report
	 */
	private int getLatestReportId(int jobId)
	{
		List<Integer> ids = getReportIds(jobId);
		return ids.isEmpty() ? -1 : ids.get(ids.size() - 1);
	}

	private File getReportFile(int jobId, int reportId)
	{
		return new File(getJobFolder(jobId), reportId + ".json");
	}

	private Report readReport(int jobId, int reportId)
	{
		File file = getReportFile(jobId, reportId);
		if (!file.isFile())
			return null;
		Report report = read(file, Report.class);
		report.id = reportId;
		report.jobId = jobId;
		for (Table table : report.tables)
		{
			table.reportId = reportId;
			table.runDate = report.runDate;
		}
		return report;
	}

	/**
	 * @return the existing report version and the versions before it, newest first, at most
	 *         the given number in all
	 */
	private List<Report> readVersions(int jobId, int reportId, int versions)
	{
		List<Report> reports = new ArrayList<Report>();
		List<Integer> ids = getReportIds(jobId);
		for (int i = ids.indexOf(reportId); i >= 0 && reports.size() < versions; i--)
			reports.add(readReport(jobId, ids.get(i)));
		return reports;
	}

	private static List<ITable> findTable(List<Report> reports, String table, String schema)
	{
		List<ITable> tables = new ArrayList<ITable>();
		for (Report report : reports)
		{
			for (Table candidate : report.tables)
			{
				if (candidate.name.equals(table) && Objects.equals(candidate.schema, schema))
					tables.add(candidate);
			}
		}
		return tables;
	}
}
