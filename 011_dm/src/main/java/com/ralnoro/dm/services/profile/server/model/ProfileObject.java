package com.ralnoro.dm.services.profile.server.model;

import com.ralnoro.dm.services.profile.spi.model.IProfileObject;

import java.util.List;

/**
 * A profile job: its name and description come from the job's job.json file, its id from the
 * name of the job's folder, its report ids from the report files in that folder.
 */
public class ProfileObject implements IProfileObject
{
	/**
	 * Not read from job.json; set from the folder name after reading.
	 */
	public int id;
	public String name;
	public String description;
	/** The ids of the job's report versions, oldest first. */
	public List<Integer> reportIds;
}
