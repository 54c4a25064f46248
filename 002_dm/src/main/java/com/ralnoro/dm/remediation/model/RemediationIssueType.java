/*
 * Serializable record of an issue type tied to an application by applicationId. It holds the
 * type's workflows, a workflow-required flag, audit stamps, a plugin name and an issue count, all
 * as public nullable fields.
 */
package com.ralnoro.dm.remediation.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class RemediationIssueType implements Serializable {

	private static final long serialVersionUID = 1L;
	public Integer id;
	public Integer applicationId;
	public String name;
	public String description;
	public List<RemediationWorkflow> workflows;
	public Boolean workflowRequired;
	public Date created;
	public String createdBy;
	public Date modified;
	public String modifiedBy;
	public String pluginName;
	public Integer issueCount;

}
