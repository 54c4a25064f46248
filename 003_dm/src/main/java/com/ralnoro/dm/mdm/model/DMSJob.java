package com.ralnoro.dm.mdm.model;

/**
 * A job held by the DM server: its name, its folder (with the trailing slash) and its type,
 * "D" data job, "B" batch job or "P" process job.
 */
public class DMSJob {

	private String name;

	private String folder;

	private String type;

	public DMSJob() {
	}

	/**
	 * All three are Strings, so a swapped argument order still compiles.
	 */
	public DMSJob(String name, String folder, String type) {
		this.name = name;
		this.folder = folder;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFolder() {
		return folder;
	}

	/**
	 * Include the trailing slash, so that folder + name gives the full path, e.g. "/batch/" +
	 * "job1".
	 */
	public void setFolder(String folder) {
		this.folder = folder;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
}
