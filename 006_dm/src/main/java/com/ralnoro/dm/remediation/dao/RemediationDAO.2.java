package com.ralnoro.dm.remediation.dao;

import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.model.RemediationItem;
import com.ralnoro.dm.remediation.model.RemediationTask;

import java.net.URLDecoder;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.StringUtils;

public class RemediationDAO extends AbstractJdbcDAO {

    /**
     * Returns tasks, excluding those in subject areas whose permission list leaves the user out.
     * Missing inputs default to packageId -1, start 0, limit 500, issueId -1 and includeItems
     * true.
     */
    public List<RemediationTask> getQueueList(java.util.Map<String,Object> inputs) throws Exception{

        // A packageId of -1 means no single task is requested.
        int packageId = inputs.containsKey("packageId") ? (int)inputs.get("packageId") : -1;
        int start = inputs.containsKey("start") ? (int)inputs.get("start") : 0;
        int limit = inputs.containsKey("limit") ? (int)inputs.get("limit") : 500;
        int issueId = inputs.containsKey("issueId") ? (inputs.get("issueId") == null ? -1 : (int)inputs.get("issueId")) : -1;
        String name = inputs.containsKey("name") ? (String)inputs.get("name") : "";
        String username = inputs.containsKey("username") ? (String)inputs.get("username") : "";
        Boolean includeItems = inputs.containsKey("includeItems") ? (Boolean)inputs.get("includeItems") : true;
        List<Integer> packageIdList = inputs.containsKey("packageIdList") ? (List<Integer>)inputs.get("packageIdList") : new ArrayList<>();
        
        
        String ids = StringUtils.collectionToDelimitedString(packageIdList,",");

        String application = inputs.containsKey("application") ? (inputs.get("application") == null ? "" : (String)inputs.get("application")) : "";
        String subjectArea = inputs.containsKey("subjectArea") ? (inputs.get("subjectArea") == null ? "" : (String)inputs.get("subjectArea")) : "";
        String appKey = inputs.containsKey("appKey") ? (inputs.get("appKey") == null ? "" : (String)inputs.get("appKey")) : "";
        String locale = inputs.containsKey("locale") ? (String)inputs.get("locale") : "";

        String inSQL = "";
        String sql = "";

        //exclude tasks in subject areas whose permission list does not include the user
        sql = "SELECT rp.id, rp.name, rp.description, rp.create_date, rp.created_by, " +
                " rp.modified_date, rp.modified_by, ra.id AS application_id, ra.interface_get_url, ra.interface_put_url," +
                " ra.interface_status_url, ra.interface_type, ra.name AS application, rsa.id AS subject_area_id, rsa.name AS subject_area," +
                " ruf1.label AS field1_label, ruf2.label AS field2_label, ruf3.label AS field3_label" +
                " FROM sas_rem_tasks rp" +
                " JOIN sas_rem_applications ra ON rp.remediation_application_id = ra.id" +
                " JOIN sas_rem_subject_areas rsa ON rp.remediation_subject_area_id = rsa.id" +
                " LEFT JOIN sas_rem_user_field_labels ruf1 ON rp.id = ruf1.remediation_task_id AND ruf1.index = 1" +
                " LEFT JOIN sas_rem_user_field_labels ruf2 ON rp.id = ruf2.remediation_task_id AND ruf2.index = 2" +
                " LEFT JOIN sas_rem_user_field_labels ruf3 ON rp.id = ruf3.remediation_task_id AND ruf3.index = 3" +
                " WHERE rsa.id NOT IN (SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p WHERE NOT array[name]::character varying[] @> array[:username]::character varying[])";
        
        Map<Integer,RemediationItem> itemMap = new HashMap<>();
        
        MapSqlParameterSource parameters = new MapSqlParameterSource();
        // A single packageId takes precedence over packageIdList and all item filters.
        if (packageId > -1){
            parameters.addValue("packageId",packageId);
            sql = sql + " AND rp.id = :packageId";
        }else{
            if (packageIdList.size() > 0){
                inSQL = " AND rp.id IN (" + ids + ")";
            }
            // With no application, subject area, appKey or issue filter, tasks are paged directly
            // by create date.
            if (appKey.isEmpty() && application.isEmpty() && subjectArea.isEmpty() && issueId == -1){
                sql = sql + inSQL + " ORDER BY rp.create_date OFFSET :start LIMIT :limit";
            }else{
                int itemId = -1;
                if (issueId > 0){
                    // The issue is resolved to its item first so getItem can narrow the result to
                    // that item.
                    itemId = executeSqlForInt("SELECT remediation_item_id FROM SAS_REM_ISSUES_VW WHERE id = " + issueId,new MapSqlParameterSource());
                }

                // These entries are written back into the caller's map so getItem sees the
                // resolved item and the defaulted values.
                inputs.put("itemId",itemId);
                inputs.put("appKey",appKey);
                inputs.put("includeIssues",true);
                inputs.put("locale",locale);
                inputs.put("username",username);

                List<RemediationItem> items = getItem(inputs);
                for (RemediationItem item : items){
                    itemMap.put(item.getRemediationTaskId(),item);
                    // Task ids of the matching items are added to the id list without duplicates,
                    // so only tasks owning a matching item are selected.
                    if (!packageIdList.contains(item.getRemediationTaskId())){
                        packageIdList.add(item.getRemediationTaskId());
                    }
                }

                if (packageIdList.size() > 0){
                    ids = StringUtils.collectionToDelimitedString(packageIdList,",");
                    sql = sql + " AND rp.id IN (" + ids + ")" + " ORDER BY rp.create_date OFFSET :start LIMIT :limit";
                }else{
                    // When no item matched, a query that always returns no rows keeps the result
                    // empty instead of listing every task.
                    sql = "SELECT t.* FROM SAS_REM_TASK_VW t WHERE 1=0";
                }
            }
        }
        
        // name is bound but not referenced in the task query; the unused binding has no effect.
        parameters.addValue("name",name);
        parameters.addValue("username",username);
        parameters.addValue("start",start);
        parameters.addValue("limit",limit);

        // The timezone offset from Z is followed by a literal 'Z' in the formatted text.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ'Z'");

        List<RemediationTask> tasks = new ArrayList<>();
        List<Map<String, Object>> rows = getJdbcTemplate().queryForList(sql,parameters);

        for (Map<String, Object> taskRow : rows) {
            List<Integer> groupIdList = new ArrayList<>();
            RemediationTask task = new RemediationTask();
            task.setId((Integer) taskRow.get("ID"));
            task.setName((String) taskRow.get("NAME"));
            task.setDescription((String) taskRow.get("DESCRIPTION"));
            task.setApplication((String) taskRow.get("APPLICATION"));
            task.setApplicationId((Integer) taskRow.get("APPLICATION_ID"));
            task.setSubjectArea((String) taskRow.get("SUBJECT_AREA"));
            task.setSubjectAreaId((Integer) taskRow.get("SUBJECT_AREA_ID"));
            task.setCompleted(0);
            task.setIssueCount(0);
            task.setCreateDate((java.sql.Timestamp) taskRow.get("CREATE_DATE"));
            task.setCreatedTimeStamp(task.getCreateDate() != null ? formatter.format(task.getCreateDate()) : null );
            task.setCreatedBy((String) taskRow.get("CREATED_BY"));
            task.setModifiedDate((java.sql.Timestamp) taskRow.get("MODIFIED_DATE"));
            task.setModifiedTimeStamp(task.getModifiedDate() != null ? formatter.format(task.getModifiedDate()): null);
            task.setModifiedBy((String) taskRow.get("MODIFIED_BY"));

            task.setField1Label((String) taskRow.get("FIELD1_LABEL"));
            task.setField2Label((String) taskRow.get("FIELD2_LABEL"));
            task.setField3Label((String) taskRow.get("FIELD3_LABEL"));
            // Only non-empty labels are entered, keyed "1" to "3" by field index.
            task.setUserDefinedFieldLabels(new HashMap<>());

            if (task.getField1Label() != null && !task.getField1Label().isEmpty()){
                task.getUserDefinedFieldLabels().put("1",task.getField1Label());
            }
            if (task.getField2Label() != null && !task.getField2Label().isEmpty()){
                task.getUserDefinedFieldLabels().put("2",task.getField2Label());
            }
            if (task.getField3Label() != null && !task.getField3Label().isEmpty()){
                task.getUserDefinedFieldLabels().put("3",task.getField3Label());
            }

            groupIdList.add(task.getId());

            Map<String,Object> itemInputs = new HashMap<>();
            itemInputs.put("locale",locale);

            if (includeItems){
                // Without item filters a task's items are fetched per task; otherwise they come
                // from the items gathered above, and the issue and completed counts are summed
                // from them.
                if (appKey.isEmpty() && application.isEmpty() && subjectArea.isEmpty() && issueId == -1){
                    task.setItems(getGroupTopics(groupIdList, "GROUP",itemInputs));
                }else{
                    List<RemediationItem> result = new ArrayList<>();
                    for (RemediationItem item : itemMap.values()){
                        // Both sides are int, so == compares the ids by value.
                        if (item.getRemediationTaskId() == task.getId()){
                            result.add(item);
                            int issueCount = task.getIssueCount();
                            int completedIssueCount = task.getCompleted();
                            task.setIssueCount(issueCount + item.getIssueCount());
                            task.setCompleted(completedIssueCount + item.getCompleted());
                        }
                    }
                    task.setItems(result);
                }
                task.setItemCount(task.getItems().size());
            }
            try {
                tasks.add(task);
            }catch (Exception e){
                String msg = Messages.msgUnableToGetPackageList(locale);
                Logger.getLogger(getClass()).log(Level.ERROR,msg,e);
            }
        }
        return tasks;
    }

    /**
     * Returns the newest open issues with status id 1, 2 or 5 visible to the named user, newest id
     * first, at most limit rows.
     */
    public List<Map<String,Object>> getPortletList(String name, int limit) throws Exception{

        //exclude issues in subject areas whose permission list does not include the user
        String sql = "SELECT id,"
                + " issue AS name,"
                + "age,"
                + "application, "
                + "remediation_item_name AS PARENT, 'ISSUE' AS type "
                + "FROM sas_rem_issues_vw WHERE remediation_status_id IN (1,2,5) "
                + "AND subject_area_id NOT IN (SELECT subject_area_id FROM (SELECT array_agg(name) AS name, subject_area_id FROM sas_rem_subject_area_permissions group by subject_area_id) p WHERE NOT array[name]::character varying[] @> array[:name]::character varying[])"
                + " ORDER BY ID DESC LIMIT :limit";

        MapSqlParameterSource parameters = new MapSqlParameterSource();

        parameters.addValue("name",name);
        parameters.addValue("limit",limit);

        return getJdbcTemplate().queryForList(sql,parameters);
    }

    /**
     * Builds a WHERE clause over a view aliased "v" from a map of filter categories and returns it
     * together with the bind values and each category's SQL fragment. Every category except
     * "contains" expects a map of selected values.
     */
    private Map<String,Object> createFilterSql(Map<String,Object> filter, String username) throws Exception{

        StringBuilder sqlStringBuilder = new StringBuilder();
        String statusSql = "";
        String importanceSql = "";
        String ownerSql = "";
        String applicationSql = "";
        String issueTypeSql = "";
        String subjectAreaSql = "";
        String ageSql = "";
        String dueDateSql = "";
        String createdDateSql = "";
        String modifiedDateSql = "";

        Map<String,Object> filterMap = new HashMap<>();
        for (Map.Entry<String,Object> entry : filter.entrySet()){
            String category = entry.getKey();
            if ( category.equals("contains")){
                String v = (String)entry.getValue();
                // The search text arrives URL-encoded and is decoded as UTF-8 before it is bound.
                v = URLDecoder.decode(v,"UTF-8");
                if (v != null && !v.isEmpty()){
                    // Backslashes are doubled so a user's backslash is matched literally by LIKE,
                    // where a single backslash would act as the escape character.
                    v = v.replace("\\", "\\\\");
                    filterMap.put("containsString",v);
                    // The first condition opens the WHERE clause and every later one is joined
                    // with AND; every filter category below follows the same rule.
                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE (");
                    }else{
                        sqlStringBuilder.append(" AND (");
                    }
                    sqlStringBuilder.append("upper(v.REMEDIATION_ITEM_NAME) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.REMEDIATION_TASK_NAME) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.ISSUE) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.STATUS) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.WORKFLOW_STATUS) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.OWNER) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.NOTE) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.USER_DEFINED_FIELD_1) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.USER_DEFINED_FIELD_2) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.USER_DEFINED_FIELD_3) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.APPLICATION) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.SUBJECT_AREA) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.CREATED_BY) LIKE upper(:containsString)");
                    sqlStringBuilder.append(" OR upper(v.MODIFIED_BY) LIKE upper(:containsString)");
                    // ID and AGE are cast to text so the same search string can match them; they
                    // are not upper-cased because digits have no case.
                    sqlStringBuilder.append(" OR cast(v.ID as varchar) LIKE :containsString");
                    sqlStringBuilder.append(" OR cast(v.AGE as varchar) LIKE :containsString");
                    sqlStringBuilder.append(")");
                }
                // containsSql is stored even when the decoded text is empty, in which case it
                // holds whatever clauses earlier entries already built.
                filterMap.put("containsSql",sqlStringBuilder.toString());

            }else {
                Map<Integer, Object> f = (HashMap)entry.getValue();
                if (category.equals("status")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder statusStringBuilder = new StringBuilder();
                    statusStringBuilder.append(" (");
                    int workflowStatusIndex = 0;
                    for (Map.Entry<Integer, Object> fentry : f.entrySet()) {
                        String fd = (String) fentry.getValue();
                        if (fd.equals("status.1")) {
                            statusStringBuilder.append("v.REMEDIATION_STATUS_ID = 1");
                        } else if (fd.equals("status.2")) {
                            statusStringBuilder.append("v.REMEDIATION_STATUS_ID = 2");
                        } else if (fd.equals("status.3")) {
                            statusStringBuilder.append("v.REMEDIATION_STATUS_ID = 3");
                        } else if (fd.equals("status.4")) {
                            statusStringBuilder.append("v.REMEDIATION_STATUS_ID = 4");
                        } else if (fd.equals("status.5")) {
                            statusStringBuilder.append("v.REMEDIATION_STATUS_ID = 5");
                        } else {
                            String workflowStatus = fd.replace("status.", "");
                            // Each workflow status gets its own numbered parameter
                            // (workflowStatus0, workflowStatus1, ...) so several values can be
                            // bound in one query without overwriting each other in filterMap.
                            String workflowStatusParameter = "workflowStatus" + workflowStatusIndex++;
                            filterMap.put(workflowStatusParameter, workflowStatus);
                            statusStringBuilder.append("v.WORKFLOW_STATUS = :" + workflowStatusParameter);
                        }
                        if (f.entrySet().size() > 1) {
                            statusStringBuilder.append(" OR ");
                        }else{
                            statusStringBuilder.append(")");
                        }
                    }
                    // The loop appends " OR " after every entry once the map holds more than one,
                    // so the last " OR " is swapped for the closing paren here; with a single
                    // entry the paren was already added. Example: two entries give " (A OR B OR "
                    // and become " (A OR B)".
                    statusSql = statusStringBuilder.toString().replaceAll(" OR $",")");
                    sqlStringBuilder.append(statusSql);
                    filterMap.put("statusSql",statusSql);
                }else if (category.equals("importance")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder importanceStringBuilder = new StringBuilder();
                    importanceStringBuilder.append(" (");
                    for (Map.Entry<Integer, Object> fentry : f.entrySet()){
                        String fd = (String)fentry.getValue();
                        if (fd.equals("importance.1")){
                            importanceStringBuilder.append("v.PRIORITY = 1");
                        }else if (fd.equals("importance.2")){
                            importanceStringBuilder.append("v.PRIORITY = 2");
                        }else if (fd.equals("importance.3")){
                            importanceStringBuilder.append("v.PRIORITY = 3");
                        }else if (fd.equals("importance.4")){
                            importanceStringBuilder.append("v.PRIORITY = 4");
                        }else if (fd.equals("importance.5")){
                            importanceStringBuilder.append("v.PRIORITY = 5");
                        }else if (fd.equals("importance.0")){
                            importanceStringBuilder.append("v.PRIORITY = 0");
                        }
                        if (f.entrySet().size() > 1){
                            importanceStringBuilder.append(" OR ");
                        }else{
                            importanceStringBuilder.append(")");
                        }
                    }
                    // The trailing " OR " left by the loop becomes the closing paren; a single
                    // entry was closed in the loop instead.
                    importanceSql = importanceStringBuilder.toString().replaceAll(" OR $",")");
                    sqlStringBuilder.append(importanceSql);
                    filterMap.put("importanceSql",importanceSql);

                }else if (category.equals("owner")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder ownerStringBuilder = new StringBuilder();
                    ownerStringBuilder.append(" (");
                    int ownerIndex = 0;
                    for (Map.Entry<Integer, Object> fentry : f.entrySet()){

                        String assignee = (String)fentry.getValue();

                        // "(unassigned)" matches owners stored as that literal, as an empty string
                        // or as NULL, so all three spellings count as unassigned.
                        if (assignee.equals("(unassigned)")) {
                            ownerStringBuilder.append("(v.OWNER = '(unassigned)' OR v.OWNER = '' OR v.OWNER IS NULL)");
                        }else if (!assignee.equals("owner.assigned")) {
                            if (assignee.equals("(unknown)")) {
                                ownerStringBuilder.append(getUnknowRemediationOwnersSql());
                            }else {
                                // Owners are numbered the same way, ownerParameter0,
                                // ownerParameter1, ..., one bind name per selected owner.
                                String ownerParameter = "ownerParameter" + ownerIndex++;
                                filterMap.put(ownerParameter, assignee);
                                ownerStringBuilder.append("v.OWNER = :" + ownerParameter);
                            }
                        }

                        if (f.entrySet().size() > 1){
                            ownerStringBuilder.append(" OR ");
                        }else{
                            ownerStringBuilder.append(")");
                        }
                    }
                    // The trailing " OR " becomes the closing paren here, as in the status filter.
                    ownerSql = ownerStringBuilder.toString().replaceAll(" OR $",")");;
                    sqlStringBuilder.append(ownerSql);
                    filterMap.put("ownerSql",ownerSql);
                }else if (category.equals("application")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder applicationStringBuilder = new StringBuilder();
                    applicationStringBuilder.append("v.APPLICATION IN (:applicationParameters)");
                    // The map's values are bound as a collection, which the named-parameter
                    // template expands into the IN list.
                    filterMap.put("applicationParameters",f.values());
                    applicationSql = applicationStringBuilder.toString();
                    filterMap.put("applicationSql",applicationSql);
                    sqlStringBuilder.append(applicationSql);


                }else if (category.equals("subjectArea")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder subjectAreaStringBuilder = new StringBuilder();
                    subjectAreaStringBuilder.append("v.SUBJECT_AREA IN (:subjectAreaParameters)");
                    filterMap.put("subjectAreaParameters",f.values());
                    subjectAreaSql = subjectAreaStringBuilder.toString();
                    filterMap.put("subjectAreaSql",subjectAreaSql);
                    sqlStringBuilder.append(subjectAreaSql);

                }else if (category.equals("issueType")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder issueTypeStringBuilder = new StringBuilder();
                    issueTypeStringBuilder.append("v.ISSUE IN (:issueTypeParameters)");
                    filterMap.put("issueTypeParameters",f.values());
                    issueTypeSql = issueTypeStringBuilder.toString();
                    filterMap.put("issueTypeSql",issueTypeSql);
                    sqlStringBuilder.append(issueTypeSql);

                }else if (category.equals("age")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder ageStringBuilder = new StringBuilder();
                    // The age range expects at least two values, taken as start and end in the
                    // map's iteration order; fewer than two throws.
                    ArrayList<Object> range = new ArrayList<>(f.values());
                    filterMap.put("ageStart", range.get(0));
                    filterMap.put("ageEnd", range.get(1));
                    ageStringBuilder.append("(v.AGE BETWEEN cast(:ageStart as numeric) AND cast(:ageEnd as numeric))");
                    ageSql = ageStringBuilder.toString();
                    filterMap.put("ageSql",ageSql);
                    sqlStringBuilder.append(ageSql);

                }else if (category.equals("dueDate")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder dueDateStringBuilder = new StringBuilder();
                    ArrayList<Object> range = new ArrayList<>(f.values());
                    // A single value is an open-ended range: it is the upper bound when its key is
                    // "end", otherwise the lower bound.
                    if (range.size() == 1){
                        if (f.containsKey("end")){
                            filterMap.put("dueDateEnd", range.get(0));
                            dueDateStringBuilder.append("v.DUE_DATE <= cast(:dueDateEnd as timestamp)");
                        }else{
                            filterMap.put("dueDateStart", range.get(0));
                            dueDateStringBuilder.append("v.DUE_DATE >= cast(:dueDateStart as timestamp)");
                        }
                    }else{
                        filterMap.put("dueDateStart", range.get(0));
                        filterMap.put("dueDateEnd", range.get(1));
                        dueDateStringBuilder.append("(v.DUE_DATE BETWEEN cast(:dueDateStart as timestamp) AND cast(:dueDateEnd as timestamp))");
                    }

                    dueDateSql = dueDateStringBuilder.toString();
                    filterMap.put("dueDateSql",dueDateSql);
                    sqlStringBuilder.append(dueDateSql);

                }else if (category.equals("modified")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder modifiedStringBuilder = new StringBuilder();
                    ArrayList<Object> range = new ArrayList<>(f.values());
                    // A single value is an open-ended range on the modified date, the upper bound
                    // when keyed "end".
                    if (range.size() == 1){
                        if (f.containsKey("end")){
                            filterMap.put("modifiedDateEnd", range.get(0));
                            modifiedStringBuilder.append("v.MODIFIED_DATE <= cast(:modifiedDateEnd as timestamp)");
                        }else{
                            filterMap.put("modifiedDateStart", range.get(0));
                            modifiedStringBuilder.append("v.MODIFIED_DATE >= cast(:modifiedDateStart as timestamp)");
                        }
                    }else{
                        filterMap.put("modifiedDateStart", range.get(0));
                        filterMap.put("modifiedDateEnd", range.get(1));
                        modifiedStringBuilder.append("(v.MODIFIED_DATE BETWEEN cast(:modifiedDateStart as timestamp) AND cast(:modifiedDateEnd as timestamp))");
                    }
                    modifiedDateSql = modifiedStringBuilder.toString();
                    filterMap.put("modifiedDateSql",modifiedDateSql);
                    sqlStringBuilder.append(modifiedDateSql);

                }else if (category.equals("created")) {

                    if (sqlStringBuilder.length() == 0){
                        sqlStringBuilder.append(" WHERE ");
                    }else{
                        sqlStringBuilder.append(" AND ");
                    }

                    StringBuilder createdStringBuilder = new StringBuilder();
                    ArrayList<Object> range = new ArrayList<>(f.values());
                    // A single value is an open-ended range on the create date, the upper bound
                    // when keyed "end".
                    if (range.size() == 1){
                        if (f.containsKey("end")){
                            filterMap.put("createdDateEnd", range.get(0));
                            createdStringBuilder.append("v.CREATE_DATE <= cast(:createdDateEnd as timestamp)");
                        }else{
                            filterMap.put("createdDateStart", range.get(0));
                            createdStringBuilder.append("v.CREATE_DATE >= cast(:createdDateStart as timestamp)");
                        }
                    }else{
                        filterMap.put("createdDateStart", range.get(0));
                        filterMap.put("createdDateEnd", range.get(1));
                        createdStringBuilder.append("(v.CREATE_DATE BETWEEN cast(:createdDateStart as timestamp) AND cast(:createdDateEnd as timestamp))");
                    }
                    createdDateSql = createdStringBuilder.toString();
                    filterMap.put("createdDateSql",createdDateSql);
                    sqlStringBuilder.append(createdDateSql);
                }
            }
        }

        String finalItemsSQLString = sqlStringBuilder.toString();

        // filterSQL holds the whole combined clause; the per-category entries and bind values
        // share the same map, so their key names must not clash.
        filterMap.put("filterSQL",finalItemsSQLString);
        return filterMap;
    }

}
