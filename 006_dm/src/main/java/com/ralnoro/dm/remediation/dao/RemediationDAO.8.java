package com.ralnoro.dm.remediation.dao;

import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.model.RemediationIssue;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationTask;
import com.ralnoro.dm.remediation.model.RemediationUser;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;
import com.ralnoro.dm.workflow.model.TaskImpl;
import com.ralnoro.dm.workflow.model.WorkflowTaskDetail;
import com.ralnoro.svcs.userinfo.client.UserInfoServiceInterface;
import com.ralnoro.workflow.framework.client.DataObject;
import com.ralnoro.workflow.framework.client.Participant;
import com.ralnoro.workflow.framework.client.TaskInfo;
import com.ralnoro.workflow.framework.client.WorkflowServiceException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.StringUtils;

public class RemediationDAO extends AbstractJdbcDAO {
    private WorkflowDAO workflowDAO;
    @Autowired
    private UserInfoServiceInterface userInfoService;

    public enum Importance {
        veryLow(1), low(2), medium(3), high(4), critical(5);

        private int value;

        private Importance(int value) {
            this.value = value;
        }
    }

    /**
     * Each value matches a remediation_status_id in the database, and the declaration order must
     * follow it. statusName is the display text.
     */
    public enum Status {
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

    private RemediationIssue updateRemediationWorkflowIssue(RemediationIssue issue, String locale) throws Exception {
        String workflowId = issue.getWorkFlowId();
        if (workflowId != null) {
            try {
                String state = workflowDAO.getTaskState(workflowId);
                // Any state other than NOT_FOUND, TERMINATED or FINISHED counts as a running
                // workflow. The issue then mirrors the current workflow task. Otherwise the
                // workflow is treated as over and the issue leaves workflow mode.
                if (!state.equals("NOT_FOUND") && !state.equals(TaskInfo.TaskState.TERMINATED.toString())
                        && !state.equals(TaskInfo.TaskState.FINISHED.toString())) {
                    com.ralnoro.dm.workflow.model.WorkflowTaskDetail workflowTaskDetail = new com.ralnoro.dm.workflow.model.WorkflowTaskDetail();
                    workflowTaskDetail.setRootTask(workflowDAO.getTaskDetails(workflowId));
                    workflowTaskDetail.setCurrentTask(workflowDAO.getCurrentTaskDetails(workflowId));
                    TaskImpl currentTask = (TaskImpl) workflowTaskDetail.getCurrentTask();
                    issue.setWorkflowTaskDetail(workflowTaskDetail);
                    // Hold is reset to false first, so an issue whose current task carries no
                    // UI_HOLD data object reports no hold.
                    issue.setUIHold(false);
                    for (Map.Entry<String, DataObject> dataObjectMap : currentTask.getDataObjects().entrySet()) {
                        DataObject dataObject = dataObjectMap.getValue();
                        if (dataObject.getLabel().equals("UI_HOLD")) {
                            // Any non-zero number means held. Only the first object labelled
                            // UI_HOLD is read.
                            boolean uiHold = dataObject.getNumber().intValue() != 0 ? true : false;
                            issue.setUIHold(uiHold);
                            break;
                        }
                    }
                    // Writes the current task label back to the database only when it differs from
                    // the stored status, to avoid an update on every read.
                    if (issue.getStatus() == null || !issue.getStatus().equals(currentTask.getLabel())) {
                        issue.setStatus(currentTask.getLabel());
                        updateIssueByElement(issue.getId(), "workflow_status", currentTask.getLabel(),
                                issue.getModifiedBy());
                    }
                    List<String> participants = new ArrayList<String>();
                    for (Participant participant : currentTask.getParticipants()) {
                        participants.add(participant.getName());
                    }
                    String workflowOwners = StringUtils.collectionToDelimitedString(participants, ", ");
                    // A task with no participants is shown and stored as "(unassigned)". The
                    // owner-SQL builders treat that marker as a known value.
                    workflowOwners = workflowOwners.isEmpty() ? "(unassigned)" : workflowOwners;
                    RemediationUser assignee = new RemediationUser();
                    assignee.name = workflowOwners;
                    assignee.displayName = workflowOwners;
                    // Compares against the assignee built from the database row before it is
                    // replaced below. The owner column is written only when the participant list
                    // changed.
                    if (!issue.getAssignee().name.equals(workflowOwners)) {
                        updateIssueByElement(issue.getId(), "owner", workflowOwners, issue.getModifiedBy());
                    }
                    issue.setAssignee(assignee);
                    return issue;
                } else {
                    // For an ended workflow, the root task's "/Assignee" data object decides the
                    // outcome. If it names the task owner, the issue stays In Progress and the
                    // workflow is marked completed. If not, the issue returns to Open for the task
                    // owner and all workflow columns are cleared.
                    TaskImpl currentTask = workflowDAO.getTaskDetails(workflowId);
                    if (currentTask.getDataObjects() != null && currentTask.getDataObjects().containsKey("/Assignee")) {
                        DataObject dataObject = currentTask.getDataObject("/Assignee");
                        if (currentTask.getOwner().equals(dataObject.getText())) {
                            issue.setStatus("In Progress");
                            issue.setAssignee(getRemediationOwner(currentTask.getOwner()));
                            updateIssueByElement(issue.getId(), "workflow_completed", "", issue.getModifiedBy());
                        } else {
                            issue.setStatus("Open");
                            issue.setAssignee(getRemediationOwner(currentTask.getOwner()));
                            // The owner also becomes MODIFIED_BY, because the same :owner
                            // parameter fills both columns.
                            String sql = "UPDATE sas_rem_issues SET owner = :owner, remediation_status_id = :status, "
                                    + "WORKFLOW_ID = null, WORKFLOW_DEFINITION_ID = null, "
                                    + "WORKFLOW_STATUS = null, MODIFIED_BY =:owner, MODIFIED_DATE=CURRENT_TIMESTAMP WHERE id = :id";
                            MapSqlParameterSource parameters = new MapSqlParameterSource();
                            parameters.addValue("id", issue.getId());
                            parameters.addValue("owner", currentTask.getOwner());
                            parameters.addValue("status", Status.open.value);
                            executeSql(sql, parameters);
                        }
                    } else {
                        // With no "/Assignee" data, the issue reverts to Open and is owned by
                        // whoever last modified it.
                        issue.setStatus("Open");
                        issue.setAssignee(getRemediationOwner(issue.getModifiedBy()));
                        String sql = "UPDATE sas_rem_issues SET owner = :owner, remediation_status_id = :status, "
                                + "WORKFLOW_ID = null, WORKFLOW_DEFINITION_ID = null, "
                                + "WORKFLOW_STATUS = null, MODIFIED_BY =:owner, MODIFIED_DATE=CURRENT_TIMESTAMP WHERE id = :id";
                        MapSqlParameterSource parameters = new MapSqlParameterSource();
                        parameters.addValue("id", issue.getId());
                        parameters.addValue("owner", issue.getModifiedBy());
                        parameters.addValue("status", Status.open.value);
                        executeSql(sql, parameters);
                    }
                    // Only a FINISHED workflow reports status to the issue's status URL.
                    // TERMINATED or NOT_FOUND workflows are reverted without a report.
                    if (state.equals(TaskInfo.TaskState.FINISHED.toString())) {
                        String statusURL = getStatusURL(issue.getId());
                        if (statusURL != null && !statusURL.isEmpty()) {
                            sendIssueStatus(statusURL, issue.getId(), locale);
                        }
                    }
                    // Clears the in-memory workflow fields so callers see the issue as outside a
                    // workflow, matching the cleared columns.
                    issue.setWorkFlowId(null);
                    issue.setWorkFlowName(null);
                    issue.setWorkFlowDefinitionId(null);
                    issue.setWorkflowTaskDetail(null);
                }
            } catch (WorkflowServiceException e) {
                String msg = Messages.msgUnableToUpdateRemediationIssue(locale);
                Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, msg, e);
            }
        }
        return issue;
    }

    public RemediationTask getTask(int taskId, String username, String locale) throws Exception {
        // Z writes the numeric offset and the quoted 'Z' is a literal. For example, UTC gives
        // "2020-01-02T03:04:05.000+0000Z".
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
        // Hides a task when its subject area has permission rows and the user is not among the
        // aggregated names. A subject area with no permission rows at all stays visible to
        // everyone.
        String taskSQLString = "SELECT * FROM sas_rem_task_vw WHERE id =:taskId AND subject_area_id NOT IN "
                + "(SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id "
                + "FROM sas_rem_subject_area_permissions group by subject_area_id) p WHERE NOT array[name]"
                + "::character varying[] @> array[:username]::character varying[])";
        RemediationTask task = new RemediationTask();
        List<Map<String, Object>> taskRows = getJdbcTemplate().queryForList(taskSQLString,
                new MapSqlParameterSource("taskId", taskId).addValue("username", username));
        // The id filter yields at most one row per task id. Each row also loads that task's items,
        // with their issues, under the default paging.
        for (Map<String, Object> taskRow : taskRows) {
            task.setId((Integer) taskRow.get("ID"));
            task.setName((String) taskRow.get("NAME"));
            task.setDescription((String) taskRow.get("DESCRIPTION"));
            task.setApplication((String) taskRow.get("APPLICATION"));
            task.setApplicationId((Integer) taskRow.get("APPLICATION_ID"));
            task.setSubjectArea((String) taskRow.get("SUBJECT_AREA"));
            task.setSubjectAreaId((Integer) taskRow.get("SUBJECT_AREA_ID"));
            task.setCompleted((Integer) taskRow.get("COMPLETED"));
            task.setIssueCount((Integer) taskRow.get("ISSUE_COUNT"));
            task.setCreateDate((Timestamp) taskRow.get("CREATE_DATE"));
            task.setCreatedTimeStamp((task.getCreateDate() != null) ? formatter.format(task.getCreateDate()) : null);
            task.setCreatedBy((String) taskRow.get("CREATED_BY"));
            task.setModifiedDate((Timestamp) taskRow.get("MODIFIED_DATE"));
            task.setModifiedTimeStamp((task.getModifiedDate() != null) ? formatter.format(task.getModifiedDate())
                    : null);
            task.setModifiedBy((String) taskRow.get("MODIFIED_BY"));

            task.setField1Label((String) taskRow.get("FIELD1_LABEL"));
            task.setField2Label((String) taskRow.get("FIELD2_LABEL"));
            task.setField3Label((String) taskRow.get("FIELD3_LABEL"));

            // Only non-empty labels are put in the map, keyed "1" to "3". The map is therefore
            // empty when no labels are defined.
            task.setUserDefinedFieldLabels(new HashMap<String, String>());
            if (task.getField1Label() != null && !task.getField1Label().isEmpty()) {
                task.getUserDefinedFieldLabels().put("1", task.getField1Label());
            }
            if (task.getField2Label() != null && !task.getField2Label().isEmpty()) {
                task.getUserDefinedFieldLabels().put("2", task.getField2Label());
            }
            if (task.getField3Label() != null && !task.getField3Label().isEmpty()) {
                task.getUserDefinedFieldLabels().put("3", task.getField3Label());
            }

            List<Integer> groupIdList = new ArrayList<Integer>();
            Map<String, Object> itemInputs = new HashMap<String, Object>();
            itemInputs.put("locale", locale);
            groupIdList.add(task.getId());
            task.setItems(getGroupTopics(groupIdList, "GROUP", itemInputs));
            task.setItemCount(task.getItems().size());

        }
        // An empty result is encoded in the id. -1 means the task exists but the user may not see
        // it, and 0 means no such task. Callers rely on these two values.
        if (taskRows.size() == 0) {
            if (getPackageCount(taskId) > 0) {
                task.setId(-1);
            } else {
                task.setId(0);
            }
        }
        return task;
    }

    private Integer getPackageCount(int packageId) throws Exception {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        String sql = "SELECT CAST(COUNT(*) AS INT) AS count FROM sas_rem_tasks";
        // A non-positive id counts every task instead of one, so any existing task makes the count
        // positive.
        if (packageId > 0) {
            parameters.addValue("packageId", packageId);
            sql = "SELECT CAST(COUNT(*) AS INT) AS count FROM sas_rem_tasks WHERE id=:packageId";
        }
        return executeSqlForInt(sql, parameters);
    }

    private List<RemediationItem> getGroupTopics(List<Integer> idList, String type, Map<String, Object> inputs)
            throws Exception {
        // Paging defaults are start 0 and limit 500. A task with more than 500 items returns only
        // the first 500 rows from the view.
        int start = (inputs.containsKey("start")) ? ((Integer) inputs.get("start")).intValue() : 0;
        int limit = (inputs.containsKey("limit")) ? ((Integer) inputs.get("limit")).intValue() : 500;
        Boolean includeIssues = (inputs.containsKey("includeIssues")) ? ((Boolean) inputs.get("includeIssues"))
                .booleanValue() : true;
        // An empty locale is passed on when none is given. It is used only for logged messages.
        String locale = (inputs.containsKey("locale")) ? (String) inputs.get("locale") : "";
        String sql = "";
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");

        // The type "GROUP" filters by task id, and any other type filters by item id. A null or
        // empty id list reads every item in the view, still paged.
        if (idList != null && idList.size() > 0) {
            String ids = StringUtils.collectionToDelimitedString(idList, ",");
            if (type.equals("GROUP")) {
                sql = "SELECT * FROM sas_rem_items_vw WHERE remediation_task_id IN (" + ids
                        + ") OFFSET :start LIMIT :limit";
            } else {
                sql = "SELECT * FROM sas_rem_items_vw WHERE id IN (" + ids + ") OFFSET :start LIMIT :limit";
            }
        } else {
            sql = "SELECT * FROM sas_rem_items_vw OFFSET :start LIMIT :limit";
        }
        List<Integer> itemIdList = new ArrayList<Integer>();
        Map<Integer, RemediationItem> items = new HashMap<Integer, RemediationItem>();
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        parameters.addValue("start", start);
        parameters.addValue("limit", limit);
        List<Map<String, Object>> itemRows = getJdbcTemplate().queryForList(sql, parameters);
        for (Map<String, Object> itemRow : itemRows) {
            RemediationItem item = new RemediationItem();
            item.setId((Integer) itemRow.get("ID"));
            item.setRemediationTaskId((Integer) itemRow.get("REMEDIATION_TASK_ID"));
            item.setName((String) itemRow.get("NAME"));
            item.setKey((String) itemRow.get("KEY"));
            item.setAppKey((String) itemRow.get("APP_KEY"));
            item.setUrl((String) itemRow.get("URL"));

            // User defined fields
            item.setUserDefinedField1((String) itemRow.get("USER_DEFINED_FIELD_1"));
            item.setUserDefinedField2((String) itemRow.get("USER_DEFINED_FIELD_2"));
            item.setUserDefinedField3((String) itemRow.get("USER_DEFINED_FIELD_3"));

            item.setIssueCount((Integer) itemRow.get("ISSUE_COUNT"));
            item.setCompleted((Integer) itemRow.get("COMPLETED"));
            item.setCompletedText((String) itemRow.get("COMPLETED_TEXT"));
            item.setCreateDate((Timestamp) itemRow.get("CREATE_DATE"));
            item.setCreatedTimeStamp((item.getCreateDate() != null) ? formatter.format(item.getCreateDate()) : null);
            item.setCreatedBy((String) itemRow.get("CREATED_BY"));
            item.setModifiedDate((Timestamp) itemRow.get("MODIFIED_DATE"));
            item.setModifiedTimeStamp((item.getModifiedDate() != null) ? formatter.format(item.getModifiedDate())
                    : null);
            item.setModifiedBy((String) itemRow.get("MODIFIED_BY"));

            item.setUserDefinedFields(new HashMap<String, String>());
            if (item.getUserDefinedField1() != null && !item.getUserDefinedField1().isEmpty()) {
                item.getUserDefinedFields().put("1", item.getUserDefinedField1());
            }
            if (item.getUserDefinedField2() != null && !item.getUserDefinedField2().isEmpty()) {
                item.getUserDefinedFields().put("2", item.getUserDefinedField2());
            }
            if (item.getUserDefinedField3() != null && !item.getUserDefinedField3().isEmpty()) {
                item.getUserDefinedFields().put("3", item.getUserDefinedField3());
            }

            itemIdList.add(item.getId());
            items.put(item.getId(), item);
        }

        // Issues are fetched in a single query for all loaded items and then attached to their
        // item through the id map.
        if (includeIssues) {
            List<RemediationIssue> issues = getTopicIssues(itemIdList, "ITEM", locale);
            for (RemediationIssue issue : issues) {
                items.get(issue.getRemediationItemId()).getIssues().add(issue);
            }
        }

        // The result follows HashMap order, not the order of the query rows.
        return new ArrayList<RemediationItem>(items.values());
    }

    private List<RemediationIssue> getTopicIssues(List<Integer> itemIdList, String type, String locale) throws Exception {
        getRemediationOwners(locale);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");
        String sql = "";
        // A null or empty id list selects every issue in the view. Only the type "ITEM" filters by
        // item id, and any other type filters by issue id.
        if (itemIdList != null && itemIdList.size() > 0) {
            String ids = StringUtils.collectionToDelimitedString(itemIdList, ",");
            if (type.equals("ITEM")) {
                sql = "SELECT * FROM sas_rem_issues_vw WHERE remediation_item_id IN (" + ids + ")";
            } else {
                sql = "SELECT * FROM sas_rem_issues_vw WHERE id IN (" + ids + ")";
            }
        } else {
            sql = "SELECT * FROM sas_rem_issues_vw";
        }

        List<RemediationIssue> issues = new ArrayList<RemediationIssue>();
        List<Map<String, Object>> issueRows = getJdbcTemplate().queryForList(sql, new MapSqlParameterSource());
        for (Map<String, Object> issueRow : issueRows) {
            RemediationIssue issue = new RemediationIssue();
            issue.setId((Integer) issueRow.get("ID"));
            issue.setAssignee(getRemediationOwner((String) issueRow.get("OWNER")));
            issue.setRemediationItemId((Integer) issueRow.get("REMEDIATION_ITEM_ID"));
            issue.setRemediationTaskId((Integer) issueRow.get("REMEDIATION_TASK_ID"));
            issue.setParentId((Integer) issueRow.get("REMEDIATION_ITEM_ID"));
            issue.setIssue((String) issueRow.get("ISSUE"));
            issue.setName((String) issueRow.get("ISSUE"));
            // The status and priority columns are 1-based and are mapped by enum position, so
            // constants must stay declared in numeric order. For example, PRIORITY 4 gives index
            // 3, which is high. The stored string is the constant name, such as "high".
            issue.setImportance(Importance.values()[(Integer) issueRow.get("PRIORITY") - 1].name());
            // REMEDIATION_STATUS_ID 2 gives index 1, which is inProgress. The constant name is
            // stored, not the display text "In Progress". For a workflow issue this value is
            // replaced just below by WORKFLOW_STATUS.
            issue.setStatus(Status.values()[(Integer) issueRow.get("REMEDIATION_STATUS_ID") - 1].name());
            issue.setDueDate((Date) issueRow.get("DUE_DATE"));
            issue.setCreateDate((Timestamp) issueRow.get("CREATE_DATE"));
            issue.setCreatedTimeStamp((issue.getCreateDate() != null) ? formatter.format(issue.getCreateDate()) : null);
            issue.setCreatedBy((String) issueRow.get("CREATED_BY"));
            issue.setModifiedDate((Timestamp) issueRow.get("MODIFIED_DATE"));
            issue.setModifiedTimeStamp((issue.getModifiedDate() != null) ? formatter.format(issue.getModifiedDate())
                    : null);
            issue.setModifiedBy((String) issueRow.get("MODIFIED_BY"));
            issue.setNote((String) issueRow.get("NOTE"));

            issue.setWorkFlowId((String) issueRow.get("WORKFLOW_ID"));
            issue.setWorkFlowDefinitionId((String) issueRow.get("WORKFLOW_DEFINITION_ID"));
            issue.setWorkflowStartDate((Timestamp) issueRow.get("WORKFLOW_STARTED"));
            // An issue that fails to load or to sync with its workflow is logged and left out of
            // the result, while the other issues are still returned.
            try {
                if (issue.getWorkFlowId() != null) {
                    // For workflow issues, the stored workflow status replaces the enum status
                    // before syncing. The sync may then change it again.
                    issue.setStatus((String) issueRow.get("WORKFLOW_STATUS"));
                    issue = updateRemediationWorkflowIssue(issue, locale);
                }
                issues.add(issue);
            } catch (Exception e) {
                String msg = Messages.msgUnableToGetRemediationIssue(locale);
                Logger.getLogger(getClass()).log(org.apache.log4j.Level.ERROR, msg, e);
            }
        }

        return issues;
    }

    /**
     * Builds a SQL fragment for issues whose owner is a real name that is no longer a capable
     * user: not null, not empty, not "(unassigned)", and not in a workflow.
     */
    private String getUnknowRemediationOwnersSql() throws Exception  {
        List<String> owners = new ArrayList<String>();
        Map<String, String> remedationUsers = userInfoService.getCapableUsers(getCapabilities(true));
        for (Map.Entry<String, String> user : remedationUsers.entrySet()) {
            owners.add(user.getKey());
        }
        // Owner keys are joined into a quoted list. For example, users a and b give "'a','b'".
        // With no capable users, the list is a single empty string.
        String ownersList = "'" + StringUtils.collectionToDelimitedString(owners, "','") + "'";
        return "(v.owner != '(unassigned)' AND v.owner IS NOT NULL AND v.owner NOT IN " + "(''," + ownersList + ")"
                + " AND v.workflow_id IS NULL)";
    }

    private String getRemediationOwnerSql() throws Exception  {
        List<String> owners = new ArrayList<String>();
        Map<String, String> remedationUsers = userInfoService.getCapableUsers(getCapabilities(true));
        for (Map.Entry<String, String> user : remedationUsers.entrySet()) {
            owners.add(user.getKey());
        }
        String ownersList = "'" + StringUtils.collectionToDelimitedString(owners, "','") + "'";
        // AND binds tighter than OR here. A null owner therefore matches whatever its workflow_id
        // is, while the IN branch also requires workflow_id IS NULL.
        return "(v.owner IS NULL OR v.owner IN ('','(unassigned)'," + ownersList + ")" + " AND v.workflow_id IS NULL)";
    }

    /**
     * Only filters with content become parameters. An empty string or an empty collection adds
     * nothing, so the caller's SQL has to check which names are present.
     */
    private MapSqlParameterSource getFilterMapSqlParameterSource(Map<String, Object> filterMap) {
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        if (filterMap != null) {
            String containsString = filterMap.containsKey("containsString") ? (String) filterMap.get("containsString")
                    : "";
            Collection<String> applicationParameters = filterMap.containsKey("applicationParameters") ? (Collection<String>) filterMap
                    .get("applicationParameters") : null;
            Collection<String> subjectAreaParameters = filterMap.containsKey("subjectAreaParameters") ? (Collection<String>) filterMap
                    .get("subjectAreaParameters") : null;
            Collection<String> issueTypeParameters = filterMap.containsKey("issueTypeParameters") ? (Collection<String>) filterMap
                    .get("issueTypeParameters") : null;

            if (!containsString.isEmpty()) {
                // Wraps the text in % so it matches anywhere in a LIKE comparison. For example,
                // "abc" becomes "%abc%".
                containsString = "%" + containsString + "%";
                parameters.addValue("containsString", containsString);
            }
            if (applicationParameters != null && applicationParameters.size() > 0) {
                parameters.addValue("applicationParameters", applicationParameters);
            }
            if (subjectAreaParameters != null && subjectAreaParameters.size() > 0) {
                parameters.addValue("subjectAreaParameters", subjectAreaParameters);
            }
            if (issueTypeParameters != null && issueTypeParameters.size() > 0) {
                parameters.addValue("issueTypeParameters", issueTypeParameters);
            }
        }
        return parameters;
    }
}
