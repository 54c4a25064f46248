/*
 * Carries one remediation issue in REST payloads, bound to XML as the issue root element through
 * JAXB and to JSON through Jackson. Several getters rename their property on the wire (topicId,
 * groupId, workflowId, workflowName). Others are marked transient and ignored, which keeps the
 * issue text, workflow definition id, workflow start date and task detail out of both formats. The
 * id and create date are inherited from ModelObject. getAge derives whole days from that date, and
 * getLinks derives navigation links from the id and the two parent ids; both are computed on each
 * call rather than stored.
 */
package com.ralnoro.dm.remediation.model;

import com.ralnoro.commons.rest.links.Link;
import com.ralnoro.dm.workflow.model.WorkflowTaskDetail;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;

@XmlRootElement(name = "issue")
public class RemediationIssue extends ModelObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private int remediationItemId;
	private int remediationTaskId;
	private String importance;
	private java.util.Date dueDate;
	/**
	 * Starts as an empty RemediationUser rather than null, so getAssignee returns an object until
	 * setAssignee is called with null.
	 */
	private RemediationUser assignee = new RemediationUser();
	private String note;
	private String status;
	private String issue;
	private String workFlowId;
	private String workFlowName;
	private String workflowTitle;
	private String workFlowDefinitionId;
	private Date workflowStartDate;
	private Boolean UIHold;

	private WorkflowTaskDetail workflowTaskDetail;

	public int version = 1;

	/**
	 * Appears as topicId in both XML and JSON, so changing either annotation changes the payload
	 * clients see.
	 */
	@XmlElement(name = "topicId")
	@JsonProperty("topicId")
	public int getRemediationItemId() {
		return remediationItemId;
	}

	public void setRemediationItemId(int remediationItemId) {
		this.remediationItemId = remediationItemId;
	}

	@XmlElement()
	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}

	@XmlElement()
	public java.util.Date getDueDate() {
		return dueDate;
	}

	public void setDueDate(java.util.Date dueDate) {
		this.dueDate = dueDate;
	}

	@XmlElement(name = "importance")
	@JsonProperty("importance")
	public String getImportance() {
		return importance;
	}

	public void setImportance(String importance) {
		this.importance = importance;
	}

	/**
	 * Counts whole days since the inherited create date, truncated. A date 36 hours ago gives
	 * 129,600,000 ms / 86,400,000 = 1. A null create date gives 0. A future date gives zero or a
	 * negative count, e.g. -36 hours gives -1. The value is left out of both XML and JSON.
	 */
	@XmlTransient
	@JsonIgnore
	public int getAge() {
		if (this.getCreateDate() != null) {
			long diffTime = new java.util.Date().getTime()
					- this.getCreateDate().getTime();
			long diffDays = diffTime / (1000 * 60 * 60 * 24);
			return (int) diffDays;
		}
		return 0;
	}

	public void setAge(int age) {
		// ignore the age passed in, we calculate it out
	}

	public RemediationUser getAssignee() {
		return assignee;
	}

	public void setAssignee(RemediationUser assignee) {
		this.assignee = assignee;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * The raw issue text is settable but never written to XML or JSON.
	 */
	@XmlTransient
	@JsonIgnore
	public String getIssue() {
		return issue;
	}

	public void setIssue(String issue) {
		this.issue = issue;
	}

	/**
	 * Carries both the org.codehaus and the com.fasterxml JsonIgnore, so the detail stays out of
	 * JSON under either Jackson generation, as well as out of XML.
	 */
	@XmlTransient
	@JsonIgnore
	@com.fasterxml.jackson.annotation.JsonIgnore
	public WorkflowTaskDetail getWorkflowTaskDetail() {
		return workflowTaskDetail;
	}

	public void setWorkflowTaskDetail(WorkflowTaskDetail workflowTaskDetail) {
		this.workflowTaskDetail = workflowTaskDetail;
	}

	@XmlElement(name = "workflowId")
	@JsonProperty("workflowId")
	public String getWorkFlowId() {
		return workFlowId;
	}

	public void setWorkFlowId(String workFlowId) {
		this.workFlowId = workFlowId;
	}

	public String getWorkflowTitle() {
		return workflowTitle;
	}

	public void setWorkflowTitle(String workflowTitle) {
		this.workflowTitle = workflowTitle;
	}

	@XmlElement(name = "workflowName")
	@JsonProperty("workflowName")
	public String getWorkFlowName() {
		return workFlowName;
	}

	public void setWorkFlowName(String workFlowName) {
		this.workFlowName = workFlowName;
	}

	@XmlTransient
	@JsonIgnore
	public String getWorkFlowDefinitionId() {
		return workFlowDefinitionId;
	}

	public void setWorkFlowDefinitionId(String workFlowDefinitionId) {
		this.workFlowDefinitionId = workFlowDefinitionId;
	}


	@XmlTransient
	@JsonIgnore
	public Date getWorkflowStartDate() {
	    return workflowStartDate;
	}

	public void setWorkflowStartDate(Date workflowStartDate) {
	    this.workflowStartDate = workflowStartDate;
	}

	/**
	 * Appears as groupId; together with topicId it forms the parent path that getLinks builds.
	 */
	@XmlElement(name = "groupId")
	@JsonProperty("groupId")
	public int getRemediationTaskId() {
		return remediationTaskId;
	}

	public void setRemediationTaskId(int remediationTaskId) {
		this.remediationTaskId = remediationTaskId;
	}

	public Boolean getUIHold() {
	    return UIHold;
	}

	public void setUIHold(Boolean uIHold) {
	    this.UIHold = uIHold;
	}
	
	/**
	 * Links are built anew on each call and not stored, so they follow the current ids. An id of 0
	 * or less yields an empty list. With id 7, topic 3 and group 2, the hrefs are /issues/7,
	 * /groups/2/topics/3/issues, /groups/2/topics/3 and /groups/2. Each uri is the same path
	 * behind a fixed service prefix.
	 */
	@XmlElementWrapper(name = "links")
	@XmlElement(name = "link")
	public List<Link> getLinks() {

		// Converted once and declared final because the anonymous Link initializer blocks below
		// capture them.
		final String issueId = String.valueOf(this.getId());
		final String topicId = String.valueOf(this.getRemediationItemId());
		final String groupId = String.valueOf(this.getRemediationTaskId());

		List<Link> links = new ArrayList<Link>();

		// Add it self as a link
		if (this.getId() > 0) {
			// Anonymous Link subclass whose instance initializer sets its fields right after
			// construction.
			links.add(new Link() {
				{
					setUri("SASDataRemediation/issues/" + issueId);
					setRel("self");
					setMethod("GET");
					setHref("/issues/" + issueId);
					setType("application/vnd.sas.issues.issue");
				}
			});

			// The "up" link points at the collection holding this issue: the issues of its topic
			// within its group.
			links.add(new Link() {
				{
					setUri("SASDataRemediation/groups/" + groupId + "/topics/" + topicId + "/issues");
					setRel("up");
					setMethod("GET");
					setHref("/groups/" + groupId + "/topics/" + topicId + "/issues");
					setType("application/vnd.sas.collection");
				}
			});

			links.add(new Link() {
				{
					setUri("SASDataRemediation/groups/" + groupId + "/topics/" + topicId);
					setRel("topic");
					setMethod("GET");
					setHref("/groups/" + groupId + "/topics/" + topicId);
					setType("application/vnd.sas.issues.topic");
				}
			});

			links.add(new Link() {
				{
					setUri("SASDataRemediation/groups/" + groupId);
					setRel("group");
					setMethod("GET");
					setHref("/groups/" + groupId);
					setType("application/vnd.sas.issues.group");
				}
			});

		}
		return links;
	}

}
