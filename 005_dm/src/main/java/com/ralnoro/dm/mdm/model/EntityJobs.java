/*
 * Names each entity job kind and ties it to a template file name, which asTemplateName returns;
 * each of the fifteen constants passes its name through the one-argument constructor.
 */
package com.ralnoro.dm.mdm.model;

public enum EntityJobs {
	AddUpdate("add_update_ET.djf"),
	Archive("mdm_archive_ET.djf"),
	QuerySurvivor("mdm_query_survivor_ET.ddf"),
	QueryRelationship("mdm_query_relationship_ET.ddf"),
	QueryCluster("mdm_query_cluster_ET.ddf"),
	Standardize("mdm_stnd_ET.ddf"),
	Extract("mdm_extract_ET.ddf"),
	Survive("mdm_survive_ET.ddf"),
	Add("mrm_add_ET.ddf"),
	Move("mrm_move_ET_records.ddf"),
	RevertMove("mrm_revert_move_ET.ddf"),
	ReadRemediationRecord("mrm_read_remediation_ET.ddf"),
	WriteTransientRecord("mrm_write_ET.ddf"),
	ReadWorkflowRecord("mrm_read_workflow_ET.ddf"),
	Cluster("mdm_cluster_ET.ddf")
	;
	
	private String templateName;
	
	private EntityJobs() {}
	
	private EntityJobs(String templateName) {
		this.templateName = templateName;
	}
	
	public String asTemplateName() {
		return this.templateName;
	}

}
