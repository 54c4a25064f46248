package com.ralnoro.dm.remediation.dao;

import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.model.RemediationApplication;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationIssueType;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationMetadata;
import com.ralnoro.dm.remediation.model.RemediationPermission;
import com.ralnoro.dm.remediation.model.RemediationSubjectArea;
import com.ralnoro.dm.remediation.model.RemediationUser;
import com.ralnoro.dm.remediation.model.RemediationWorkflow;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;
import com.ralnoro.dm.workflow.model.TaskImpl;
import com.ralnoro.workflow.framework.client.Participant;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.StringUtils;

public class RemediationDAO extends AbstractJdbcDAO {

	private WorkflowDAO workflowDAO;

	/*
	Get a list of items either based upon package id or item id 
	*/
	public List<RemediationItem> getItem(Map<String, Object> inputs) throws Exception {

		boolean includeIssues = inputs.containsKey("includeIssues") ? (Boolean)inputs.get("includeIssues") : false;		
		int groupId = inputs.containsKey("packageId") ? (Integer)inputs.get("packageId") : (int)-1;
		int topicId = inputs.containsKey("itemId") ? (Integer)inputs.get("itemId") : (int)-1;		
		Integer start = inputs.containsKey("start") && (Integer)inputs.get("start") != null ? (Integer)inputs.get("start") : 0;
		Integer limit = inputs.containsKey("limit") && (Integer)inputs.get("limit") != null ? (Integer)inputs.get("limit") : 500;		
		String application = 
				inputs.containsKey("application") && (String) inputs.get("application") != null
						? (String) inputs.get("application") : "";
		String subjectArea = 
				inputs.containsKey("subjectArea") && (String) inputs.get("subjectArea") != null
						? (String) inputs.get("subjectArea") : "";						
		String key = inputs.containsKey("key") && (String) inputs.get("key") != null
				? (String) inputs.get("key") : "";
		String appKey = inputs.containsKey("appKey") && (String) inputs.get("appKey") != null
				? (String) inputs.get("appKey") : "";																		
		String username = inputs.containsKey("username") ? (String)inputs.get("username") : "";
		String locale   = inputs.containsKey("locale") && (String)inputs.get("locale") != null ? (String)inputs.get("locale") : ""; 		
				
				
		SimpleDateFormat DATE_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");

		//Get all items, leaving out subject areas whose permission list does not include the user
		String sql = "SELECT * FROM sas_rem_items_vw WHERE subject_area_id NOT IN(SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p WHERE NOT array[name]::character varying[] @> array[ :username ]::character varying[])";
			
																				
				
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("username", username);
		
				
		//Without an item id, results are paged
		if (topicId == -1) {
			parameters.addValue("start", start);
			parameters.addValue("limit", limit);									
				
			if (groupId == -1) {	
				if (key.isEmpty() && application.isEmpty() && subjectArea.isEmpty()) {
					sql += " OFFSET :start LIMIT :limit";									
				}
				else {										
					parameters.addValue("application", application); 
					parameters.addValue("subjectArea", subjectArea); 
					
					if (appKey.isEmpty()) {
						parameters.addValue("key", key);
						sql += " AND application =:application AND subject_area =:subjectArea AND key =:key OFFSET :start LIMIT :limit";
					}
					else {
						parameters.addValue("appKey", appKey);
						sql += " AND application =:application AND subject_area =:subjectArea AND app_key =:appKey"; 
					}
				}
			}
			else {
				parameters.addValue("groupId", groupId);
				sql += " AND remediation_task_id =:groupId OFFSET :start LIMIT :limit";
					
			}
		}
		else {
			parameters.addValue("topicId", topicId);
			
			if (groupId == -1) {
				sql += " AND id =:topicId";
			}
			else {
				parameters.addValue("groupId", groupId);
				sql += " AND id =:topicId AND remediation_task_id =:groupId";											
			}																		
		}
		
		List<Integer> itemIdList = new ArrayList<>();
		Map<Integer, RemediationItem> items = new HashMap<>();
		
		//Package child item	
		List<Map<String, Object>> itemRows = this.getJdbcTemplate()
				.queryForList(sql, parameters);			
		
		for (Map<String, Object> itemRow : itemRows) {
			RemediationItem item = new RemediationItem();
			
			item.setId(-1);
			item.setRemediationTaskId((Integer) itemRow.get("REMEDIATION_TASK_ID"));
			item.setParentId((Integer) itemRow.get("REMEDIATION_TASK_ID"));
			item.setName((String) itemRow.get("NAME"));
			item.setKey((String) itemRow.get("KEY"));
			item.setAppKey((String) itemRow.get("APP_KEY"));
			item.setUrl((String) itemRow.get("URL"));
			item.setIssueCount((Integer) itemRow.get("ISSUE_COUNT"));
			item.setCreateDate((Timestamp) itemRow.get("CREATE_DATE"));											
			item.setCreatedTimeStamp(item.getCreateDate() != null ? DATE_FORMAT.format(item.getCreateDate()) : null);						
			item.setCreatedBy((String) itemRow.get("CREATED_BY"));
			item.setModifiedDate((Timestamp) itemRow.get("MODIFIED_DATE"));
			item.setModifiedTimeStamp(item.getModifiedDate() != null ? DATE_FORMAT.format(item.getModifiedDate()) : null);
			item.setModifiedBy((String) itemRow.get("MODIFIED_BY"));
			item.setUserDefinedField1((String) itemRow.get("USER_DEFINED_FIELD_1"));
			item.setUserDefinedField2((String) itemRow.get("USER_DEFINED_FIELD_2"));
			item.setUserDefinedField3((String) itemRow.get("USER_DEFINED_FIELD_3"));

			item.setUserDefinedFields(new HashMap<String, String>());
			
			if (item.getUserDefinedField1() != null &&  !item.getUserDefinedField1().isEmpty()) {
				item.getUserDefinedFields().put("1", item.getUserDefinedField1());							
			}
			
			if (item.getUserDefinedField2() != null &&  !item.getUserDefinedField2().isEmpty()) {
				item.getUserDefinedFields().put("2", item.getUserDefinedField2());							
			}
			
			if (item.getUserDefinedField3() != null &&  !item.getUserDefinedField3().isEmpty()) {
				item.getUserDefinedFields().put("3", item.getUserDefinedField3());							
			}		
			
			item.setId((Integer) itemRow.get("ID"));
			itemIdList.add(item.getId());							
						
			
			//Keep the item if an item id was requested or the row has a valid id
			if (topicId > -1 || item.getId() > -1) {							
				items.put(item.getId(), item);
			}
		}
		
		if (includeIssues && itemIdList.size() > 0) {			
			List<RemediationIssue> issues = this.getTopicIssues(itemIdList, "ITEM", locale);
		
			for (RemediationIssue issue: issues) {
				items.get(issue.getRemediationItemId()).getIssues().add(issue); 	
			}					
		}			
				
		return new ArrayList<>(items.values());
	}

	/**
	 * Get Applications
	 * 
	 * @return List<RemediationApplication>
	 */
	public List<RemediationApplication> getApplication(String name,
			String locale) {
		String sql = "SELECT * FROM SAS_REM_APPLICATIONS";

		MapSqlParameterSource parameters = new MapSqlParameterSource();

		if (name != null) {
			sql = "SELECT * FROM SAS_REM_APPLICATIONS WHERE NAME = :name";

			parameters.addValue("name", name);
		}

		List<RemediationApplication> applications = new ArrayList<>();

		List<Map<String, Object>> appRows = this.getJdbcTemplate()
				.queryForList(sql, parameters);

		for (Map<String, Object> appRow : appRows) {

			RemediationApplication application = new RemediationApplication();

			application.id = (Integer) appRow.get("ID");
			application.name = (String) appRow.get("NAME");
			application.displayName = (String) appRow.get("DISPLAY_NAME");
			application.description = (String) appRow.get("DESCRIPTION");
			application.created = (Timestamp) appRow.get("CREATED");
			application.createdBy = (String) appRow.get("CREATED_BY");
			application.modified = (Timestamp) appRow.get("MODIFIED");
			application.modifiedBy = (String) appRow.get("MODIFIED_BY");
			application.issueInterfaceType = (Integer) appRow
					.get("INTERFACE_TYPE");
			application.issueInterfaceGETUrl = (String) appRow
					.get("INTERFACE_GET_URL");
			application.issueInterfacePUTUrl = (String) appRow
					.get("INTERFACE_PUT_URL");
			application.issueInterfaceStatusUrl = (String) appRow
					.get("INTERFACE_STATUS_URL");
			application.customInterfaceName = (String) appRow
					.get("CUSTOM_INTERFACE_NAME");
			application.customInterfaceType = (Integer) appRow
					.get("CUSTOM_INTERFACE_TYPE");

			application.issueTypes = this
					.getApplicationIssueTypes(application.id);

			application.allowDyanmicCreatedChildren = (Boolean) appRow
					.get("ALLOW_DYNAMIC_CHILDREN");
			
			try {
				application.subjectAreas = this.getApplicationSubjectAreas(
						application.id, locale);
			} catch (Exception e) {
				String msg = Messages.msgUnableToGetSubjectAreaList(locale);
				Logger.getLogger(this.getClass()).log(Level.ERROR, msg, e);
			}
			try {
				this.updateRemediationIssuesTypes(application.name, "admin");
				applications.add(application);
			} catch (Exception e) {
				String msg = Messages.msgUnableToGetIssueTypesList(locale);
				Logger.getLogger(this.getClass()).log(Level.ERROR, msg, e);
			}
		}

		return applications;
	}

	private List<RemediationSubjectArea> getApplicationSubjectAreas(
			int applicationId, String locale) throws Exception {
		List<Map<String, Object>> rows = this.getSubjectAreas(applicationId);

		List<RemediationSubjectArea> subjectAreas = new ArrayList<RemediationSubjectArea>();

		for (Map<String, Object> tempRow : rows) {

			RemediationSubjectArea subjectArea = new RemediationSubjectArea();

			subjectArea.id = (Integer) tempRow.get("ID");
			subjectArea.name = (String) tempRow.get("NAME");
			subjectArea.description = (String) tempRow.get("DESCRIPTION");
			subjectArea.created = (Timestamp) tempRow.get("CREATE_DATE");
			subjectArea.createdBy = (String) tempRow.get("CREATED_BY");
			subjectArea.modified = (Timestamp) tempRow.get("MODIFIED");
			subjectArea.modifiedBy = (String) tempRow.get("MODIFIED_BY");

			subjectArea.permissions = this.getSubjectAreaPermissions(
					(Integer) tempRow.get("ID"), locale);

			subjectArea.taskCount = (Integer) tempRow.get("TASK_COUNT");

			subjectAreas.add(subjectArea);
		}

		return subjectAreas;
	}

	// Get a list of permissions for a subject area
	private List<RemediationPermission> getSubjectAreaPermissions(
			int subjectAreaId, String locale) throws Exception {
		List<Map<String, Object>> rows = this.getPermissions(subjectAreaId);

		List<RemediationPermission> permissions = new ArrayList<RemediationPermission>();

		for (Map<String, Object> tempRow : rows) {

			String username = (String) tempRow.get("NAME");

			RemediationUser user = this.getRemediationOwner(username);

			RemediationPermission permission = new RemediationPermission();
			permission.name = user.name;
			permission.displayName = user.displayName;
			permission.readOnly = (Boolean) tempRow.get("READ_ONLY");

			permissions.add(permission);
		}

		return permissions;
	}

	// Get a list of permissions for a subject area
	public List<Map<String, Object>> getPermissions(int subjectAreaId) {
		String sql = "SELECT * FROM SAS_REM_SUBJECT_AREA_PERMISSIONS WHERE SUBJECT_AREA_ID = :subjectAreaId";

		MapSqlParameterSource parameters = new MapSqlParameterSource(
				"subjectAreaId", subjectAreaId);

		return this.getJdbcTemplate().queryForList(sql, parameters);
	}

	// Get a list of issue types for a remediation application
	public List<RemediationIssueType> getApplicationIssueTypes(
			int applicationId) {
		String sql = "SELECT *,"
				+ "(SELECT COUNT(*) FROM SAS_REM_ISSUES i WHERE i.issue = it.name)::integer AS issue_count "
				+ "FROM SAS_REM_ISSUE_TYPES it "
				+ "WHERE REMEDIATION_APPLICATION_ID = :applicationId";

		MapSqlParameterSource parameters = new MapSqlParameterSource(
				"applicationId", applicationId);

		return this.getJdbcTemplate().query(sql, parameters,
				new ApplicationIssueTypeRowMapper());
	}

	// Maps an issue type row, including its workflows
	private final class ApplicationIssueTypeRowMapper implements
			RowMapper<RemediationIssueType> {

		@Override
		public RemediationIssueType mapRow(ResultSet rs, int rowNum)
				throws SQLException {
			RemediationIssueType issueType = new RemediationIssueType();

			issueType.id = rs.getInt("ID");
			issueType.applicationId = rs
					.getInt("REMEDIATION_APPLICATION_ID");
			issueType.name = rs.getString("NAME");
			issueType.description = rs.getString("DESCRIPTION");
			issueType.workflowRequired = rs.getBoolean("WORKFLOW_REQUIRED");
			issueType.pluginName = rs.getString("PLUGIN_NAME");
			issueType.created = rs.getTimestamp("CREATE_DATE");
			issueType.createdBy = rs.getString("CREATED_BY");
			issueType.modified = rs.getTimestamp("MODIFIED");
			issueType.modifiedBy = rs.getString("MODIFIED_BY");
			issueType.workflows = RemediationDAO.this.getIssueTypeWorkflow(rs
					.getInt("ID"));

			issueType.issueCount = rs.getInt("ISSUE_COUNT");

			return issueType;
		}
	}

	// Get a list of workflows per issue type
	private List<RemediationWorkflow> getIssueTypeWorkflow(int issueTypeId)
			throws SQLException {

		List<Map<String, Object>> rows = getIssueTypeWorkflows(issueTypeId);

		List<RemediationWorkflow> workflows = new ArrayList<RemediationWorkflow>();

		for (Map<String, Object> tempRow : rows) {
			RemediationWorkflow workflow = new RemediationWorkflow();

			workflow.id = (String) tempRow.get("WORKFLOW_ID");
			workflow.issueTypeId = (Integer) tempRow.get("ISSUE_TYPE_ID");
			workflow.name = (String) tempRow.get("NAME");
			workflow.description = (String) tempRow.get("DESCRIPTION");
			workflow.created = (Timestamp) tempRow.get("CREATE_DATE");
			workflow.createdBy = (String) tempRow.get("CREATED_BY");
			workflow.modified = (Timestamp) tempRow.get("MODIFIED_DATE");
			workflow.modifiedBy = (String) tempRow.get("MODIFIED_BY");

			workflows.add(workflow);
		}

		return workflows;
	}


	/*
	Delete a task
	*/
	public int deleteTask(int taskId) throws Exception {

		String sql = "SELECT sas_rem_deleteRemediationTask(:taskId)";

		MapSqlParameterSource parameters = new MapSqlParameterSource(
				"taskId", taskId);

		int result = this.executeSqlForInt(sql, parameters);

		return result;
	}
	
	//Update group 
	public Long updateTask(int taskId, String description) throws Exception {

		String sql = "SELECT sas_rem_updateRemediationTask(:taskId,:description)";
		
		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("taskId", taskId);
		parameters.addValue("description", description);

		long result = this.executeSqlForLong(sql, parameters);

		return result;
	}	

	private long updateIssueByElement(int issueId, String element,
			String newValue, String modifiedBy) throws Exception {
		String sql = "SELECT sas_rem_updateRemediationIssue(:issueId,:element,:newValue,:modifiedBy)";

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("issueId", issueId);
		parameters.addValue("element", element);
		parameters.addValue("newValue", newValue);
		parameters.addValue("modifiedBy", modifiedBy);

		return this.executeSqlForLong(sql, parameters);
	}
	
	//Get workflow participants
	private List<String> getWorkflowParticipants(String workflowId) throws Exception {

		List<String> participants = new ArrayList<String>();
	
		TaskImpl workflowTaskDetails = workflowDAO.getCurrentTaskDetails(workflowId);
		
		for (Participant participant : workflowTaskDetails.getParticipants()) {
			participants.add(participant.getName());
		}
		
		return participants;	
	}
	
	//Update issue or topic
	public RemediationMetadata updateRemediationIssueElement(Map<String, Object> inputs) throws Exception {
		int issueId = inputs.containsKey("issueId") ? (Integer)inputs.get("issueId") : 0;
		String element = inputs.containsKey("element") ? (String)inputs.get("element") : "";
		String newValue = inputs.containsKey("newValue") ? (String)inputs.get("newValue") : "";
		String modifiedBy = inputs.containsKey("modifiedBy") ? (String)inputs.get("modifiedBy") : "";
		Boolean apiUpdate = inputs.containsKey("apiUpdate") ? (Boolean)inputs.get("apiUpdate") : false; 
		String locale = inputs.containsKey("locale") ? (String)inputs.get("locale") : "";
		
		long modified = 0;
		
		int statusId = 0;	
		String owner = "";		
		String workflowId = "";		
		boolean isOwner = true;
		
		MapSqlParameterSource parameters = null;
		List<Map<String, Object>> rows = null;
		
		parameters = new MapSqlParameterSource();					
		parameters.addValue("issueId", issueId);
		
		String sql = "SELECT CASE MAX(REMEDIATION_STATUS_ID) WHEN NULL THEN 0 ELSE MAX(REMEDIATION_STATUS_ID) END AS STATUS_ID, owner, workflow_id "+
				"FROM sas_rem_issues WHERE id =:issueId GROUP BY owner, workflow_id";
						
		rows = this.getJdbcTemplate().queryForList(sql, parameters);
		
		for (Map<String, Object> issueRow : rows) {		
			statusId = (Integer) issueRow.get("STATUS_ID");
			owner = (String) issueRow.get("OWNER");				
			workflowId = (String) issueRow.get("WORKFLOW_ID");				
		}
		
		RemediationMetadata metadata = new RemediationMetadata();
		
		//Only process item/issue if it exists in the database (status > 0)				
		if (statusId > 0) {					
			//Status 5 only allows API updates and a few elements
			if (statusId != 5 || (statusId == 5 && (apiUpdate || element.equals("priority") || element.equals("note") || element.equals("workflow_owner") || element.equals("workflow_completed") || element.equals("workflow_status")))) {
				//Only update if modified by is the owner						
				if (statusId != 5 || modifiedBy.equals(owner)) {  		
					isOwner = true;
				}								
				else {
					isOwner = false;
					
					RemediationUser user = getCurrentUser(modifiedBy, locale);
					
					//Check if the modifying user is the task's owner
					if (!owner.equals(user.name)) {
						List<String> owners = getWorkflowParticipants(workflowId);
						
						//Add owner to participant list
						owners.add(user.name);
						
						//Loop through the participant list and determine if the current user or group matches
						forLoop:
						for (String participant : owners) {
						   for (String group : user.groups) {
						      if (group.equals(participant.trim())) {
						         isOwner = true;
						         break forLoop;
						       }
						   }
						}				
					}
					else {
						isOwner = true;								
					}
				}
								
				if (isOwner) {
					//Workflow started
					if (element.equals("workflow_started")) {
						String[] workflowString = newValue.split("\\| ");
						workflowId = workflowString[0].trim();
						
						TaskImpl workflowTaskDetails = workflowDAO.getCurrentTaskDetails(workflowId);								
						
						//Save workflow started and status
						updateIssueByElement(issueId, "workflow_started", newValue, modifiedBy);
						updateIssueByElement(issueId, "workflow_status", workflowTaskDetails.getLabel(), modifiedBy);
						
						List<String> participants = new ArrayList<String>();
						
						for (Participant participant : workflowTaskDetails.getParticipants()) {
							participants.add(participant.getName());
						}
						
						String workflowOwners = StringUtils.collectionToDelimitedString(participants, ", ");
						workflowOwners = workflowOwners.isEmpty() ? "(unassigned)" : workflowOwners;
						
						modified = updateIssueByElement(issueId, "workflow_owner", workflowOwners, modifiedBy);																								
					}					
					else {								
						modified = updateIssueByElement(issueId, element, newValue, modifiedBy);
					}
					
					String statusURL = this.getStatusURL(issueId);	
								
					if (statusURL != null && (element.equals("status") || element.equals("workflow_started") || element.equals("workflow_completed"))) { 														
						try {									
							this.sendIssueStatus(statusURL, issueId, locale);	
						}
						catch (Exception e) {
							String msg = Messages.msgUnableToPostIssueStatus(locale);							
							Logger.getLogger(this.getClass()).log(Level.ERROR, msg, e);																	
						}
					}
				}
			}
			
			Map<String, Object> issueInput = new HashMap<>();		
			issueInput.put("issueId", issueId);
			issueInput.put("username", modifiedBy);
			issueInput.put("locale", locale);			
			
			//Get issue metadata
			List<RemediationIssue> issueList = this.getIssues(issueInput);									
			
			metadata.issues = issueList;									
			
			Map<String, Object> itemInputs = new HashMap<>();					
			itemInputs.put("includeIssues", false);
			itemInputs.put("locale", locale);						
			
			List<Integer> itemIdList = new ArrayList<Integer>();
			
			if (issueList != null && issueList.size() > 0) {
				itemIdList.add(issueList.get(0).getRemediationItemId());
						
				List<RemediationItem> itemList = this.getGroupTopics(itemIdList, "ITEMS", itemInputs);

				metadata.items = itemList;							
				
				Map<String, Object> packageInputs = new HashMap<>();					
				packageInputs.put("includeItems", false);
				packageInputs.put("packageId", issueList.get(0).getRemediationTaskId());
				packageInputs.put("locale", locale);
				packageInputs.put("username", modifiedBy);						
				
				metadata.packages = this.getQueueList(packageInputs);
			}						
						
			if (modified > 0) {
				metadata.issueCount = 1;
			}
		}
		else {
			metadata.issueCount = -1;			
		}		
		
		return metadata;
	}
	
	//Check if the current user is a workflow participant or task owner
	private Boolean isWorkflowOwner(String modifiedBy, String workflowId, String locale) throws Exception {
		Boolean isOwner = false;
		
		RemediationUser user = getCurrentUser(modifiedBy, locale);
		
		if (workflowId != null && !workflowId.isEmpty()) {									
			List<String> owners = getWorkflowParticipants(workflowId);
			
			//Add owner to participant list
			owners.add(user.name);
			
			//Loop through the participant list and determine if the current user or group matches
			forLoop:
			for (String participant : owners) {
			   for (String group : user.groups) {
			      if (group.equals(participant.trim())) {
			         isOwner = true;
			         break forLoop;
			       }
			   }
			}																																		
		}
		
		return isOwner;					
	}
}
