package com.ralnoro.dm.remediation.dao;

import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationPermission;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationUser;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;
import com.ralnoro.dm.workflow.dao.WorkflowDefinitionDAO;
import com.ralnoro.dm.workflow.model.TaskImpl;
import com.ralnoro.dm.workflow.model.WorkListDetails;
import com.ralnoro.dm.workflow.model.WorkflowCreateResult;
import com.ralnoro.workflow.framework.client.DataFormatException;
import com.ralnoro.workflow.framework.client.DataObject;
import com.ralnoro.workflow.framework.client.Participant;
import com.ralnoro.workflow.framework.client.ProcessDefinitionInfo;
import com.ralnoro.workflow.framework.client.WorkflowServiceException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.StringUtils;

public class RemediationDAO extends AbstractJdbcDAO{

	private WorkflowDAO workflowDAO;
	private WorkflowDefinitionDAO workflowDefinitionDAO;

	public enum Importance {
		/**
		 * The numbers are the stored PRIORITY codes and must stay equal to ordinal plus one,
		 * because the row mapping indexes values() with code minus one.
		 */
		veryLow(1), low(2), medium(3), high(4), critical(5);
		private int value;

		private Importance(int value) {
			this.value = value;
		}
	}

	public enum Status {
		/**
		 * The numbers are the stored REMEDIATION_STATUS_ID codes and must stay equal to ordinal
		 * plus one, because the row mapping indexes values() with code minus one.
		 */
		open(1), inProgress(2), closed(3), rejected(4), inWorkflow(5);

		private int value;
		private String statusName;

		private Status(int value) {
			this.value = value;
			switch (value) {
			case 1:
				this.statusName = "Open";
				break;
			case 2:
				this.statusName = "In Progress";
				break;
			case 3:
				this.statusName = "Closed";
				break;
			case 4:
				this.statusName = "Rejected";
				break;
			case 5:
				this.statusName = "In Workflow";
				break;
			default:
				this.statusName = "";
				break;
			}
		}
	}

	/**
	 * Update a remediation issue
	 *
	 * @param inputs The update inputs, holding the remediation issue to be updated.
	 * @return map with the update result, the issues and any exception details
	 */    	 
	public Map<String, Object> updateRemediationIssue(Map<String, Object> inputs) throws Exception {
		String exceptionArea = "";
		String exceptionType = "";
		String exceptionIssueElement = "";
		RemediationIssue issue = inputs.containsKey("issue") ? (RemediationIssue) inputs.get("issue") : new RemediationIssue();
		int issueId = issue.getId();
		int topicId = issue.getRemediationItemId();
		int groupId = issue.getRemediationTaskId();
		Boolean apiUpdate = inputs.containsKey("apiUpdate") ? (Boolean) inputs.get("apiUpdate") : false ;
		String locale = inputs.containsKey("locale") ? (String) inputs.get("locale") : "";

		String sql = "SELECT REMEDIATION_STATUS_ID, OWNER FROM SAS_REM_ISSUES WHERE ID = :issueId";
		MapSqlParameterSource parameters = new MapSqlParameterSource("issueId", issueId);

		if (apiUpdate){
			parameters.addValue("groupId", groupId);
			parameters.addValue("topicId", topicId);

			sql = "SELECT * FROM SAS_REM_ISSUES_VW v "
					+ "WHERE v.ID = :issueId AND v.REMEDIATION_TASK_ID=:groupId AND v.REMEDIATION_ITEM_ID=:topicId";
		}

		int status = 0;
		int applicationId = 0;
		int subjectAreaId = 0;
		int foundIssueId = 0;
		String owner = "";
		String issueName = "";
		boolean updateOwner = true;
		boolean updateStatus = true;
		boolean updateImportance = true;
		boolean updateDueDate = true;
		boolean updateNote = true;

		// The pattern places a literal Z after the numeric zone offset, for example
		// 2024-01-05T10:00:00.000+0000Z.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
				
		List<Map<String,Object>> rows = getJdbcTemplate().queryForList(sql, parameters);		
		for (Map<String,Object> issueRow : rows) {			
			// With no matching row the loop body never runs and foundIssueId stays 0, which the
			// else branch below reports as NOT_FOUND.
			foundIssueId = (int) (issueRow.get("ID"));
			issueName = (String) (issueRow.get("ISSUE"));
			owner = (String) issueRow.get("OWNER");
			status = (int) (issueRow.get("REMEDIATION_STATUS_ID"));
			// In the non-API query only REMEDIATION_STATUS_ID and OWNER are selected, so these map
			// lookups return null. Unboxing null to int throws here, which leaves the column set
			// of the first query and the casts in this loop coupled.
			applicationId = (int) (issueRow.get("APPLICATION_ID"));
			subjectAreaId = (int) (issueRow.get("SUBJECT_AREA_ID"));

			issue.setRemediationItemId((int) (issueRow.get("REMEDIATION_ITEM_ID")));
			issue.setParentId((int) (issueRow.get("REMEDIATION_ITEM_ID")));
			issue.setRemediationTaskId((int) (issueRow.get("REMEDIATION_TASK_ID")));
			issue.setIssue((String) (issueRow.get("ISSUE")));
			issue.setName((String) (issueRow.get("ISSUE")));
			issue.setWorkFlowId((String) (issueRow.get("WORKFLOW_ID")));
			issue.setCreateDate((Timestamp) (issueRow.get("CREATE_DATE")));
			issue.setCreatedTimeStamp(issue.getCreateDate() != null ? formatter.format(issue.getCreateDate()) : null );
			issue.setCreatedBy((String) (issueRow.get("CREATED_BY")));
			issue.setModifiedDate((Timestamp) (issueRow.get("MODIFIED_DATE")));
			issue.setModifiedTimeStamp(issue.getModifiedDate() != null ? formatter.format(issue.getModifiedDate()) : null );

			// Any field the caller leaves null is filled from the stored row, and its update flag
			// is cleared. Later steps therefore see a complete issue but write back only the
			// fields the caller actually supplied.
			if (issue.getAssignee() == null  || issue.getAssignee().name == null){
				updateOwner = false;
				RemediationUser assignee = new RemediationUser();
				assignee.name = (String) (issueRow.get("OWNER"));
				issue.setAssignee(assignee);
			}

			if (issue.getImportance() == null){
				updateImportance = false;
				// PRIORITY is stored 1-based, so the value minus one indexes Importance in
				// declaration order; PRIORITY 3 gives values()[2], medium. A value outside 1..5
				// throws ArrayIndexOutOfBoundsException, and this happens before the try block.
				issue.setImportance(Importance.values()[(int) (issueRow.get("PRIORITY")) - 1].name());
			}

			if (issue.getDueDate() == null) {
				updateDueDate = false;
				issue.setDueDate((Date) issueRow.get("DUE_DATE"));
			}

			if (issue.getNote() == null) {
				updateNote = false;
				issue.setNote((String) (issueRow.get("NOTE")));
			}
			
			if (issue.getStatus() == null){
				updateStatus = false;
				// REMEDIATION_STATUS_ID maps to Status the same way, so reordering or inserting
				// enum constants changes which stored status is read. Status 5 gives values()[4],
				// inWorkflow.
				issue.setStatus(Status.values()[(int) (issueRow.get("REMEDIATION_STATUS_ID")) - 1].name());
			}
		}

		String modifiedBy = issue.getModifiedBy();
		long modified = 0;
		RemediationPermission permission = getUserSubjectAreaPermission(modifiedBy, subjectAreaId);

		Boolean isOwner = false;

		// isOwner is computed here, and the workflow check below may replace it, but the
		// permission decisions that follow read status and owner directly.
		if (issue.getAssignee().name.equals(issue.getModifiedBy()) || status == Status.open.value || issue.getAssignee().name.equals("(unassigned)"))
			isOwner = true;

		if (issue.getWorkFlowId() != null) isOwner = isWorkflowOwner(modifiedBy, issue.getWorkFlowId(), locale);

		// An update is allowed when the issue is open, in a workflow, or in progress and owned by
		// the modifier. Any other state drops into the error branch at the end and performs no
		// writes.
		if (foundIssueId > 0 && (status == Status.open.value || status == Status.inWorkflow.value || (status == Status.inProgress.value && owner.equals(modifiedBy)))) {
			if (status == Status.inWorkflow.value && issue.getWorkFlowName() != null) {
				if (issue.getWorkFlowName() != null) {
						exceptionArea = "WORKFLOW";
						exceptionType = "INTERNAL_SERVER_ERROR";
							String msg = Messages.msgUnableToUpdateWorkflowIssue(locale);
							Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
				}
			}
			else {
				//RETURN HTTP 403 WHEN GUEST USER TRIES TO UPDATE AN ISSUE
				//RETURN HTTP 403 WHEN USER DOESN'T HAVE PERMISSIONS FOR THE SELECTED APPLICATION
				if (!permission.hasPermission || permission.readOnly || hasViewOnlyCapability(modifiedBy)) {
					exceptionArea = "UPDATE_ISSUE";
					exceptionType = "FORBIDDEN";
					String msg = Messages.msgUnableToUpdateRemediationIssue(locale);
					Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
				}
				else{
					try {
						if (modifiedBy != null && (status == Status.open.value || status == Status.inWorkflow.value || (status == Status.inProgress.value && owner.equals(modifiedBy)))) {							
							if (updateNote && issue.getNote() != null)
								updateIssueByElement(issueId, "note", issue.getNote().toString(), modifiedBy);

							if (updateImportance && issue.getImportance() != null)
								updateIssueByElement(issueId, "priority", Integer.toString(Importance.valueOf(issue.getImportance()).value), modifiedBy);

							if (updateDueDate && issue.getDueDate() != null) {
								// Non-API updates store the Date's toString form unchecked.
								String dateString = issue.getDueDate().toString();
								// API callers may not move the due date into the past. The date is
								// formatted as a GMT day and then re-parsed in the default zone,
								// and compared against this moment minus one day, so any time
								// today is still accepted.
								if (apiUpdate){
									//Check if due date is allowed (Today or in the future)
									SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd");
									dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
									dateString = dateFormatGmt.format(issue.getDueDate());
									Calendar calendar = Calendar.getInstance();
									calendar.add(Calendar.DAY_OF_MONTH,-1);
									SimpleDateFormat dateFormatGmt2 = new SimpleDateFormat("yyyy-MM-dd");
									Date dueDate = dateFormatGmt2.parse(dateString);

									if (dueDate.before(calendar.getTime())){
										exceptionArea = "UPDATE_ISSUE";
										exceptionType = "INTERNAL_SERVER_ERROR";
										exceptionIssueElement = "due date";
										String msg = Messages.msgUnableToUpdateIssueDueDate(locale);
										Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
									}
									else updateIssueByElement(issueId, "due", dateString, modifiedBy);
								}
								else updateIssueByElement(issueId, "due", dateString, modifiedBy);
							}

							// A caller that supplies both a status and a different assignee gets a
							// reset to open plus a reassignment. Both flags are then cleared so
							// the two blocks below do not also apply the requested status or
							// owner.
							if (updateStatus && updateOwner && !issue.getAssignee().name.equals(modifiedBy)){
								updateIssueByElement(issueId, "status", Integer.toString(Status.open.value), modifiedBy);
								updateIssueByElement(issueId, "owner", issue.getAssignee().name, modifiedBy);
								
								updateStatus = false;
								updateOwner = false;
							}

							// Handing the issue to someone else forces it back to open first.
							// Owner and status are updated locally too, so the workflow gate below
							// sees the new state.
							if (updateOwner && issue.getAssignee().name != null) {
								if (status != Status.open.value && !issue.getAssignee().name.equals(modifiedBy)) {
									issue.setStatus("open");
									status = Status.open.value;
									owner = modifiedBy;
									
									updateIssueByElement(issueId, "status", Integer.toString(Status.open.value), modifiedBy);
								}
								
								updateIssueByElement(issueId, "owner", issue.getAssignee().name, modifiedBy);
							}

							// Setting a status also makes the modifier the owner. The inWorkflow
							// status cannot be set directly. An unknown name makes valueOf throw,
							// and that is reported as a status error instead of aborting the whole
							// update.
							if (updateStatus && issue.getStatus() != null && !issue.getStatus().equals("inWorkflow")) {
								try {
									status = Status.valueOf(issue.getStatus()).value;
									RemediationUser assignee = new RemediationUser();
									assignee.name = modifiedBy;
									issue.setAssignee(assignee);
									owner = modifiedBy;
									updateIssueByElement(issueId, "owner", issue.getAssignee().name, modifiedBy);
									updateIssueByElement(issueId, "status", Integer.toString(Status.valueOf(issue.getStatus()).value), modifiedBy);
								}
								catch (Exception e) { 
									exceptionArea = "UPDATE_ISSUE";
									exceptionType = "INTERNAL_SERVER_ERROR";
									exceptionIssueElement = "status";
									String msg = Messages.msgUnableToUpdateIssueStatus(locale);
									Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
								}
							}
														
							if (issue.getWorkFlowName() != null && !issue.getWorkFlowName().isEmpty()) {	
								// A workflow may start only while the issue is open, or in
								// progress and owned by the modifier. The status may already have
								// been changed by the steps above.
								if (status != Status.open.value && !(status == Status.inProgress.value && owner.equals(modifiedBy))) {		//if issue has been assigned to someone else, don't launch workflow										
									exceptionArea = "WORKFLOW";
									exceptionType = "INTERNAL_SERVER_ERROR";
									String msg = Messages.msgUnableToStartWorkflow(locale);
									Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
								}
								else {
									String workflowName = issue.getWorkFlowName();
									//check if workflow name is associated with the issue type
									if (issueTypeHasWorkflow(workflowName, issueName, applicationId)) {
										String workflowDefinitionId = getWorkflowDefinitionId(workflowName);
										// An empty id is logged as an error, but execution
										// continues. startWorkflow then skips its start block when
										// the id is empty, and the issue is still marked
										// WORKFLOW_STATUS.
										if (workflowDefinitionId.isEmpty()) {
											exceptionArea = "WORKFLOW";
											exceptionType = "INTERNAL_SERVER_ERROR";
											exceptionIssueElement = "workflow name";
											String msg = Messages.msgWorkflowTemplateNotFound(workflowName, locale);
											Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
										} 
										Map<String, Object> itemInputs = new HashMap<String, Object>();
										itemInputs.put("itemId", topicId);
										itemInputs.put("includeIssues", false);
										itemInputs.put("locale", locale);										
										itemInputs.put("username", modifiedBy);
										
										RemediationTask task = getTask(groupId, modifiedBy, locale);
										// This assumes getItem returns at least one item for
										// topicId. An empty list throws, which the outer catch
										// reports as UPDATE_ISSUE.
										RemediationItem item = getItem(itemInputs).get(0);

										Map<String, Object> workflowCreateResult = createWorkflow(issueName, item.getName(), workflowName, issue.getWorkflowTitle());
										Map<String, DataObject> taskData = (Map<String, DataObject>) workflowCreateResult.get("taskData");
										String workflowCreateId = (String) workflowCreateResult.get("workflowCreateId");
										startWorkflow(workflowCreateId, workflowDefinitionId, task, item, issue, taskData);
										
										
										// The status is changed only after startWorkflow returns,
										// so a failed start leaves the stored status untouched.
										issue.setStatus("WORKFLOW_STATUS");
										updateRemediationWorkflowIssue(issue, locale);
									}
									else {
										exceptionArea = "WORKFLOW";
										exceptionType = "INTERNAL_SERVER_ERROR";
										String msg = Messages.msgWorkflowTemplateNotDefined(issue.getName(), locale);
										Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable)null);
									}
								}
							}
						}
					}
					catch (Exception e) {
						exceptionArea = "UPDATE_ISSUE";
						exceptionType = "INTERNAL_SERVER_ERROR";
						String msg = Messages.msgUnableToUpdateRemediationIssue(locale);
						Logger.getLogger(this.getClass()).log(Level.ERROR, msg, e);
					}
				}	
			}
		}
		else {			
			String msg = Messages.msgUnableToUpdateRemediationIssue(locale);	
			exceptionArea = "UPDATE_ISSUE";
			exceptionType = "INTERNAL_SERVER_ERROR";
			if (foundIssueId == 0){
				exceptionType = "NOT_FOUND";
				msg = Messages.msgIssueNotFound(locale);
			}
			else if (updateStatus && issue.getStatus().equals("inWorkflow") || (status == Status.inProgress.value && !owner.equals(modifiedBy))){
				exceptionArea = "UPDATE_ISSUE";
				exceptionType = "INTERNAL_SERVER_ERROR";
				exceptionIssueElement = "status";
				msg = Messages.msgUnableToUpdateIssueStatus(locale);
			}
			Logger.getLogger(this.getClass()).log(Level.ERROR, msg, (Throwable) null);
		}

		Map<String, Object> issueInput = new HashMap<String, Object>();
		issueInput.put("issueId", issueId);
		issueInput.put("username", modifiedBy);
		issueInput.put("locale", locale);

		Map<String, Object> result = new HashMap<String, Object>();
		result.put("modified", modified);
		// The issue is re-read after all writes, so callers see the stored state even when an
		// exception area was set.
		result.put("issues", getIssues(issueInput));
		result.put("exceptionArea", exceptionArea);
		result.put("exceptionType", exceptionType);
		result.put("exceptionIssueElement", exceptionIssueElement);

		return result;
	}

	private String getStatusURL(int id) throws Exception {
		String sql = "SELECT INTERFACE_STATUS_URL FROM SAS_REM_APPLICATIONS WHERE ID = (SELECT sas_rem_getIssueApplicationId(:id))";
	    MapSqlParameterSource parameters = new MapSqlParameterSource("id", id);

		List<Map<String,Object>> rows = getJdbcTemplate().queryForList(sql, parameters);
	    String url = "";
	    // If several rows match, the last URL wins; if none match, the result is empty.
	    for (Map<String,Object> tempRow : rows) {
		    url = (String) tempRow.get("INTERFACE_STATUS_URL"); 
	    }
	    
	    return url;
	}
	
	private Boolean issueTypeHasWorkflow(String workflowName, String issueType, int applicationId) throws Exception {
		String sql = "SELECT COUNT(*) FROM sas_rem_issue_types i INNER JOIN sas_rem_issue_workflows w ON i.ID = w.issue_type_id WHERE i.remediation_application_id = :applicationId AND i.name = :issueType AND w.name = :workflowName";
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("applicationId", applicationId);
		parameters.addValue("issueType", issueType);
		parameters.addValue("workflowName", workflowName);
		
	    return executeSqlForInt(sql, parameters) > 0;
	}
	
	private String getWorkflowDefinitionId(String workflowName) throws WorkflowServiceException {
		String workflowDefinitionId = "";
		// When several definitions share a label, the last one listed wins. An empty return means
		// no match.
		for (ProcessDefinitionInfo definition : workflowDefinitionDAO.getWorkflowDefinitions()) {
			if (definition.getLabel().equals(workflowName)) {
				workflowDefinitionId = definition.getId();
			}
		}	
		return workflowDefinitionId;
	}

	private Map<String, Object> createWorkflow(String issueName, String itemName, String workflowName, String workflowTitle) throws WorkflowServiceException, DataFormatException {
		Map<String, Object> result = new HashMap<String, Object>();
		// The default title is built from the item and issue names, for example "Orders - Missing
		// value".
		if (workflowTitle == null || workflowTitle.isEmpty()) workflowTitle = itemName + " - " + issueName;

		WorkflowCreateResult workflowCreateResult = workflowDAO.createWorkflow(workflowName, workflowTitle, 0);											
		Map<String, DataObject> taskData = new HashMap<String, DataObject>();
		List<WorkListDetails> taskList = workflowCreateResult.taskDetails;

		// Only the data objects of the last returned task are kept. With no tasks, an empty map is
		// returned.
		for (WorkListDetails t : taskList) {
			taskData = t.getTask().getDataObjects();
		}
		
		result.put("taskData", taskData);
		result.put("workflowCreateId", workflowCreateResult.id);
		
		return result;
	}
	
	private String startWorkflow(String workflowCreateId, String workflowDefinitionId, RemediationTask task, RemediationItem item, RemediationIssue issue, Map<String, DataObject> taskData) throws Exception {
		String workflowId = "";
			
		//Start Workflow
		if (workflowDefinitionId != null && !workflowDefinitionId.isEmpty()) {														
			// Set workflow properties
			for (Map.Entry<String, DataObject> dataObject : taskData.entrySet()) {
				DataObject ob = dataObject.getValue();

				if (ob.getLabel().equals("Application")) {
					ob.setText(task.getApplication());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Assignee")) {
					ob.setText(issue.getAssignee().name);
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Created")) {
					ob.setDate(issue.getCreateDate());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("CreatedBy")) {
					ob.setText(issue.getCreatedBy());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Modified")) {
					ob.setDate(issue.getModifiedDate());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("ModifiedBy")) {
					ob.setText(issue.getModifiedBy());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("DueDate")) {
					ob.setDate(issue.getDueDate());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Field1")) {
					ob.setText(item.getUserDefinedField1());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Field2")) {
					ob.setText(item.getUserDefinedField2());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Field3")) {
					ob.setText(item.getUserDefinedField3());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("IssueID")) {
					ob.setText(Integer.toString(issue.getId()));
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("IssueType")) {
					ob.setText(issue.getIssue());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Key")) {
					ob.setText(item.getKey());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("URL")) {
					ob.setText(item.getUrl());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Name")) {
					ob.setText(issue.getIssue());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Note")) {
					ob.setText(issue.getNote());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("Importance")) {
					ob.setNumber(Importance.valueOf(issue.getImportance()).value);
					dataObject.setValue(ob);	
				}
				else if (ob.getLabel().equals("Status")) {
					// valueOf throws if the status name is not a Status constant. statusName is
					// never null for the declared constants, so the fallback applies only if that
					// changes.
					ob.setText(Status.valueOf(issue.getStatus()).statusName);
					if (ob.getText() == null) ob.setText("In Progress");
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("SubjectArea")) {
					ob.setText(task.getSubjectArea());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("ItemName")) {
					ob.setText(item.getName());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("TopicID")) {
					ob.setText(Integer.toString(issue.getRemediationItemId()));
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("PackageName")) {
					ob.setText(task.getName());
					dataObject.setValue(ob);
				}
				else if (ob.getLabel().equals("GroupID")) {
					ob.setText(Integer.toString(issue.getRemediationTaskId()));
					dataObject.setValue(ob);
				}
			}

			// Start workflow
			workflowId = workflowDAO.startIssueWorkflow(workflowCreateId, taskData);
			TaskImpl taskDetails = workflowDAO.getCurrentTaskDetails(workflowId);
			
			String newValue = "";
			newValue = workflowId + " | " + workflowDefinitionId;
			
			// newValue always contains the " | " separator, so this branch always runs once a
			// workflow is started.
			if (!newValue.isEmpty()){
				updateIssueByElement(issue.getId(), "workflow_started", newValue, task.getCreatedBy());
				updateIssueByElement(issue.getId(), "workflow_status", taskDetails.getLabel(), task.getCreatedBy());
				List<String> participants = new ArrayList<String>();
				for(Participant participant : taskDetails.getParticipants()){					
					participants.add(participant.getName());
				}
				String workflowOwners = StringUtils.collectionToDelimitedString(participants, ", ");															
				// A task with no participants is recorded as "(unassigned)", the same marker the
				// owner check in updateRemediationIssue treats as ownerless.
				workflowOwners = workflowOwners.isEmpty() ? "(unassigned)" : workflowOwners;
				updateIssueByElement(issue.getId(), "workflow_owner", workflowOwners, task.getCreatedBy());
			}
		}
		
		return workflowId;
	}		

}
