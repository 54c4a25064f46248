/*
 * Declares getters and setters for three lists of names: data services, batch jobs and profile
 * jobs.
 */
package com.ralnoro.dm.mdm.model;

import java.util.List;

public interface DmsProperties {

	public abstract List<String> getDataServices();

	public abstract void setDataServices(List<String> dataServices);

	public abstract List<String> getBatchJobs();

	public abstract void setBatchJobs(List<String> batchJobs);

	public abstract List<String> getProfileJobs();

	public abstract void setProfileJobs(List<String> profileJobs);

}
