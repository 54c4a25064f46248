/*
 * Holds three lists of names, for data services, batch jobs and profile jobs, behind the
 * DmsProperties getters and setters, with no checks or defaults, so each getter returns null until
 * its setter runs.
 */
package com.ralnoro.dm.mdm.model.impl;

import com.ralnoro.dm.mdm.model.DmsProperties;

import java.util.List;

public class DmsPropertiesImpl implements DmsProperties {

	private List<String> dataServices;

	private List<String> batchJobs;

	private List<String> profileJobs;

	@Override
	public List<String> getDataServices() {
		return dataServices;
	}

	@Override
	public void setDataServices(List<String> collection) {
		// Keeps the caller's list itself, so later changes to that list show through the getter.
		this.dataServices = collection;
	}

	@Override
	public List<String> getBatchJobs() {
		return batchJobs;
	}

	@Override
	public void setBatchJobs(List<String> collection) {
		this.batchJobs = collection;
	}

	@Override
	public List<String> getProfileJobs() {
		return profileJobs;
	}

	@Override
	public void setProfileJobs(List<String> collection) {
		this.profileJobs = collection;
	}

}
