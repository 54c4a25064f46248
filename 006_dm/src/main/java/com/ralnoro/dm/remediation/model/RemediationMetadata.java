/*
 * Serializable bundle that gathers remediation users, applications, workflow definitions, the work
 * list, and the package, item, issue and filter lists into one object. Callers set its public
 * fields directly.
 */
package com.ralnoro.dm.remediation.model;

import com.ralnoro.dm.workflow.model.WorkListDetails;
import com.ralnoro.workflow.framework.client.ProcessDefinitionInfo;

import java.io.Serializable;
import java.util.List;

public class RemediationMetadata implements Serializable {
	
	/**
	 * Changing this value makes instances serialized under the old value fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;
	
	public Integer remediationAgePreference;
	public RemediationUser currentUser;
	public List<RemediationUser> remediationUsers;
	public List<RemediationApplication> remediationApplications;
	public List<ProcessDefinitionInfo> workflowDefinitions;
	public List<WorkListDetails> workList;
	public List<RemediationTask> packages;
	public List<RemediationItem> items;
	public List<RemediationIssue> issues;
	public List<RemediationFilterItem> filterItems;
	
	/**
	 * Stored apart from the lists; nothing in this class keeps these counts equal to the list
	 * sizes.
	 */
	public Integer packageCount;
	public Integer itemCount;
	public Integer issueCount;
	
	@Override
	public String toString() {
		return "RemediationMetadata [remediationAgePreference="	+ remediationAgePreference + ", currentUser=" + currentUser + 
			", remediationUsers=" + remediationUsers + ", remediationApplications=" + remediationApplications 
			+ ", workflowDefinitions=" + workflowDefinitions	+ ", workList=" + workList + ", packages=" + packages 
			+ ", items=" + items + ", issues=" + issues	+ ", filterItems=" + filterItems	+ ", packageCount=" + packageCount 
			+ ", itemCount=" + itemCount + ", issueCount=" + issueCount + "]";
	}
	
}
