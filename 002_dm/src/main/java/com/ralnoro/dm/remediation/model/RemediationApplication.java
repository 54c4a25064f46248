/*
 * Serializable holder, with public fields, for an application's identity, audit stamps, issue
 * interface settings and its nested subject areas and issue types.
 */
package com.ralnoro.dm.remediation.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class RemediationApplication implements Serializable {

	private static final long serialVersionUID = 1L;
	public Integer id;
	public String name;
	public String displayName;
	public String description;

	public Date created;
	public String createdBy;
	public Date modified;
	public String modifiedBy;

	public Integer issueInterfaceType;
	public String issueInterfaceGETUrl;
	public String issueInterfacePUTUrl;
	public String issueInterfaceStatusUrl;
	public String customInterfaceName;
	public Integer customInterfaceType;

	public List<RemediationSubjectArea> subjectAreas;
	public List<RemediationIssueType> issueTypes;
	
	/**
	 * All fields are nullable wrapper types, so this flag has three states: null, true and false.
	 */
	public Boolean allowDyanmicCreatedChildren;
}
