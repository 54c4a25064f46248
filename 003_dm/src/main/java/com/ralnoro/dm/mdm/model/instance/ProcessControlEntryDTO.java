/*
 * Represents one row of the MDM_PROCESS_CONTROL table, recording a process run. It holds the
 * process, staging, entity type and source system ids, the process name, type and user, and string
 * flags for running and success. It also holds the start and end times and counters for records,
 * contributors, survivors, clusters and remediation. Each property is a plain field with a getter
 * and setter, with its column name given by the @Column annotation on the getter. No method checks
 * or relates values, so times, flags and counts are stored exactly as given.
 */
package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

import java.util.Date;

/**
 * The table name on the class and the column names on the getters use the project's own database
 * annotations.
 */
@Entity
@Table(name="MDM_PROCESS_CONTROL")
public class ProcessControlEntryDTO extends ModelObjectImpl {
	
	/**
	 * Every field starts null, so an unset counter, flag or date reads as null, not 0 or empty.
	 */
	public ProcessControlEntryDTO() {
	}
	
	/*
	 * Process identifier
	 */
	private Integer processId;

	/**
	 * The column name is bound to the getter; the setter carries no annotation.
	 */
	@Column(name="PROCESS_ID")
	public Integer getProcessId() {
		return processId;
	}
	public void setProcessId(Integer id) {
		processId = id;
	}

	/*
	 * Staging identifier
	 */
	private Integer stagingId;

	@Column(name="MDM_STAGING_ID")
	public Integer getStagingId() {
		return stagingId;
	}
	public void setStagingId(Integer id) {
		this.stagingId = id ;
	}

	/*
	 * Entity Type identifier
	 */
	private Integer entityTypeId;

	@Column(name="MDM_ENTITY_TYPE_ID")
	public Integer getEntityTypeId() {
		return entityTypeId;
	}
	public void setEntityTypeId(Integer value) {
		this.entityTypeId = value ;
	}

	/*
	 * Source System identifier
	 */
	private Integer sourceSystemId;

	@Column(name="MDM_SRC_SYS_ID")
	public Integer getSourceSystemId() {
		return sourceSystemId;
	}
	public void setSourceSystemId(Integer value)
	{
		sourceSystemId = value;
	}
	
	/*
	 * Process Name
	 */
	private String processName;

	@Column(name="PROCESS_NAME")
	public String getProcessName() {
		return processName;
	}
	public void setProcessName(String name) {
		this.processName = name ;
	}


	/*
	 * Process Type
	 */
	private String processType;

	@Column(name="PROCESS_TYPE")
	public String getProcessType() {
		return processType;
	}
	public void setProcessType(String type) {
		this.processType = type ;
	}


	/*
	 * Running Flag
	 */
	private String processRunning;

	/**
	 * Kept as a string; no value is checked or restricted here.
	 */
	@Column(name="PROCESS_RUNNING")
	public String getProcessRunning() {
		return processRunning;
	}
	public void setProcessRunning(String running) {
		this.processRunning = running ;
	}

	/*
	 * Process Success Flag
	 */
	private String processSuccess;

	/**
	 * Kept as a string like the running flag, with no check on its value.
	 */
	@Column(name="PROCESS_SUCCESS")
	public String getProcessSuccess() {
		return processSuccess;
	}
	public void setProcessSuccess(String success) {
		this.processSuccess = success ;
	}
	
	/*
	 * Process Message
	 */
	private String processMsg;

	@Column(name="PROCESS_MSG")
	public String getProcessMsg() {
		return processMsg;
	}
	public void setProcessMsg(String msg) {
		this.processMsg = msg ;
	}
	
	/*
	 * Process User
	 */
	private String processUser;

	@Column(name="PROCESS_USER")
	public String getProcessUser() {
		return processUser;
	}
	public void setProcessUser(String user) {
		this.processUser = user ;
	}
	
	/*
	 * Process Start
	 */
	private Date processStartDateTime;

	@Column(name="PROCESS_START_DTTM")
	public Date getProcessStartDateTime() {
		return processStartDateTime;
	}
	/**
	 * Stores the given Date object itself, so changing that object afterwards changes this entry.
	 */
	public void setProcessStartDateTime(Date datetime) {
		this.processStartDateTime = datetime ;
	}
	
	/*
	 * Process End
	 */
	private Date processEndDateTime;

	@Column(name="PROCESS_END_DTTM")
	public Date getProcessEndDateTime() {
		return processEndDateTime;
	}
	public void setProcessEndDateTime(Date datetime) {
		this.processEndDateTime = datetime ;
	}
	
	/*
	 * Records In
	 */
	private Integer recordsIn;

	/**
	 * The counters are boxed Integers, so a count that was never filled stays null and is distinct
	 * from 0.
	 */
	@Column(name="RECORDS_IN")
	public Integer getRecordsIn() {
		return recordsIn;
	}
	public void setRecordsIn(Integer value) {
		this.recordsIn = value ;
	}
	
	/*
	 * Records Out
	 */
	private Integer recordsOut;

	@Column(name="RECORDS_OUT")
	public Integer getRecordsOut() {
		return recordsOut;
	}
	public void setRecordsOut(Integer value) {
		this.recordsOut = value ;
	}
	
	/*
	 * New Contributors
	 */
	private Integer newContributors;

	@Column(name="NEW_CONTRIBUTORS")
	public Integer getNewContributors() {
		return newContributors;
	}
	public void setNewContributors(Integer value) {
		this.newContributors = value ;
	}
	
	/*
	 * New Survivors
	 */
	private Integer newSurvivors;

	@Column(name="NEW_SURVIVORS")
	public Integer getNewSurvivors() {
		return newSurvivors;
	}
	public void setNewSurvivors(Integer value) {
		this.newSurvivors = value ;
	}
	
	/*
	 * New Clusters
	 */
	private Integer newClusters;

	@Column(name="NEW_CLUSTERS")
	public Integer getNewClusters() {
		return newClusters;
	}
	public void setNewClusters(Integer value) {
		this.newClusters = value ;
	}
	
	/*
	 * Updated Clusters
	 */
	private Integer updatedClusters;

	@Column(name="UPDATED_CLUSTERS")
	public Integer getUpdatedClusters() {
		return updatedClusters;
	}
	public void setUpdatedClusters(Integer value) {
		this.updatedClusters = value ;
	}
	
	/*
	 * Collapsed Clusters
	 */
	private Integer collapsedClusters;

	@Column(name="COLLAPSED_CLUSTERS")
	public Integer getCollapsedClusters() {
		return collapsedClusters;
	}
	public void setCollapsedClusters(Integer value) {
		this.collapsedClusters = value ;
	}
	
	/*
	 * Retired Clusters
	 */
	private Integer retiredClusters;

	@Column(name="RETIRED_CLUSTERS")
	public Integer getRetiredClusters() {
		return retiredClusters;
	}
	public void setRetiredClusters(Integer value) {
		this.retiredClusters = value ;
	}
	
	/*
	 * Remediation Records
	 */
	private Integer remediationRecords;

	@Column(name="REMEDIATION_RECORDS")
	public Integer getRemediationRecords() {
		return remediationRecords;
	}
	public void setRemediationRecords(Integer value) {
		this.remediationRecords = value ;
	}
	
	/*
	 * Remediation Issues
	 */
	private Integer remediationIssues;

	@Column(name="REMEDIATION_ISSUES")
	public Integer getRemediationIssues() {
		return remediationIssues;
	}
	public void setRemediationIssues(Integer value) {
		this.remediationIssues = value ;
	}
	
	/**
	 * The label is always the empty string.
	 */
	@Override
	public String getLabel() {
		return "";
	}
}
