package com.ralnoro.dm.remediation.dao;

import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationIssueType;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationMetadata;
import com.ralnoro.dm.remediation.model.RemediationPermission;
import com.ralnoro.dm.remediation.model.RemediationSubjectArea;
import com.ralnoro.dm.remediation.model.RemediationWorkflow;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.web.client.RestTemplate;

public class RemediationDAO extends AbstractJdbcDAO
{
	/**
	 * Declaration order must match the stored PRIORITY numbers 1 to 5, because rows are turned
	 * into constants by position (value minus one), not by the value field.
	 */
	public enum Importance
	{
		veryLow(1),
		low(2),
		medium(3),
		high(4),
		critical(5);

		private int value;

	    private Importance(int value)
	    {
	    	this.value = value;
	    }
	};

	/**
	 * Declaration order must match REMEDIATION_STATUS_ID 1 to 5, because rows are turned into
	 * constants by position (value minus one); reordering or inserting a constant silently changes
	 * the status sent out.
	 */
	public enum Status
	{
		open(1),
		inProgress(2),
		closed(3),
		rejected(4),
		inWorkflow(5);

		private int value;
		private String statusName;

	    private Status(int value)
	    {
	    	this.value = value;
	    	switch (value)
	    	{
	    		case 1:  statusName = "Open";  break;
	    		case 2:  statusName = "In Progress";  break;
	    		case 3:  statusName = "Closed";  break;
	    		case 4:  statusName = "Rejected";  break;
	    		case 5:  statusName = "In Workflow";  break;
	    		default:  statusName = "";  break;
	    	}
	    }
	};

	public RemediationMetadata updateRemediationTaskIssues(int taskId, String element, String newValue, String modifiedBy, List<Integer> issuesIds, String locale) throws Exception
	{
        RemediationMetadata metadata = new RemediationMetadata();

		// A note change updates only the task's description and skips the per-issue stored
		// function entirely, so issueCount stays at its default and no refresh data is gathered.
		if (element.equals("note")) // Update package note only
		{
			int taskFound = executeSqlForInt("SELECT COUNT(*) FROM sas_rem_tasks WHERE id =:taskId", new MapSqlParameterSource("taskId", taskId));

	        if (taskFound > 0)
	        {
		    	// The subquery collects, per subject area, every permission name; a task is hidden
		    	// only when its subject area has permission rows and modifiedBy is not among them.
		    	// Subject areas with no permission rows stay visible to everyone.
		    	String taskSQLString = "SELECT * FROM sas_rem_task_vw WHERE id =:taskId AND subject_area_id NOT IN " +
		        "(SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p " +
		        "WHERE NOT array[name]::character varying[] @> array[:modifiedBy]::character varying[])";

				List<Map<String, Object>> taskRows = this.getJdbcTemplate().queryForList(taskSQLString,
						new MapSqlParameterSource("taskId", taskId).addValue("modifiedBy", modifiedBy));

	    		// packageCount tells the caller the outcome: -1 when the task id does not exist, 0
	    		// when it exists but is hidden from this user, 1 when the note was written.
	    		if (taskRows.size() == 0) // task not visible to this user
	    		{
	    	        metadata.packageCount = 0;
	    		}
	    		else // authorized to update
	    		{
	    			metadata.packageCount = 1;

					MapSqlParameterSource parameters = new MapSqlParameterSource();
					parameters.addValue("note", newValue);
					parameters.addValue("taskId", taskId);
					parameters.addValue("modifiedBy", modifiedBy);

					//  Update task note/description
					executeSql("UPDATE sas_rem_tasks SET description =:note, modified_by =:modifiedBy, modified_date=CURRENT_TIMESTAMP WHERE id =:taskId", parameters);
	    		}
	        }
	        else // no task found for this taskId
	        {
	        	metadata.packageCount = -1;
	        }
		}
		else
		{
			//	Update for all issuesIds
			String sql = "SELECT sas_rem_updateRemediationTaskIssues(:taskId,:element,:newValue,:modifiedBy)";

			MapSqlParameterSource parameters = new MapSqlParameterSource();
			parameters.addValue("taskId", taskId);
			parameters.addValue("modifiedBy", modifiedBy);

			// Status "2" is inProgress; before the status change the same stored function is
			// called once with element "owner" so the caller becomes owner of the task's issues,
			// and its count is discarded.
			if (element.equals("status") && newValue.equals("2")) //	Assign owner if status set to in progress
			{
				parameters.addValue("element", "owner");
				parameters.addValue("newValue", modifiedBy);

				executeSqlForInt(sql, parameters);
			}

			// The same parameter source is reused, so these calls overwrite the "owner" values set
			// above; the second call must come after the owner call for the returned count to
			// reflect the requested change.
			parameters.addValue("element", element);
			parameters.addValue("newValue", newValue);

			metadata.issueCount = executeSqlForInt(sql, parameters);

			// Refresh data is built only when issue ids are given; with a null or empty list the
			// metadata carries just the counts.
			if ((issuesIds != null) && (issuesIds.size() > 0))
			{
				//	Return packages, items and issues that have been changed for UI refresh.
				Map<String, Object> packageInputs = new HashMap<String, Object>();
				Map<String, Object> itemInputs = new HashMap<String, Object>();
				Map<String, Object> issueInputs = new HashMap<String, Object>();

				issueInputs.put("issuesIds", issuesIds);
				issueInputs.put("username", modifiedBy);
				issueInputs.put("locale", locale);

				packageInputs.put("username", modifiedBy);
				packageInputs.put("includeItems", false);

				itemInputs.put("includeIssues", false);
				itemInputs.put("locale", locale);

				// Item ids are deduplicated with a linear contains check, so this step is
				// quadratic in the number of returned issues.
				List<Integer> itemIdList = new ArrayList<Integer>();
				List<RemediationIssue> issues = getIssues(issueInputs);

				for (RemediationIssue issue : issues)
				{
					if (!itemIdList.contains(issue.getRemediationItemId()))
					{
						itemIdList.add(issue.getRemediationItemId());
					}
				}

				itemInputs.put("itemIdList", itemIdList);
				List<Integer> packageIdList = new ArrayList<Integer>();
				// Packages are derived from the items actually returned, so an item the lookup
				// does not return contributes no package id.
				List<RemediationItem> items = getGroupTopics(itemIdList, "ITEMS", itemInputs);

				for (RemediationItem item : items)
				{
					if (!packageIdList.contains(item.getRemediationTaskId()))
					{
						packageIdList.add(item.getRemediationTaskId());
					}
				}

				packageInputs.put("packageIdList", packageIdList);
				packageInputs.put("locale", locale);

				metadata.packages = getQueueList(packageInputs);
				metadata.items = items;
				metadata.issues = issues;
			}
		}

		return(metadata);
	}

	public RemediationMetadata updateRemediationItemIssues(int itemId, String element, String newValue, String modifiedBy, List<Integer> issuesIds, String locale) throws Exception
	{
		String sql = "SELECT sas_rem_updateRemediationItemIssues(:itemId,:element,:newValue,:modifiedBy)";

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("itemId", itemId);
		parameters.addValue("element", element);
		parameters.addValue("newValue", newValue);
		parameters.addValue("modifiedBy", modifiedBy);

        RemediationMetadata metadata = new RemediationMetadata();
        metadata.issueCount = executeSqlForInt(sql, parameters);

		// Same refresh sequence as for tasks: issues first, then their distinct items, then those
		// items' distinct packages, each step feeding the next.
		if ((issuesIds != null) && (issuesIds.size() > 0))
		{
			//	Return packages, items and issues that have been changed for UI refresh.
			Map<String, Object> packageInputs = new HashMap<String, Object>();
			Map<String, Object> itemInputs = new HashMap<String, Object>();
			Map<String, Object> issueInputs = new HashMap<String, Object>();

			issueInputs.put("issuesIds", issuesIds);
			issueInputs.put("username", modifiedBy);
			issueInputs.put("locale", locale);

			packageInputs.put("includeItems", false);
			packageInputs.put("username", modifiedBy);

			itemInputs.put("includeIssues", false);
			itemInputs.put("locale", locale);

			List<Integer> itemIdList = new ArrayList<Integer>();
			List<RemediationIssue> issues = getIssues(issueInputs);

			for (RemediationIssue issue : issues)
			{
				if (!itemIdList.contains(issue.getRemediationItemId()))
				{
					itemIdList.add(issue.getRemediationItemId());
				}
			}

			itemInputs.put("itemIdList", itemIdList);
			List<Integer> packageIdList = new ArrayList<Integer>();
			List<RemediationItem> items = getGroupTopics(itemIdList, "ITEMS", itemInputs);

			for (RemediationItem item : items)
			{
				if (!packageIdList.contains(item.getRemediationTaskId()))
				{
					packageIdList.add(item.getRemediationTaskId());
				}
			}

			packageInputs.put("packageIdList", packageIdList);
			packageInputs.put("locale", locale);

			metadata.packages = getQueueList(packageInputs);
			metadata.items = items;
			metadata.issues = issues;
		}

		return(metadata);
	}

	private void createRemediationTaskLabel(int taskId, int index, String label) throws Exception
	{
		String sql = "INSERT INTO sas_rem_user_field_labels(remediation_task_id, index, label) VALUES (:taskId,:index,:label)";

		// Non-positive task ids are ignored silently so no label is inserted without a task.
		if (taskId > 0)
		{
		 	MapSqlParameterSource parameters = new MapSqlParameterSource();
		 	parameters.addValue("taskId", taskId);
		 	parameters.addValue("index", index);
		 	parameters.addValue("label", label);

		 	executeSql(sql, parameters);
		}
	}

	private void updateRemediationIssuesTypes(String applicationName, String createdBy) throws Exception
	{
		String sql = "SELECT sas_rem_updateRemediationIssuetypes(:applicationName,:createdBy)";

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("applicationName", applicationName);
		parameters.addValue("createdBy", createdBy);

		executeSqlForInt(sql, parameters);
	}

	public Map<String, String> getIssueInterface(String url) throws Exception
	{
		RestTemplate restTemplate = new RestTemplate();
	    // The response body is read as a raw Map, so values that are not strings in the JSON still
	    // land in the map despite the declared String type.
	    @SuppressWarnings("unchecked")
	    Map<String, String> result = restTemplate.getForObject(url, Map.class);

	    return(result);
	}

	public boolean saveIssueInterface(String url, Map<String, String> map) throws Exception
	{
		HttpHeaders header = new HttpHeaders();
		header.setContentType(MediaType.APPLICATION_JSON);
		HttpEntity<Map<String, String>> entity = new HttpEntity<Map<String, String>>(map,header);

		RestTemplate restTemplate = new RestTemplate();
		// Returns true whenever PUT completes without throwing; HTTP errors surface as exceptions
		// rather than a false result.
		restTemplate.put(url, entity);

		return(true);
	}

	private void sendIssueStatus(String url, int issueId, String locale) throws Exception
	{
		RemediationIssue issue = new RemediationIssue();
	 	MapSqlParameterSource parameters = new MapSqlParameterSource();
	 	parameters.addValue("issueId", issueId);

		String sql = "SELECT * FROM sas_rem_issues_vw WHERE id = :issueId";

		List<Map<String, Object>> rows = this.getJdbcTemplate().queryForList(sql, parameters);

	    // The view is queried by primary key, so at most one row is expected; with no row the
	    // issue keeps its defaults and is still posted.
	    for (Map<String, Object> issueRow: rows)
	    {
			// The pattern appends the numeric zone offset and then a literal 'Z', so a timestamp
			// at offset +0000 is written like 2020-01-02T03:04:05.000+0000Z.
			SimpleDateFormat formatter= new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");

			issue.setId((int)issueRow.get("ID"));
	        issue.setAssignee(getRemediationOwner((String)issueRow.get("OWNER")));
	        issue.setRemediationItemId((int)issueRow.get("REMEDIATION_ITEM_ID"));
	        issue.setRemediationTaskId((int)issueRow.get("REMEDIATION_TASK_ID"));
	        issue.setName((String)issueRow.get("ISSUE"));
	        // PRIORITY and REMEDIATION_STATUS_ID must be non-null and in range
	        issue.setImportance(Importance.values()[(int)issueRow.get("PRIORITY")-1].name());
	        issue.setStatus(Status.values()[(int)issueRow.get("REMEDIATION_STATUS_ID")-1].name());
		    issue.setDueDate((Date) issueRow.get("DUE_DATE"));
	        issue.setCreateDate((Timestamp) issueRow.get("CREATE_DATE"));
	        issue.setCreatedTimeStamp((issue.getCreateDate() != null) ? formatter.format(issue.getCreateDate()) : null);
	        issue.setCreatedBy((String) issueRow.get("CREATED_BY"));
	        issue.setModifiedDate((Timestamp) issueRow.get("MODIFIED_DATE"));
	        issue.setModifiedTimeStamp((issue.getModifiedDate() != null) ? formatter.format(issue.getModifiedDate()) : null);
	        issue.setModifiedBy((String) issueRow.get("MODIFIED_BY"));
	        issue.setNote((String) issueRow.get("NOTE"));
	        issue.setWorkFlowId((String) issueRow.get("WORKFLOW_ID"));
	    }

		//	Send updated issue
		HttpHeaders header = new HttpHeaders();
		header.setContentType(MediaType.APPLICATION_JSON);
    	HttpEntity<RemediationIssue> payload = new HttpEntity<RemediationIssue>(issue, header);

    	// Posting failures are logged and swallowed, so the caller never learns the external
    	// service rejected or missed the update.
    	try
    	{
			RestTemplate restTemplate = new RestTemplate();
			restTemplate.postForObject(url, payload, RemediationIssue.class);
    	}
        catch(Throwable th)
        {
 			String msg = Messages.msgUnableToPostIssue(Integer.toString(issue.getId()), locale);
            Logger.getLogger(this.getClass()).log(Level.ERROR, msg, th);
        }
	}

	private void deleteIssueType(int issueTypeId) throws Exception
	{
		// Both statements run in one call; workflow rows referencing the issue type are removed
		// first so the type row can be deleted afterward.
		String sql = "DELETE FROM SAS_REM_ISSUE_WORKFLOWS WHERE ISSUE_TYPE_ID = :issueTypeId; DELETE FROM SAS_REM_ISSUE_TYPES WHERE ID = :issueTypeId";

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("issueTypeId", issueTypeId);

		executeSql(sql, parameters);
	}

	private void deleteSubjectArea(int id) throws Exception
	{
		int subjectAreaCount = 0;
		String subjectAreaCountSql = "SELECT COUNT(*) FROM SAS_REM_TASKS WHERE REMEDIATION_SUBJECT_AREA_ID = :id";

		MapSqlParameterSource subjectAreaCountParameters = new MapSqlParameterSource();
		subjectAreaCountParameters.addValue("id", id);

		subjectAreaCount = executeSqlForInt(subjectAreaCountSql, subjectAreaCountParameters);

		// Permission rows are always removed, but the subject area row survives while any task
		// still references it, leaving it with no permission rows.
		String sql = "DELETE FROM SAS_REM_SUBJECT_AREA_PERMISSIONS WHERE SUBJECT_AREA_ID = :id;";

		if (subjectAreaCount == 0) // delete the subject area itself only when no task uses it
		{
			// The count and the delete run as separate statements, so a task added between them
			// can still end up referencing a deleted subject area.
			sql = "DELETE FROM SAS_REM_SUBJECT_AREA_PERMISSIONS WHERE SUBJECT_AREA_ID = :id; DELETE FROM SAS_REM_SUBJECT_AREAS WHERE ID = :id";
		}

		MapSqlParameterSource parameters = new MapSqlParameterSource();
		parameters.addValue("id", id);

		executeSql(sql, parameters);
	}

	@SuppressWarnings("unused")
	private int createIssueType(RemediationIssueType issueType, String createdBy) throws Exception
	{
		// The createdBy argument is not used; the creator is taken from the issue type object
		// itself.
		String sql = "SELECT sas_rem_createRemediationIssueType(:applicationId,:name,:description,:createdBy,:workflowRequired,:pluginName)";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("applicationId",issueType.applicationId);
		parameters.addValue("name",issueType.name);
		parameters.addValue("description",issueType.description);
		parameters.addValue("createdBy",issueType.createdBy);
		parameters.addValue("workflowRequired",issueType.workflowRequired);
		parameters.addValue("pluginName",issueType.pluginName);

		return(executeSqlForInt(sql, parameters));
	}

	@SuppressWarnings("unused")
	private int createSubjectArea(RemediationSubjectArea subjectArea, String modifiedBy) throws Exception
	{
		// The modifiedBy argument is not used; the creator is taken from the subject area object
		// itself.
		String sql = "SELECT sas_rem_createRemediationSubjectArea(:applicationId,:name,:description,:createdBy)";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("applicationId",subjectArea.applicationId);
		parameters.addValue("name",subjectArea.name);
		parameters.addValue("description",subjectArea.description);
		parameters.addValue("createdBy",subjectArea.createdBy);

		return(executeSqlForInt(sql, parameters));
	}

	private void updateIssueType(RemediationIssueType issueType, String modifiedBy) throws Exception
	{
		// Name and application are not updated here; only description, workflow flag, plugin name
		// and audit fields change.
		String sql = "UPDATE SAS_REM_ISSUE_TYPES SET DESCRIPTION = :description, WORKFLOW_REQUIRED = :workflowRequired, MODIFIED_BY =:modifiedBy, MODIFIED=CURRENT_TIMESTAMP, " +
					 "PLUGIN_NAME =:pluginName WHERE ID =:id";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("id",issueType.id);
		parameters.addValue("description",issueType.description);
		parameters.addValue("modifiedBy",modifiedBy);
		parameters.addValue("workflowRequired",issueType.workflowRequired);
		parameters.addValue("pluginName",issueType.pluginName);

		executeSql(sql, parameters);
	}

	private void updateSubjectArea(RemediationSubjectArea subjectArea, String modifiedBy) throws Exception
	{
		String sql = "UPDATE SAS_REM_SUBJECT_AREAS SET DESCRIPTION = :description, MODIFIED_BY =:modifiedBy, MODIFIED=CURRENT_TIMESTAMP WHERE ID =:id";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("id",subjectArea.id);
		parameters.addValue("description",subjectArea.description);
		parameters.addValue("modifiedBy",modifiedBy);

		executeSql(sql, parameters);
	}

	@SuppressWarnings("unused")
	private void deleteIssueTypeWorkflows(int issueTypeId) throws Exception
	{
		String sql = "DELETE FROM SAS_REM_ISSUE_WORKFLOWS WHERE ISSUE_TYPE_ID =:issueTypeId";

	 	MapSqlParameterSource parameters = new MapSqlParameterSource();
	 	parameters.addValue("issueTypeId", issueTypeId);

	 	executeSql(sql, parameters);
	}

	@SuppressWarnings("unused")
	private void deleteSubjectAreaPermission(int subjectAreaId) throws Exception
	{
		String sql = "DELETE FROM SAS_REM_SUBJECT_AREA_PERMISSIONS WHERE SUBJECT_AREA_ID =:subjectAreaId";

	 	MapSqlParameterSource parameters = new MapSqlParameterSource();
	 	parameters.addValue("subjectAreaId", subjectAreaId);

	 	executeSql(sql, parameters);
	}

	@SuppressWarnings("unused")
	private void createIssueTypeWorkflow(RemediationWorkflow workflow, int issueTypeId) throws Exception
	{
		String sql = "INSERT INTO SAS_REM_ISSUE_WORKFLOWS (ISSUE_TYPE_ID,WORKFLOW_ID,NAME,DESCRIPTION) VALUES (:issueTypeId,:workflowId,:name,:description)";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("issueTypeId",issueTypeId);
		parameters.addValue("workflowId",workflow.id);
		parameters.addValue("name",workflow.name);
		parameters.addValue("description",workflow.description);

		executeSql(sql, parameters);
	}

	@SuppressWarnings("unused")
	private void createSubjectAreaPermission(RemediationPermission permission, int subjectAreaId) throws Exception
	{
		String sql = "INSERT INTO SAS_REM_SUBJECT_AREA_PERMISSIONS (SUBJECT_AREA_ID,NAME,READ_ONLY) VALUES (:subjectAreaId,:name,:readOnly)";

		MapSqlParameterSource parameters= new MapSqlParameterSource();
		parameters.addValue("subjectAreaId",subjectAreaId);
		parameters.addValue("name",permission.name);
		parameters.addValue("readOnly",permission.readOnly);

		executeSql(sql, parameters);
	}
}
