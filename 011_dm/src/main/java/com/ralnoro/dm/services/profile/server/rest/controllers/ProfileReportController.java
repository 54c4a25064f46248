package com.ralnoro.dm.services.profile.server.rest.controllers;

import com.ralnoro.dm.services.profile.server.FileProfileReportService;
import com.ralnoro.dm.services.profile.spi.model.IFieldDetail;
import com.ralnoro.dm.services.profile.spi.model.IReport;
import com.ralnoro.dm.services.profile.spi.model.ITable;
import com.ralnoro.dm.services.profile.spi.model.ITableHistory;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 *	Controller service to expose report and profile job data via a 
 *  REST endpoint.
 */
@RequestMapping("/profilereport")
@Controller
public class ProfileReportController {

	private Logger _logger = LoggerFactory.getLogger(ProfileReportController.class);
	
	
	@Autowired
	private FileProfileReportService _fileProfileReportService;
	
	
	
	
	
	/**
	 * Gets the latest report data for a profile job.
	 * 
	 * @param jobId The profile jobs Id its used to locate the job file
	 * @param populateTables A boolean value indicating whether table details should be loaded
	 * @return A ResponseEntity containing the profiling report and status data.
	 */
	@RequestMapping(method=RequestMethod.GET,value="/{jobId}/job")
	public @ResponseBody ResponseEntity<IReport>  getLatestProfileReportByJobPath(@PathVariable int jobId, @RequestParam(value="populatetables", required=false, defaultValue="true") boolean populateTables) {
		IReport report = null;
		if (testProfileJobFile(jobId).getBody() != null) {
			report = _fileProfileReportService.getLatestReportFromJobId(jobId, populateTables);
			if (report != null) {
				return new ResponseEntity<IReport>(report, HttpStatus.OK);	
			}
			else {
				// no valid report
				return new ResponseEntity<IReport>((IReport)null, HttpStatus.NOT_FOUND);
			}
		}
		else {
			// couldnt find job
			return new ResponseEntity<IReport>(report, HttpStatus.BAD_REQUEST);
		}
	}

	
	
	
	/**
	 * Tests for the existence of a job on the filesystem.
	 * 
	 * @param jobId The SAS profile job id for which a job file will be searched for.
	 * 
	 * @return A response entity containing the job status boolean.
	 */
	@RequestMapping(method=RequestMethod.GET,value="/file/job/test")
	public @ResponseBody ResponseEntity<Boolean> testProfileJobFile(@RequestParam(value="jobid", required=true) int jobId) {
		Boolean exists = false;
		exists = _fileProfileReportService.testProfileJobFile(jobId);
		if (exists) {
			return new ResponseEntity<Boolean>(exists, HttpStatus.OK);		
		}
		else {
			return new ResponseEntity<Boolean>((Boolean)null, HttpStatus.NOT_FOUND);
		}
	}

	
	
	
	/**
	 * Gets a specific report for a profile job.
	 * 
	 * @param jobId The profile jobs Id its used to locate the job file
	 * @param reportId The specific reportId to load the report from
	 * @param populateTables A boolean value indicating whether table details should be loaded
	 * 
	 * @return A ResponseEntity containing the profiling report and status data.
	 */
	@RequestMapping(method=RequestMethod.GET,value="/{jobId}/report")
	public @ResponseBody ResponseEntity<IReport>  getProfileReportById(@PathVariable int jobId, @RequestParam(value="id", required=true) int reportId, @RequestParam(value="populatetables", required=false, defaultValue="true") boolean populateTables) {
		IReport report = null;
		if (testProfileJobFile(jobId).getBody() != null) {
			report = _fileProfileReportService.getReportFromJobId(jobId, reportId, populateTables);
			if (report != null) {
				return new ResponseEntity<IReport>(report, HttpStatus.OK);	
			}
			else {
				// no valid report
				return new ResponseEntity<IReport>((IReport)null, HttpStatus.NOT_FOUND);
			}
		}
		else {
			// job id has no corresponding file data
			return new ResponseEntity<IReport>(report, HttpStatus.BAD_REQUEST);
		}
	}

	
	
	
	/**
	 * Returns Field details from a provided job,table and field name combination.
	 * 
	 * @param jobId The identification of the active profile job
	 * @param tableId The table id to find the field property
	 * @param fieldName The name of the field to find the field property details
	 * 
	 * @return the report field property details for the provided input params
	 */
	@RequestMapping(method=RequestMethod.GET,value="/{jobId}/table/{tableId}/field/{fieldName}")
	public @ResponseBody ResponseEntity<IFieldDetail>  getFieldDetailsById(@PathVariable int jobId, @PathVariable int tableId, @PathVariable String fieldName) {
		IFieldDetail result = null;
		if (testProfileJobFile(jobId).getBody() != null) {

			result = _fileProfileReportService.getDetailsForField(jobId, tableId, fieldName);
			if (result != null) {
				return new ResponseEntity<IFieldDetail>(result, HttpStatus.OK);	
			}
			else {
				// no report data
				return new ResponseEntity<IFieldDetail>((IFieldDetail)null, HttpStatus.NOT_FOUND);
			}
			
		}
		else {
			// no valid report as a result
			return new ResponseEntity<IFieldDetail>(result, HttpStatus.BAD_REQUEST);
		}
	}

	
	
	
	/**
	 * Retrieve historical tables for a profile job.
	 * 
	 * @param jobId The identification of the active profile job
	 * @param reportPathId The identification of the report to use to find prior versions
	 * @param numberOfVersions The number of report versions to load data for
	 * 
	 * @return the table versions in prior profile jobs
	 */
	@RequestMapping(method=RequestMethod.GET,value="/{jobId}/history")
	public @ResponseBody ResponseEntity<List<ITableHistory>>  getHistoricalTableDataForJob(@PathVariable int jobId, @RequestParam(value="reportId", required=false) Integer reportPathId , @RequestParam(value="versions", required=false, defaultValue="10") int numberOfVersions) {

		List<ITableHistory> tables = null;
		if (testProfileJobFile(jobId).getBody() != null) {
			tables = _fileProfileReportService.getTableVersionsForJob(jobId, reportPathId, numberOfVersions);
			if (tables != null) {
				return new ResponseEntity<List<ITableHistory>>(tables, HttpStatus.OK);
			}
			else {
			// no report data
				return new ResponseEntity<List<ITableHistory>>((List<ITableHistory>)null, HttpStatus.NOT_FOUND);	
			}
		}
		else {
			// no file for the job id specified
			return new ResponseEntity<List<ITableHistory>>(tables, HttpStatus.BAD_REQUEST);
		}
	}
	
	
	
	
	/**
	 * Retrieve historical data across multiple versions of a table.
	 * 
	 * @param jobId The identification of the active profile job
	 * @param schemaName The name of the schema for the table of interest
	 * @param tableName The name of the table to retrieve profile data for
	 * @param reportId The identification of the report
	 * @param numberOfVersions The number of report versions to load data for
	 * 
	 * @return the result of multiple versions for a table
	 */
	@RequestMapping(method=RequestMethod.GET,value="/{jobId}/schema/{schemaName}/table/{tableName}/history")
	public @ResponseBody ResponseEntity<List<ITable>>  getHistoricalTableData(@PathVariable int jobId, @PathVariable String schemaName, @PathVariable String tableName,  @RequestParam(value="reportId", required=false) Integer reportId , @RequestParam(value="versions", required=false, defaultValue="10") int numberOfVersions) {

		List<ITable> tables = null;
		if (testProfileJobFile(jobId).getBody() != null) {
			tables = _fileProfileReportService.getVersionsForTable(jobId, reportId, tableName, schemaName, numberOfVersions);
			if (tables != null) {
				return new ResponseEntity<List<ITable>>(tables, HttpStatus.OK);
			}
			else {
			// no table data found for the report
				return new ResponseEntity<List<ITable>>((List<ITable>)null, HttpStatus.NOT_FOUND);	
			}
		}
		else {
			// no corresponding job id for the id specified
			return new ResponseEntity<List<ITable>>(tables, HttpStatus.BAD_REQUEST);
		}
	}

	
	
	
	/**
	 * Deletes specific versions of a report.
	 * 
	 * @param jobId The identification of the active profile job
	 * @param reportIds A list of report ids to delete from the profile job 
	 * 
	 * @return the HTTP status of the request.
	 */
	@RequestMapping(value = "/", method = RequestMethod.DELETE)
	public @ResponseBody ResponseEntity<String> deleteReportVersions(@RequestParam(value = "jobId") int jobId, @RequestBody List<Integer> reportIds)
	{
		try
		{
			_fileProfileReportService.deleteProfileReports(jobId, reportIds);
			return new ResponseEntity<String>(HttpStatus.NO_CONTENT);
		} 
		catch (Exception ex)
		{
			throw new RuntimeException(ex);
		}
	}	

}
