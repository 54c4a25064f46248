package com.ralnoro.dm.services.profile.spi;

import com.ralnoro.dm.services.profile.spi.model.IProfileObject;

import java.io.IOException;
import java.util.List;

/**
 * Lists and deletes the profile jobs.
 */
public interface IProfileExplorerService
{
	/**
	 * @return all profile jobs
	 */
	List<IProfileObject> getProfileObjects();

	/**
	 * Deletes a profile job with its reports and comments.
	 * 
	 * @param jobId the id of the job
	 * @throws IOException if the job cannot be deleted
	 */
	void deleteProfileObject(int jobId) throws IOException;
}
