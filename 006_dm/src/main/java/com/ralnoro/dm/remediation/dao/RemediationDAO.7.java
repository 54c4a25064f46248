package com.ralnoro.dm.remediation.dao;

import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationPermission;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.workflow.framework.client.DataObject;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;

public class RemediationDAO extends AbstractJdbcDAO
{
  public enum Importance {
      
      veryLow(1),
      low(2),
      medium(3),
      high(4),
      critical(5);
      
      private int value;
      
      private Importance(int v) {
        value = v;
    }
      
  }
  public enum Status {
        open(1),
        inProgress(2),
        closed(3),
        rejected(4),
        inWorkflow(5);
        
        private int value;
        private String statusName;
        
        private Status(int v) {
            value=v;
            
      switch(v) {
        case 1: statusName = "Open";
                break;
        case 2: statusName = "In Progress";
                break;
        case 3: statusName = "Closed";
                break;
        case 4: statusName = "Rejected";
                break;
        case 5: statusName = "In Workflow";
                break;
        default:statusName = "";
                break;
      }
    }
        
  }
  public Map<String, Object> createRemediationTask(RemediationTask remediationGroup, String locale) throws Throwable {
        getRemediationOwners(locale);
    String exceptionType = "", exceptionArea = "", exceptionIssueElement = "", exceptionMessage = "" ;
    int taskId = 0;
    SimpleDateFormat formatter =new SimpleDateFormat
      ("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
    if(remediationGroup.getName() == null || remediationGroup.getName().isEmpty())
    {
        exceptionArea = "GROUP";
        exceptionType = "BAD_REQUEST";
        exceptionIssueElement = remediationGroup.getName();
        exceptionMessage = Messages.msgGroupNameRequired(locale);
        Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
    } else if(remediationGroup.getName().length() > 50) {
        exceptionArea = "GROUP";
        exceptionType = "BAD_REQUEST";
        exceptionIssueElement = remediationGroup.getName();
        exceptionMessage = Messages.msgRemdiationGroupName(remediationGroup.getName(),locale);
        Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
    } else if(remediationGroup.getApplication() == null || remediationGroup.getApplication().trim().isEmpty()
                || remediationGroup.getSubjectArea() == null || remediationGroup.getSubjectArea().trim().isEmpty()) {
        if(remediationGroup.getApplication() == null || remediationGroup.getApplication().trim().isEmpty()) {
          exceptionArea = "APPLICATION";
          exceptionType = "INTERNAL_SERVER_ERROR";
          exceptionMessage = Messages.msgApplicationNameRequired(locale);
          Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
        }
        if(remediationGroup.getSubjectArea() == null || remediationGroup.getSubjectArea().trim().isEmpty()) {
          exceptionArea = "SUBJECT_AREA";
          exceptionType = "INTERNAL_SERVER_ERROR";
          exceptionMessage = Messages.msgSubjectAreaNameRequired(locale);
          Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
        }
    } else {    
        int applicationId = 0, subjectAreaId = 0; 
        boolean allowDynamicChildren = true;
        List<String> issueTypes = new ArrayList<>();
        String sql;
        MapSqlParameterSource parameters;
        
        sql = "SELECT CASE WHEN MAX(CAST(id AS int)) IS NULL THEN 0 ELSE MAX(CAST(id AS int)) END AS id, CAST(CASE WHEN MAX(CAST(allow_dynamic_children AS int)) IS NULL THEN 1 ELSE MAX(CAST(allow_dynamic_children AS int)) END AS boolean) AS allow_dynamic_children FROM SAS_REM_APPLICATIONS WHERE name=:applicationName";
        parameters = new MapSqlParameterSource();
        parameters.addValue("applicationName", remediationGroup.getApplication());
        List<Map<String, Object>> rows = getJdbcTemplate().queryForList(sql, parameters);
        for (Map row : rows)
        {
            applicationId = ((Integer)row.get("ID")).intValue();
            allowDynamicChildren = (Boolean)row.get("ALLOW_DYNAMIC_CHILDREN");
        }
            
        if(applicationId > 0) {
            sql = "SELECT CASE WHEN MAX(CAST(id AS int)) IS NULL THEN 0 ELSE MAX(CAST(id AS int)) END AS id FROM SAS_REM_SUBJECT_AREAS WHERE name=:subjectAreaName AND remediation_application_id = :applicationId";
            parameters = new MapSqlParameterSource();
            parameters.addValue("subjectAreaName", remediationGroup.getSubjectArea());
            parameters.addValue("applicationId", applicationId);
            subjectAreaId = executeSqlForInt(sql, parameters);

            sql = "SELECT name FROM SAS_REM_ISSUE_TYPES WHERE remediation_application_id =:applicationId";
            parameters = new MapSqlParameterSource();
            parameters.addValue("applicationId", applicationId);
            if(!allowDynamicChildren) {
                rows = getJdbcTemplate().queryForList(sql, parameters);
                for (Map row : rows)
                {
                    issueTypes.add((String)row.get("NAME"));
                }
            }
        }
        if(!allowDynamicChildren && subjectAreaId == 0) {
          exceptionArea = "SUBJECT_AREA";
          exceptionType = "BAD_REQUEST";
          exceptionIssueElement = remediationGroup.getSubjectArea();
          exceptionMessage = Messages.msgSubjectAreaNotAllowed(remediationGroup.getSubjectArea(),locale);
          Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
        } else {
          sql = "SELECT sas_rem_createRemediationTask(:taskName,:description,:applicationName,:subjectArea,:createdBy)";

          parameters = new MapSqlParameterSource();
          parameters.addValue("taskName", remediationGroup.getName());
          parameters.addValue("description", remediationGroup.getDescription());
          parameters.addValue("applicationName", remediationGroup.getApplication());
          parameters.addValue("subjectArea", remediationGroup.getSubjectArea());
          parameters.addValue("createdBy", remediationGroup.getCreatedBy());
          
          int issueCount = 0, itemCount = 0;
          boolean existingTask = remediationGroup.getId() > 0;
          if(existingTask) {
              taskId = remediationGroup.getId();
              //Take the application and subject area of the stored task
              remediationGroup.setSubjectAreaId(0);
              rows = getJdbcTemplate().queryForList("SELECT * FROM sas_rem_task_vw WHERE id=:taskId", new MapSqlParameterSource("taskId", taskId));
              for (Map row : rows)
              {
                remediationGroup.setApplicationId((Integer)row.get("APPLICATION_ID"));
                remediationGroup.setSubjectAreaId((Integer)row.get("SUBJECT_AREA_ID"));
              }
          } else {
            try
            {
                //this gives us our new group id
                taskId = executeSqlForInt(sql, parameters);

                //Get our task to pass back in JSON
                String taskSQLString = "SELECT * FROM sas_rem_task_vw WHERE id=:taskId";

                rows = getJdbcTemplate().queryForList(taskSQLString, new MapSqlParameterSource("taskId", taskId));

                for (Map row : rows)
                {
                  remediationGroup.setId((Integer)row.get("ID"));    
                  remediationGroup.setApplicationId((Integer)row.get("APPLICATION_ID"));      
                  remediationGroup.setSubjectAreaId((Integer)row.get("SUBJECT_AREA_ID"));    
                  remediationGroup.setCreateDate((Timestamp)row.get("CREATE_DATE")); 
                  remediationGroup.setCreatedTimeStamp(remediationGroup.getCreateDate() != null ? formatter.format(remediationGroup.getCreateDate()): null);
                  remediationGroup.setModifiedDate((Timestamp)row.get("MODIFIED_DATE"));  
                  remediationGroup.setModifiedTimeStamp(remediationGroup.getModifiedDate() != null ? formatter.format(remediationGroup.getModifiedDate()): null);
                }
            } 
            catch (Exception e) {
                        exceptionArea = "GROUP";
                        exceptionType = "INTERNAL_SERVER_ERROR";
                        exceptionMessage = Messages.msgUnableToCreateRemdiationGroup(locale);
                        Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,e.getMessage(), null);
                                    }
          }  
                String createdBy =(remediationGroup.getCreatedBy() != null && !remediationGroup.getCreatedBy().isEmpty()) ? remediationGroup.getCreatedBy().replace("{", "").replace("}", "") : null;

                RemediationPermission permission = getUserSubjectAreaPermission(createdBy, remediationGroup.getSubjectAreaId());

                
            if(!permission.hasPermission || permission.readOnly || hasViewOnlyCapability(createdBy)) {
            exceptionArea = "GROUP";
            exceptionType = "FORBIDDEN";
            if(existingTask) {
              taskId = 0;
            }
            String msg = Messages.msgUnableToCreateRemdiationGroup(locale);
            Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,msg, null);
            } else {
                    if(taskId > 0) {
                      //if we have names passed in from the UI, create labels
                      if(remediationGroup.getUserDefinedFieldLabels() != null && remediationGroup.getUserDefinedFieldLabels().size() > 0) {
                        
                          
                            if(remediationGroup.getUserDefinedFieldLabels().get("1") != null && !remediationGroup.getUserDefinedFieldLabels().get("1").isEmpty()) {
                              createRemediationTaskLabel(taskId, 1, remediationGroup.getUserDefinedFieldLabels().get("1"));
                            } 

                            if(remediationGroup.getUserDefinedFieldLabels().get("2") != null && !remediationGroup.getUserDefinedFieldLabels().get("2").isEmpty()) {
                              createRemediationTaskLabel(taskId, 2, remediationGroup.getUserDefinedFieldLabels().get("2"));
                            }

                            if(remediationGroup.getUserDefinedFieldLabels().get("3") != null && !remediationGroup.getUserDefinedFieldLabels().get("3").isEmpty()) {
                              createRemediationTaskLabel(taskId, 3, remediationGroup.getUserDefinedFieldLabels().get("3"));
                            } 

                      } else {
                            if(remediationGroup.getField1Label() != null && !remediationGroup.getField1Label().isEmpty()) {
                              createRemediationTaskLabel(taskId, 1, remediationGroup.getField1Label());
                            } 

                            if(remediationGroup.getField2Label() != null && !remediationGroup.getField2Label().isEmpty()) {
                              createRemediationTaskLabel(taskId, 2, remediationGroup.getField2Label());
                            }

                            if(remediationGroup.getField3Label() != null && !remediationGroup.getField3Label().isEmpty()) {
                              createRemediationTaskLabel(taskId, 3, remediationGroup.getField3Label());
                            } 
                      }
                      //loop through our items (topics)
                      List<RemediationItem> items = remediationGroup.getItems();
                      itemsloop:
                      for(RemediationItem item : items)
                      {
                        if(item.getName().length() > 50) {
                          exceptionArea = "TOPIC";
                          exceptionType = "BAD_REQUEST";
                          exceptionIssueElement = item.getName();
                          exceptionMessage = Messages.msgTopicNameLength(item.getName(),locale);
                          Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
                          break ;
                        }
                        //Set the UDF values
                        String userDefinedField1 = null, userDefinedField2 = null, userDefinedField3 = null;

                        if(item.getUserDefinedFields() != null && item.getUserDefinedFields().size() > 0) {
                            if(item.getUserDefinedFields().get("1") != null && !item.getUserDefinedFields().get("1").isEmpty()) {
                              userDefinedField1 = item.getUserDefinedFields().get("1");
                            } 

                            if(item.getUserDefinedFields().get("2") != null && !item.getUserDefinedFields().get("2").isEmpty()) {
                              userDefinedField2 = item.getUserDefinedFields().get("2");
                            }

                            if(item.getUserDefinedFields().get("3") != null && !item.getUserDefinedFields().get("3").isEmpty()) {
                              userDefinedField3 = item.getUserDefinedFields().get("3");
                            } 
                        } else {
                            if(item.getUserDefinedField1() != null && !item.getUserDefinedField1().isEmpty()) {
                              userDefinedField1 = item.getUserDefinedField1();
                            } 

                            if(item.getUserDefinedField2() != null && !item.getUserDefinedField2().isEmpty()) {
                              userDefinedField2 = item.getUserDefinedField2();
                            }

                            if(item.getUserDefinedField3() != null && !item.getUserDefinedField3().isEmpty()) {
                              userDefinedField3 = item.getUserDefinedField3();
                            } 
                        }
                        int i = 0;

                        //create our item

                        parameters = new MapSqlParameterSource();
                        parameters.addValue("taskId"  + Integer.toString(i), remediationGroup.getId());
                        parameters.addValue("key" + Integer.toString(i), item.getKey());
                        parameters.addValue("appKey" + Integer.toString(i), item.getAppKey());
                        parameters.addValue("name" + Integer.toString(i), item.getName());
                        parameters.addValue("userDefinedField1" + Integer.toString(i), userDefinedField1);
                        parameters.addValue("userDefinedField2" + Integer.toString(i), userDefinedField2);
                        parameters.addValue("userDefinedField3" + Integer.toString(i), userDefinedField3);
                        parameters.addValue("url" + Integer.toString(i), item.getUrl());
                        parameters.addValue("createdBy" + Integer.toString(i), createdBy);
                        parameters.addValue("modifiedBy" + Integer.toString(i), createdBy);

                        StringBuilder itemsSQLString = new StringBuilder();
                        itemsSQLString.append("INSERT INTO sas_rem_items (remediation_task_id, key, app_key, name, user_defined_field_1, user_defined_field_2, user_defined_field_3, url, created_by, modified_by) VALUES ");
                        itemsSQLString.append(String.format("(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s), ", ":taskId" + Integer.toString(i), ":key" + Integer.toString(i), ":appKey" + Integer.toString(i), ":name" + Integer.toString(i), ":userDefinedField1" + Integer.toString(i), ":userDefinedField2" + Integer.toString(i), ":userDefinedField3" + Integer.toString(i), ":url" + Integer.toString(i), ":createdBy" + Integer.toString(i), ":modifiedBy" + Integer.toString(i)));
                        i++;

                        String finalItemsSQLString = itemsSQLString.toString().replaceAll(", $", "") + " RETURNING *";
                        List<Map<String, Object>> itemRows = new ArrayList<>();
                        try {
                          itemRows  = getJdbcTemplate().queryForList(finalItemsSQLString, parameters);
                        } catch(Exception e) {
                            exceptionArea = "TOPIC";
                            exceptionType = "INTERNAL_SERVER_ERROR";
                            exceptionMessage = Messages.msgUnableToCreateGroupTopics(locale);
                            Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,e.getMessage(), null);
                        }

                        for (Map itemRow : itemRows)
                        {
                            itemCount = itemCount + itemRows.size();
                            item.setId((Integer)itemRow.get("ID"));    
                            item.setRemediationTaskId((Integer)itemRow.get("REMEDIATION_TASK_ID"));
                            item.setKey((String)itemRow.get("KEY"));
                            item.setAppKey((String)itemRow.get("APP_KEY"));
                            item.setUrl((String)itemRow.get("URL"));
                            item.setName((String)itemRow.get("NAME")); 
                            item.setUserDefinedField1((String)itemRow.get("USER_DEFINED_FIELD_1"));
                            item.setUserDefinedField2((String)itemRow.get("USER_DEFINED_FIELD_2"));
                            item.setUserDefinedField3((String)itemRow.get("USER_DEFINED_FIELD_3"));
                            item.setCreateDate((Timestamp)itemRow.get("CREATE_DATE"));    
                            item.setCreatedTimeStamp(item.getCreateDate() != null ? formatter.format(item.getCreateDate()): null);    
                            item.setCreatedBy((String)itemRow.get("CREATED_BY"));     
                            item.setModifiedDate((Timestamp)itemRow.get("MODIFIED_DATE")); 
                            item.setModifiedTimeStamp(item.getModifiedDate() != null ? formatter.format(item.getModifiedDate()): null);
                            item.setModifiedBy((String)itemRow.get("MODIFIED_BY")); 

                            Map<String, String> userDefinedField = new HashMap<>();

                            if(item.getUserDefinedField1() != null) {
                            userDefinedField.put("1", item.getUserDefinedField1());
                            }

                            if(item.getUserDefinedField2() != null) {
                            userDefinedField.put("2", item.getUserDefinedField2());
                            }

                            if(item.getUserDefinedField3() != null) {
                            userDefinedField.put("3", item.getUserDefinedField3());
                            }  

                            if(userDefinedField.size() > 0) {
                              item.setUserDefinedFields(userDefinedField);
                            }

                                //Add any issues
                              StringBuilder issueSQLString = new StringBuilder();
                              issueSQLString.append("INSERT INTO sas_rem_issues (remediation_item_id, remediation_status_id, issue, priority, due_date, note, owner, created_by, modified_by, workflow_definition_id, workflow_id) VALUES ");

                              parameters = new MapSqlParameterSource();
                              int issueParameterCount = 0;
                              
                              Map<String, Object> createWorkflowResults = new HashMap<>();

                              List<RemediationIssue> issues = item.getIssues(); 

                              for(RemediationIssue issue : issues) {
                                if(!allowDynamicChildren && !issueTypes.contains(issue.getName())) {
                                  exceptionArea = "NEW_ISSUE";
                                  exceptionType = "METHOD_NOT_ALLOWED";
                                  exceptionIssueElement = item.getName() + " - " + issue.getName();
                                  exceptionMessage = Messages.msgIssueTypeNotAllowed(exceptionIssueElement, locale);
                                  Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, exceptionMessage, null);
                                  continue itemsloop;
                                }

                                int issueStatus, issueImportance;
                                String owner, workflowDefinitionId = "", tempId  = "";

                                if(issue.getName() == null || issue.getName().isEmpty()) {
                                   exceptionArea = "NEW_ISSUE";
                                   exceptionType = "INTERNAL_SERVER_ERROR";
                                   exceptionIssueElement = "name";
                                   exceptionMessage = Messages.msgIssueNameBlank(item.getName(), locale);
                                   Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
                                   continue itemsloop;
                                } else if(issue.getName().length() > 50) {
                                  exceptionArea = "NEW_ISSUE";
                                  exceptionType = "BAD_REQUEST";
                                  exceptionIssueElement = item.getName() + " - " + issue.getName();
                                  exceptionMessage = Messages.msgIssueNameLength(exceptionIssueElement, locale);
                                  Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,exceptionMessage, null);
                                  continue itemsloop;
                                } else {
                                  String workflowName = issue.getWorkFlowName();

                                  sql = "SElECT CASE WHEN MAX(CAST(workflow_required AS int)) IS NULL THEN 0 ELSE MAX(CAST(workflow_required AS int)) END AS workflow_required FROM sas_rem_issue_types WHERE remediation_application_id = :applicationId AND name = :issueName";

                                  Integer workflowRequired = executeSqlForInt(sql, new MapSqlParameterSource("applicationId", remediationGroup.getApplicationId()).addValue("issueName", issue.getName()));

                                  if(workflowRequired == 1 && (workflowName == null || workflowName.isEmpty())) {
                                      exceptionArea = "NEW_ISSUE_WORKFLOW";
                                      exceptionType = "BAD_REQUEST";
                                      exceptionIssueElement = item.getName() + " - " + issue.getName();
                                      exceptionMessage = Messages.msgWorkflowRequired(exceptionIssueElement, locale);
                                      Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, exceptionMessage, null);
                                      continue itemsloop;
                                  }

                                  if(workflowName != null && !workflowName.isEmpty()) {
                                      //Check if our workflow is defined
                                      if(!issueTypeHasWorkflow(workflowName, issue.getName(), remediationGroup.getApplicationId())) {
                                        exceptionArea = "WORKFLOW";
                                        exceptionType = "INTERNAL_SERVER_ERROR";
                                        exceptionMessage = Messages.msgWorkflowTemplateNotDefined(issue.getName(), locale);
                                        Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, exceptionMessage, null);
                                        continue itemsloop;
                                      }

                                      //get our workflow definition id
                                      workflowDefinitionId = getWorkflowDefinitionId(issue.getWorkFlowName());

                                      if(workflowDefinitionId.isEmpty()) {
                                        exceptionArea = "WORKFLOW";
                                        exceptionType = "INTERNAL_SERVER_ERROR";
                                        exceptionIssueElement = "workflow_definition_id";
                                        exceptionMessage = Messages.msgWorkflowTemplateNotFound(workflowName, locale);
                                        Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, exceptionMessage, null);
                                        continue itemsloop;
                                      } else {
                                          //create workflow
                                          tempId = UUID.randomUUID().toString();
                                          createWorkflowResults.put(tempId, createWorkflow(issue.getName(), item.getName(), workflowName, issue.getWorkflowTitle()));
                                      }
                                  }

                                  if(issue.getDueDate() != null)
                                  {
                                    SimpleDateFormat dateFormatGmt = new SimpleDateFormat("yyyy-MM-dd");
                                    dateFormatGmt.setTimeZone(TimeZone.getTimeZone("GMT"));
                                    //Local time zone   
                                    SimpleDateFormat dateFormatLocal = new SimpleDateFormat("yyyy-MM-dd");

                                    //Time in GMT
                                    Date dueDate = dateFormatLocal.parse( dateFormatGmt.format(issue.getDueDate()));
                                    Calendar calendar = Calendar.getInstance(); 
                                    calendar.add(Calendar.DATE, -1);
                                    issue.setDueDate(dueDate);
                                    if(dueDate.before(calendar.getTime())) {
                                          exceptionArea = "NEW_ISSUE";
                                          exceptionType = "INTERNAL_SERVER_ERROR";
                                          exceptionIssueElement = item.getName() + "-" + issue.getName();
                                          exceptionMessage = Messages.msgInvalidDueDate(exceptionIssueElement, locale);
                                          Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, exceptionMessage, null);
                                          continue itemsloop;
                                    }
                                  } 
                                  
                                   issue.setRemediationItemId(item.getId());
                                   issueStatus = 1;
                                   issueImportance = 1;
                                   owner = null;
                                  
                                  try {
                                    exceptionIssueElement = item.getName() + "-" + issue.getName();
                                    exceptionMessage = Messages.msgInvalidStatus(exceptionIssueElement, locale);
                                    issueStatus = (issue.getStatus() != null && !issue.getStatus().isEmpty()) ? Status.valueOf(issue.getStatus()).value : 1;
                                    exceptionIssueElement = item.getName() + "-" + issue.getName();
                                    exceptionMessage = Messages.msgInvalidImportance(exceptionIssueElement, locale);
                                    issueImportance = (issue.getImportance() != null && !issue.getImportance().isEmpty()) ? Importance.valueOf(issue.getImportance()).value : 1;
                                    owner = (issue.getAssignee() != null) ? issue.getAssignee().name : null;
                                    
                                    if(issueStatus  == 2 && (owner == null || !owner.equals(createdBy))) {
                                       issueStatus = 1;
                                    }                             
                                  } catch(Exception e) {
                                      exceptionArea = "NEW_ISSUE";
                                      exceptionType = "INTERNAL_SERVER_ERROR";
                                      Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,e.getMessage(), null);
                                  }
                                  
                                  parameters.addValue("itemId"  + Integer.toString(issueParameterCount), issue.getRemediationItemId());
                                  parameters.addValue("status"  + Integer.toString(issueParameterCount), issueStatus);
                                  parameters.addValue("name"  + Integer.toString(issueParameterCount), issue.getName());
                                  parameters.addValue("importance"  + Integer.toString(issueParameterCount), issueImportance);
                                  parameters.addValue("dueDate"  + Integer.toString(issueParameterCount), issue.getDueDate());
                                  parameters.addValue("note"  + Integer.toString(issueParameterCount), issue.getNote());                                  
                                  parameters.addValue("owner"  + Integer.toString(issueParameterCount), (owner != null && !owner.isEmpty()) ? owner : "(unassigned)");
                                  parameters.addValue("createdBy"  + Integer.toString(issueParameterCount), createdBy);
                                  parameters.addValue("modifiedBy"  + Integer.toString(issueParameterCount), createdBy);
                                  parameters.addValue("workflowDefinitionId"  + Integer.toString(issueParameterCount), (workflowDefinitionId.isEmpty()) ? null : workflowDefinitionId);
                                  parameters.addValue("workflowId" + Integer.toString(issueParameterCount), (tempId.isEmpty()) ? null : tempId);


                                  issueSQLString.append(String.format("(%s,%s,%s,%s,%s,%s,%s,%s,%s,%s,%s), ", ":itemId" + Integer.toString(issueParameterCount), ":status" + Integer.toString(issueParameterCount), ":name" + Integer.toString(issueParameterCount), ":importance" + Integer.toString(issueParameterCount), ":dueDate" + Integer.toString(issueParameterCount), ":note" + Integer.toString(issueParameterCount), ":owner" + Integer.toString(issueParameterCount), ":createdBy" + Integer.toString(issueParameterCount), ":modifiedBy" + Integer.toString(issueParameterCount), ":workflowDefinitionId" + Integer.toString(issueParameterCount), ":workflowId" + Integer.toString(issueParameterCount)));
                                  issueParameterCount++;
                                }                               
                              }
                              item.setIssues(new ArrayList<RemediationIssue>());
                              if(issues != null && issues.size() > 0) {
                                  String finalIssuesSQLString = issueSQLString.toString().replaceAll(", $", "") + " RETURNING *";
                                  List<Map<String, Object>> issueRows = new ArrayList<>();
                                  try { 
                                   issueRows = getJdbcTemplate().queryForList(finalIssuesSQLString, parameters);
                                  } catch(Exception e) {
                                    exceptionArea = "NEW_ISSUE";
                                    exceptionType = "INTERNAL_SERVER_ERROR";
                                    exceptionMessage = Messages.msgUnableToCreateTopicIssues(item.getName(), locale);
                                    Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR,e.getMessage(), null);
                                  }

                                  for(Map issueRow : issueRows) {
                                    RemediationIssue issue = new RemediationIssue();
                                    issue.setId((Integer)issueRow.get("ID"));
                                    issue.setAssignee(getRemediationOwner((String)issueRow.get("OWNER")));
                                    issue.setRemediationItemId((Integer)issueRow.get("REMEDIATION_ITEM_ID"));
                                    issue.setRemediationTaskId(remediationGroup.getId());
                                    issue.setParentId((Integer)issueRow.get("REMEDIATION_ITEM_ID"));
                                    issue.setRemediationTaskId(item.getRemediationTaskId());
                                    issue.setIssue((String)issueRow.get("ISSUE"));
                                    issue.setName((String)issueRow.get("ISSUE"));
                                    issue.setImportance(Importance.values()[((Integer)issueRow.get("PRIORITY")).intValue()-1].name());
                                    issue.setStatus(Status.values()[((Integer)issueRow.get("REMEDIATION_STATUS_ID")).intValue()-1].name());
                                    issue.setDueDate((Date)issueRow.get("DUE_DATE"));
                                    issue.setCreateDate((Timestamp)issueRow.get("CREATE_DATE"));    
                                    issue.setCreatedTimeStamp(issue.getCreateDate() != null ? formatter.format(issue.getCreateDate()): null);
                                    issue.setCreatedBy((String)issueRow.get("CREATED_BY"));     
                                    issue.setModifiedDate((Timestamp)issueRow.get("MODIFIED_DATE"));  
                                    issue.setModifiedTimeStamp(issue.getModifiedDate() != null ? formatter.format(issue.getModifiedDate()): null); 
                                    issue.setModifiedBy((String)issueRow.get("MODIFIED_BY"));  
                                    issue.setNote((String)issueRow.get("NOTE"));
                                    issue.setWorkFlowDefinitionId((String)issueRow.get("WORKFLOW_DEFINITION_ID"));  

                                    if(issue.getWorkFlowDefinitionId() != null && !issue.getWorkFlowDefinitionId().isEmpty()) {
                                        Map<String, Object> createWorkflowResult = (Map)createWorkflowResults.get(issueRow.get("WORKFLOW_ID"));
                                        Map<String, DataObject> taskData = (Map)createWorkflowResult.get("taskData");
                                        String workflowCreateId = (String)createWorkflowResult.get("workflowCreateId");
                                        //Start the workflow
                                        String workflowId = startWorkflow(workflowCreateId, issue.getWorkFlowDefinitionId(), remediationGroup, item, issue, taskData);

                                        issue.setWorkFlowId(workflowId);
                                        issue.setStatus((String)issueRow.get("WORKFLOW_STATUS")); 
                                        issue = updateRemediationWorkflowIssue(issue, locale);
                                    }

                                    item.getIssues().add(issue);
                                  }

                                  item.setIssueCount(issueRows.size());
                                  issueCount = issueCount + issueRows.size();
                                }
                            }              
                      }
                }      
            }
          
          if(remediationGroup.getId() > 0) {
            //Set issue count
            remediationGroup.setIssueCount(issueCount);
            //set item count
            remediationGroup.setItemCount(itemCount);
            updateRemediationIssuesTypes(remediationGroup.getApplication(), remediationGroup.getCreatedBy());
          }  
        }
    } 

        Map<String, Object> response = new HashMap<>();

    if(!exceptionType.isEmpty() && !exceptionArea.isEmpty()) {
      response.put("exceptionType", exceptionType);
      response.put("exceptionArea", exceptionArea);
      response.put("exceptionIssueElement", exceptionIssueElement);
      response.put("exceptionMessage", exceptionMessage);
      deleteTask(taskId);
    }

    response.put("group", remediationGroup);
    return response;  
}
}
