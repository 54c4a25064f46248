package com.ralnoro.dm.services.profile.server;

import com.ralnoro.dm.services.profile.server.model.ProfileObject;
import com.ralnoro.dm.services.profile.spi.IProfileExplorerService;
import com.ralnoro.dm.services.profile.spi.model.IProfileObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.io.FileUtils;

/**
 * Lists and deletes the profile jobs kept in the profile folder (see
 * {@link AbstractFileProfileService}).
 */
public class FileProfileExplorerService extends AbstractFileProfileService implements IProfileExplorerService
{
	/**
	 * @return the jobs whose folder holds a job.json file, by id
	 */
	@Override
	public List<IProfileObject> getProfileObjects()
	{
		// A TreeMap orders the jobs by numeric id, whatever order list() gives.
		Map<Integer, IProfileObject> objects = new TreeMap<Integer, IProfileObject>();
		// This is null when the profile folder is missing, which gives an empty list.
		String[] names = getFolder().list();
		if (names != null)
		{
			for (String name : names)
			{
				// Names are checked for digits before parseInt, so other folders are skipped.
				if (!name.matches("\\d+") || !jobExists(Integer.parseInt(name)))
					continue;
				int jobId = Integer.parseInt(name);
				ProfileObject object = read(new File(getJobFolder(jobId), JOB_FILE), ProfileObject.class);
				// The id and report ids are not in job.json. They come from the folder.
				object.id = jobId;
				object.reportIds = getReportIds(jobId);
				objects.put(jobId, object);
			}
		}
		return new ArrayList<IProfileObject>(objects.values());
	}

	/**
	 * Deletes the job's folder with its reports and comments.
	 * 
	 * @throws IOException if there is no such job or its folder cannot be deleted
	 */
	@Override
	public void deleteProfileObject(int jobId) throws IOException
	{
		// A folder without job.json is not deleted.
		if (!jobExists(jobId))
			throw new IOException("No profile job " + jobId);
		// Deletes the comments file with the reports.
		FileUtils.deleteDirectory(getJobFolder(jobId));
	}
}
