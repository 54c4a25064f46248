package com.ralnoro.dm.remediation.dao;

import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.model.RemediationFilterItem;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationVersion;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.StringUtils;

public class RemediationDAO extends AbstractJdbcDAO {

    /**
     * Issue priorities; the ordinal + 1 is the value stored in the database.
     */
    public enum Importance {
        veryLow(1),
        low(2),
        medium(3),
        high(4),
        critical(5);

        private int value;

        Importance(int value) {
            this.value = value;
        }
    }

    /**
     * Issue statuses; the ordinal + 1 is the value stored in the database.
     */
    public enum Status {
        open(1),
        inProgress(2),
        closed(3),
        rejected(4),
        inWorkflow(5);

        private int value;
        private String statusName;

        Status(int value) {
            this.value = value;
            switch (value) {
                case 1:
                    statusName = "Open";
                    break;
                case 2:
                    statusName = "In Progress";
                    break;
                case 3:
                    statusName = "Closed";
                    break;
                case 4:
                    statusName = "Rejected";
                    break;
                case 5:
                    statusName = "In Workflow";
                    break;
                default:
                    statusName = "";
                    break;
            }
        }
    }

    /**
     *
     * @param inputs packageId- remediation task id
     * @param inputs itemId- remediation item id
     * @param inputs filter- filter sql if used
     * @param inputs filterMap- parameter map
     * @param inputs start- start row number
     * @param inputs limit- maximum number of rows to return
     * @return Returns a list of remediation issues if available, otherwise it returns an empty list
     * @throws Exception
     */
    @SuppressWarnings("unchecked")
	public List<RemediationIssue> getIssues(Map<String, Object> inputs) throws Exception {
    		
    	int groupId = (inputs.containsKey("packageId") ?(int)inputs.get("packageId") : -1);
		int topicId = (inputs.containsKey("itemId") ? (int) inputs.get("itemId") : -1);
		int issueId = (inputs.containsKey("issueId") ? (int) inputs.get("issueId") : -1);		
		List<Integer> issuesIds = (inputs.containsKey("issuesIds") ?  (List<Integer>)inputs.get("issuesIds") : new ArrayList<Integer>());		
		int start = (inputs.containsKey("start") ? (int) inputs.get("start") : 0);
		int limit = (inputs.containsKey("limit") ? (int) inputs.get("limit") : 500);
		String filter = (inputs.containsKey("filter") ? (String) inputs.get("filter") : "");		
		String username= (inputs.containsKey("username") ? (String) inputs.get("username") : "");
		String locale= (inputs.containsKey("locale") ? (String) inputs.get("locale") : "");
		boolean showNewIssuesFirst = (inputs.containsKey("showNewIssuesFirst") ? (boolean) inputs.get("showNewIssuesFirst") : true);
		boolean hideClosedRejectedIssues = (inputs.containsKey("hideClosedRejectedIssues") ? (boolean) inputs.get("hideClosedRejectedIssues") : false);
		Map<String,Object> filterMap = (inputs.containsKey("filterMap") ? (Map<String,Object>) inputs.get("filterMap") : null);
		
		getRemediationOwners(locale);	    
		String hideClosedRejectedIssuesString = "";
		if(hideClosedRejectedIssues && groupId==-1 && topicId ==-1 && issueId==-1)
		{
			hideClosedRejectedIssuesString = " AND ri.remediation_status_id IN (1,2,5)";
		}
		String sql = "SELECT * FROM (" +
				"SELECT ri.id, rit.name AS remediation_item_name, ri.remediation_item_id, " +
				"rp.name AS remediation_task_name, rp.description, rit.remediation_task_id, ri.issue," +
				"ri.priority, " +
				"CASE WHEN ri.priority = 1 THEN 'Very Low'::text WHEN ri.priority = 2 THEN 'Low'::text WHEN ri.priority = 3 THEN 'Medium'::text WHEN ri.priority = 4 THEN 'High'::text WHEN ri.priority = 5 THEN 'Critical'::text ELSE NULL::text END AS priority_name," +
				"rit.key, rit.app_key,rit.url," +
				"rst.label AS status, ri.remediation_status_id, ri.owner, ri.note, ri.due_date, " +
				"ri.workflow_id, ri.workflow_definition_id, ri.workflow_started," +
				"ri.workflow_status, rit.user_defined_field_1, rit.user_defined_field_2, rit.user_defined_field_3, " +
				"ra.name AS application, ra.id AS application_id, rsa.name AS subject_area,rsa.id AS subject_area_id, ri.create_date, " +
				"ri.created_by, ri.modified_date, ri.modified_by, ruf1.label AS field1_label, " +
				"ruf2.label AS field2_label, ruf3.label AS field3_label," +
				"date_part('day'::text, now() - ri.create_date) AS age " +
				" FROM sas_rem_issues ri" +
				" JOIN sas_rem_status_types rst ON ri.remediation_status_id = rst.id" +
				" JOIN sas_rem_items rit ON ri.remediation_item_id = rit.id" +
				" JOIN sas_rem_tasks rp ON rit.remediation_task_id = rp.id"
				+" JOIN sas_rem_applications ra ON rp.remediation_application_id = ra.id  "
				+" JOIN sas_rem_subject_areas rsa ON rp.remediation_subject_area_id = rsa.id"
				+" LEFT JOIN sas_rem_user_field_labels ruf1 ON rp.id = ruf1.remediation_task_id AND ruf1.index = 1" +
				" LEFT JOIN sas_rem_user_field_labels ruf2 ON rp.id = ruf2.remediation_task_id AND ruf2.index = 2" +
				" LEFT JOIN sas_rem_user_field_labels ruf3 ON rp.id = ruf3.remediation_task_id AND ruf3.index = 3" +				
				" WHERE rsa.id NOT IN ("+
				"SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p " +
				"WHERE NOT array[name]::character varying[] @> array[:currentUsername]::character varying[]" +
				")" +
				hideClosedRejectedIssuesString +				
				") v ";
		if(issuesIds.size() > 0)
		{
			String ids = StringUtils.collectionToDelimitedString(issuesIds, ",");
			sql+= " WHERE v.id IN ("+ids+")";
		}
		MapSqlParameterSource parameters = getFilterMapSqlParameterSource(filterMap);
		parameters.addValue("currentUsername", username);
		List<RemediationIssue> issues = new ArrayList<RemediationIssue>();		
		String issueOrderBy = " ORDER BY v.id ASC";
		if(showNewIssuesFirst)
		{
			issueOrderBy = " ORDER BY v.id DESC";
		}
		if(issueId == -1)
		{
			parameters.addValue("start", start);
			parameters.addValue("limit", limit);
			if(groupId == -1 && topicId == -1)
			{
				if(filter.length()>0)
				{
					sql += filter + issueOrderBy+ " OFFSET :start LIMIT :limit";
				}
				else
				{
					sql+= issueOrderBy + " OFFSET :start LIMIT :limit";	
				}
			}
			else
			{
				parameters.addValue("groupId", groupId);
				parameters.addValue("topicId", topicId);
				sql += " WHERE v.remediation_task_id =:groupId AND v.remediation_item_id =:topicId OFFSET :start LIMIT :limit";
			}
		}
		else
		{
			parameters.addValue("issueId", issueId);
			if(topicId == -1)
			{
				sql += " WHERE v.id =:issueId";
			}
			else
			{
				parameters.addValue("groupId", groupId);
				parameters.addValue("topicId", topicId);
				sql += " WHERE v.id =:issueId AND v.remediation_task_id =:groupId AND v.remediation_item_id =:topicId";
			}
		}
		List<Map<String, Object>> rows =  getJdbcTemplate().queryForList(sql, parameters);
		for (Map<String, Object> issueRow : rows) {
			RemediationTask task = new RemediationTask();
			task.setName((String) issueRow.get("REMEDIATION_TASK_NAME"));
			task.setId((Integer) issueRow.get("REMEDIATION_TASK_ID"));
			task.setApplication((String) issueRow.get("APPLICATION"));
			task.setApplicationId((Integer) issueRow.get("APPLICATION_ID"));
			task.setSubjectArea((String) issueRow.get("SUBJECT_AREA"));
			task.setSubjectAreaId((Integer) issueRow.get("SUBJECT_AREA_ID"));
			task.setField1Label((String) issueRow.get("FIELD1_LABEL"));
			task.setField2Label((String) issueRow.get("FIELD2_LABEL"));
			task.setField3Label((String) issueRow.get("FIELD3_LABEL"));
			task.setDescription((String) issueRow.get("DESCRIPTION"));			
			RemediationItem item = new RemediationItem();
			item.setParent(task);
			item.setRemediationTaskId((Integer) issueRow.get("REMEDIATION_TASK_ID"));
			item.setName((String) issueRow.get("REMEDIATION_ITEM_NAME"));
			item.setId((Integer) issueRow.get("REMEDIATION_ITEM_ID"));
			item.setKey((String) issueRow.get("KEY"));
			item.setAppKey((String) issueRow.get("APP_KEY"));
			item.setUrl((String) issueRow.get("URL"));
			item.setUserDefinedField1((String) issueRow.get("USER_DEFINED_FIELD_1"));
			item.setUserDefinedField2((String) issueRow.get("USER_DEFINED_FIELD_2"));
			item.setUserDefinedField3((String) issueRow.get("USER_DEFINED_FIELD_3"));	
			Map<String,String> userDefinedField = new HashMap<String,String>();
			if(item.getUserDefinedField1() != null)
			{
				userDefinedField.put("1", item.getUserDefinedField1());
			}		
			if(item.getUserDefinedField2() != null)
			{
				userDefinedField.put("2", item.getUserDefinedField2());
			}
			if(item.getUserDefinedField3() != null)
			{
				userDefinedField.put("3", item.getUserDefinedField3());
			}
			if(userDefinedField.size() > 0)
			{
				item.setUserDefinedFields(userDefinedField);
			}				
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");		
			RemediationIssue issue = new RemediationIssue();
			issue.setParent(item);
			issue.setId((Integer) issueRow.get("ID"));		
			issue.setAssignee(getRemediationOwner((String) issueRow.get("OWNER")));
			issue.setRemediationItemId((Integer) issueRow.get("REMEDIATION_ITEM_ID"));
			issue.setRemediationTaskId((Integer) issueRow.get("REMEDIATION_TASK_ID"));
			issue.setIssue((String) issueRow.get("ISSUE"));
			issue.setName((String) issueRow.get("ISSUE"));			
			issue.setImportance(RemediationDAO.Importance.values()[(int)issueRow.get("PRIORITY")-1].name());
			issue.setStatus(RemediationDAO.Status.values()[(int)issueRow.get("REMEDIATION_STATUS_ID")-1].name());
			issue.setDueDate((Date) issueRow.get("DUE_DATE"));
			issue.setCreateDate((Timestamp) issueRow.get("CREATE_DATE"));
			issue.setCreatedTimeStamp((issue.getCreateDate() != null) ? formatter.format(issue.getCreateDate()) : null);	
			issue.setCreatedBy((String) issueRow.get("CREATED_BY"));
			issue.setModifiedDate((Timestamp) issueRow.get("MODIFIED_DATE"));
			issue.setModifiedTimeStamp((issue.getModifiedDate() != null) ? formatter.format(issue.getModifiedDate()) : null);
			issue.setModifiedBy((String) issueRow.get("MODIFIED_BY"));
			issue.setNote((String) issueRow.get("NOTE"));
			issue.setWorkFlowId((String) issueRow.get("WORKFLOW_ID"));
			issue.setWorkFlowDefinitionId((String) issueRow.get("WORKFLOW_DEFINITION_ID"));	
			issue.setWorkflowStartDate((Timestamp)issueRow.get("WORKFLOW_STARTED"));
			try {			
				if(issue.getWorkFlowId() != null)
				{				
					issue.setStatus((String) issueRow.get("WORKFLOW_STATUS"));
					issue = updateRemediationWorkflowIssue(issue,locale);					
				}
				issues.add(issue);				
			} catch (Exception e) {				
				String msg = Messages.msgUnableToGetRemediationIssue(locale);
				Logger.getLogger(getClass()).log(Level.ERROR, msg, e);				
			}						
		}
		return issues;
	}

    /**
     *
     * @return Returns the remediation version details
     * @throws Throwable
     */
    public RemediationVersion getRemediationVersions() throws Throwable {
		RemediationVersion version = new RemediationVersion();
		String sql = "SELECT * " + "FROM sas_rem_version";
		List<Map<String, Object>> rows =  getJdbcTemplate().queryForList(sql, new MapSqlParameterSource());
		for (Map<String, Object> versionRow : rows) {
			version.webVersion = (String) versionRow.get("web_version");
	    	version.serviceVersion = (String) versionRow.get("service_version");
	    	version.databaseVersion = (String) versionRow.get("database_version");
	    	version.created = (Timestamp) versionRow.get("created");
	    	version.modified = (Timestamp) versionRow.get("modified");
		}
		return version;
	}

	/**
	 *
	 * @return Returns a list of all workflow ids in the database
	 * @throws Throwable
	 */
    public List<String> getIssueWorkflowIds() throws Throwable
    {
    	List<String> result = new ArrayList<String>();
    	String sql = "SELECT workflow_id FROM sas_rem_issues WHERE workflow_id IS NOT NULL";
    	
    	List<Map<String, Object>> rows =  getJdbcTemplate().queryForList(sql, new MapSqlParameterSource());
		for (Map<String, Object> versionRow : rows) {
			result.add((String) versionRow.get("workflow_id"));
		}
		return result;
    }
    
    /**
     * Get remediation filter items
     * @param inputs filter- filter sql if used
     * @param inputs filterMap- parameter map with the sql of each filter category
     * @param inputs hideClosedRejectedIssues- true to hide closed and rejected issues, otherwise false
     * @param inputs username- user whose subject area permissions apply
     * @return Returns a list of filter items
     * @throws Throwable
     */
    public List<RemediationFilterItem> getFilterItems(Map<String, Object> inputs) throws Throwable {
    	List<RemediationFilterItem> filterItems = new ArrayList<RemediationFilterItem>();
    	String filter = (inputs.containsKey("filter") ? (String) inputs.get("filter") : " WHERE 1=1 ");   
    	filter = (filter.isEmpty()) ? " WHERE 1=1 " : filter;
		@SuppressWarnings("unchecked")
		Map<String,Object> filterMap = (inputs.containsKey("filterMap") ? (Map<String,Object>) inputs.get("filterMap") : null);
		boolean hideClosedRejectedIssues = (inputs.containsKey("hideClosedRejectedIssues") ? (boolean) inputs.get("hideClosedRejectedIssues") : true);
		String username= (inputs.containsKey("username") ? (String) inputs.get("username") : "");		
		String ownerSql = (filterMap.containsKey("ownerSql") ? (String) filterMap.get("ownerSql") : "1=1"); 
		String statusSql = (filterMap.containsKey("statusSql") ? (String) filterMap.get("statusSql") : "1=1");
		String applicationSql = (filterMap.containsKey("applicationSql") ? (String) filterMap.get("applicationSql") : "1=1");
		String subjectAreaSql = (filterMap.containsKey("subjectAreaSql") ? (String) filterMap.get("subjectAreaSql") : "1=1");
		String importanceSql = (filterMap.containsKey("importanceSql") ? (String) filterMap.get("importanceSql") : "1=1");
		String issueTypeSql= (filterMap.containsKey("issueTypeSql") ? (String) filterMap.get("issueTypeSql") : "1=1");
		String filterCheck =  ownerSql + statusSql + applicationSql + subjectAreaSql +importanceSql+issueTypeSql;
		// Each category is counted with the filters of all the other categories applied
		String ownerFilterSql =  (filterCheck.isEmpty()) ? "" : " AND " + statusSql + " AND " +applicationSql+" AND "+subjectAreaSql+" AND "+importanceSql + " AND " +issueTypeSql;
		String statusFilterSql =  (filterCheck.isEmpty()) ? "" :  " AND " +ownerSql + " AND " +applicationSql+" AND "+subjectAreaSql+" AND "+importanceSql+ " AND " +issueTypeSql;
		String applicationFilterSql = (filterCheck.isEmpty()) ? "" : " WHERE " +statusSql + " AND " +ownerSql + " AND "+subjectAreaSql+" AND "+importanceSql+ " AND " +issueTypeSql;
		String subjectAreaFilterSql = (filterCheck.isEmpty()) ? "" :  " WHERE "+statusSql + " AND " +applicationSql + " AND "  +ownerSql +" AND "+importanceSql+ " AND " +issueTypeSql;
		String importanceFilterSql = (filterCheck.isEmpty()) ? "" :  " WHERE "+statusSql + " AND " +applicationSql + " AND "  +subjectAreaSql+" AND "+ownerSql+ " AND " +issueTypeSql;
		String issueTypeFilterSql= (filterCheck.isEmpty()) ? "" :" WHERE "+statusSql + " AND " +applicationSql + " AND "  +subjectAreaSql+" AND "+importanceSql + " AND " +ownerSql;
		MapSqlParameterSource parameters = getFilterMapSqlParameterSource(filterMap);	
		parameters.addValue("currentUsername", username);
		String hideClosedRejectedIssuesString = "";
		if(hideClosedRejectedIssues)
		{
			hideClosedRejectedIssuesString = " AND remediation_status_id IN (1,2,5)";
		}
			
		String sql =  new StringBuilder().append("WITH RECURSIVE CTE AS (SELECT * FROM sas_rem_issues_vw WHERE subject_area_id NOT IN ("+
			"SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p " +
			"WHERE NOT array[name]::character varying[] @> array[:currentUsername]::character varying[]" +
			")"+
			hideClosedRejectedIssuesString + ")" 
			+ " SELECT 'OWNER' AS category, CASE WHEN owner ='' THEN '(unassigned)' WHEN owner IS NULL THEN '(unassigned)' ELSE owner END AS name, CAST(COUNT(*) AS INT) AS count " +
			 " FROM CTE v WHERE " + this.getRemediationOwnerSql() + ownerFilterSql+
			 " GROUP BY CASE WHEN owner ='' THEN '(unassigned)' WHEN owner IS NULL THEN '(unassigned)' ELSE owner END" +
			 " UNION SELECT 'WORKFLOW_OWNER', owner, CAST(COUNT(*) AS INT) AS count FROM CTE v WHERE v.workflow_Id IS NOT NULL " + ownerFilterSql+ 
			 " GROUP BY owner"+
			 " UNION SELECT 'OWNER', '(unknown)', CAST(COUNT(*) AS INT) AS count FROM CTE v WHERE " + this.getUnknowRemediationOwnersSql() + ownerFilterSql+
			 " UNION SELECT 'STATUS', status, CAST(COUNT(*) AS INT) FROM CTE v WHERE v.workflow_Id IS NULL " +statusFilterSql+
			 " GROUP BY status"+
			 " UNION SELECT 'WORKFLOW_STATUS', workflow_status, CAST(COUNT(*) AS INT) FROM CTE v WHERE v.workflow_Id IS NOT NULL " +statusFilterSql+
			 " GROUP BY workflow_status"+
			 " UNION SELECT 'APPLICATION', application, CAST(COUNT(*) AS INT) FROM CTE v" +applicationFilterSql +
			 " GROUP BY application"+
			 " UNION SELECT 'SUBJECT_AREA', subject_area, CAST(COUNT(*) AS INT) FROM CTE v" +subjectAreaFilterSql +
			 " GROUP BY subject_area"+
			 " UNION SELECT 'IMPORTANCE', priority_name, CAST(COUNT(*) AS INT) FROM CTE v" +importanceFilterSql +
			 " GROUP BY priority_name" + 
			 " UNION SELECT 'ISSUE_TYPE', issue, CAST(COUNT(*) AS INT) FROM CTE v" +issueTypeFilterSql +
			 " GROUP BY issue").toString();
		
		sql = sql.replace("AND 1=1", " ");
		List<Map<String, Object>> rows = getJdbcTemplate().queryForList(sql,parameters);
		for (Map<String, Object> filterItemRow : rows) {
			RemediationFilterItem filterItem = new RemediationFilterItem();
			filterItem.setCategory((String)filterItemRow.get("category"));
			filterItem.setName((String)filterItemRow.get("name"));
			filterItem.setValue((String)filterItemRow.get("name"));
			filterItem.setCount((Integer)filterItemRow.get("count"));
			if(filterItem.getCount() > 0) { 
				filterItems.add(filterItem); 
			}
		}
		return filterItems;
		
	}
	
}
