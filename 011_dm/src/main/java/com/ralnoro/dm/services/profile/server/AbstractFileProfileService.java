package com.ralnoro.dm.services.profile.server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.springframework.dao.DataAccessResourceFailureException;

/**
 * Base of the profile services that keep the profile jobs in a folder (the "folder" setting),
 * one sub-folder per job, named by the job id:
 * 
 * <pre>
 * &lt;folder&gt;/&lt;jobId&gt;/job.json          the job: {"name": "...", "description": "..."}
 * &lt;folder&gt;/&lt;jobId&gt;/&lt;reportId&gt;.json   one report version (see Report), the highest id is the latest
 * &lt;folder&gt;/&lt;jobId&gt;/comments.json     the comments on the job
 * </pre>
 * 
 * The files are JSON, read and written with Jackson.
 */
public abstract class AbstractFileProfileService
{
	/** The file, in a job's folder, that tells that the job exists and describes it. */
	protected static final String JOB_FILE = "job.json";

	/**
	 * Matches only whole names made of digits plus ".json", so job.json and comments.json are
	 * never taken for reports.
	 */
	private static final Pattern REPORT_FILE = Pattern.compile("(\\d+)\\.json");

	/**
	 * Keys in the files that the model classes lack are ignored instead of failing the read.
	 */
	protected final ObjectMapper _mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	private File _folder;

	/**
	 * @param folder the folder that holds the profile jobs
	 */
	public void setFolder(String folder)
	{
		// Must be set before any other method is called; until then the folder is null.
		_folder = new File(folder);
	}

	protected File getFolder()
	{
		return _folder;
	}

	protected File getJobFolder(int jobId)
	{
		return new File(_folder, String.valueOf(jobId));
	}

	protected boolean jobExists(int jobId)
	{
		// A folder without job.json is not a job, even when it holds reports.
		return new File(getJobFolder(jobId), JOB_FILE).isFile();
	}

	/**
	 * @return the ids of the report versions of a job, oldest first
	 */
	protected List<Integer> getReportIds(int jobId)
	{
		List<Integer> ids = new ArrayList<Integer>();
		// list() gives null when the job's folder is missing or is not a directory, and that
		// yields an empty list.
		String[] names = getJobFolder(jobId).list();
		if (names != null)
		{
			for (String name : names)
			{
				Matcher matcher = REPORT_FILE.matcher(name);
				if (matcher.matches())
					ids.add(Integer.valueOf(matcher.group(1)));
			}
		}
		// The order of list() is unspecified, and this sort is numeric, so 10.json comes after
		// 9.json.
		Collections.sort(ids);
		return ids;
	}

	protected <T> T read(File file, Class<T> type)
	{
		try
		{
			// Malformed JSON also ends up in the catch, because Jackson's parse errors are
			// IOExceptions.
			return _mapper.readValue(file, type);
		}
		catch (IOException e)
		{
			// a data access failure: DataErrorExceptionResolver answers it without the file's name
			throw new DataAccessResourceFailureException("Cannot read " + file, e);
		}
	}
}
