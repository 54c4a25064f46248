package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationTask;

import java.util.ArrayList;
import java.util.List;

/**
 * A remediation task as the MDM client shows it: the task, the record in remediation and the
 * issues raised on that record.
 */
public class RemediationTaskSummary {

	private RemediationTask task;

	private Record record;

	/**
	 * Starts empty rather than null.
	 */
	private List<RemediationIssue> children = new ArrayList<RemediationIssue>();

	public RemediationTask getTask() {
		return task;
	}

	public void setTask(RemediationTask task) {
		this.task = task;
	}

	public Record getRecord() {
		return record;
	}

	public void setRecord(Record record) {
		this.record = record;
	}

	/**
	 * Returns the live list. Adding to it changes this summary.
	 */
	public List<RemediationIssue> getChildren() {
		return children;
	}

	/**
	 * Keeps the list given, not a copy.
	 */
	public void setChildren(List<RemediationIssue> children) {
		this.children = children;
	}
}
