package com.ralnoro.dm.remediation.dao;

import com.ralnoro.dm.remediation.model.RemediationSummaryItem;
import com.ralnoro.dm.remediation.model.RemediationUser;
import com.ralnoro.dm.workflow.dao.WorkflowDAO;
import com.ralnoro.dm.workflow.dao.WorkflowDefinitionDAO;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.springframework.jdbc.core.namedparam.MapSqlParameterSource;
import org.springframework.util.CollectionUtils;

public class RemediationDAO extends AbstractJdbcDAO {

    private WorkflowDefinitionDAO workflowDefinitionDAO;
    private WorkflowDAO workflowDAO;

    public List<RemediationSummaryItem> getSummaryItems(String username, Boolean currentUserOnly) throws Throwable {
        // 1. Get current user
        RemediationUser user = getCurrentUser(username, "");

        // 2. Get summary items
        MapSqlParameterSource params = new MapSqlParameterSource();
        // An empty filter means every issue with remediation status 1, 2 or 5 is counted, whatever
        // its owner.
        String currentUserOnlySql = "";
        // Unboxing a null currentUserOnly throws NullPointerException here.
        if (currentUserOnly) {
            // Owners are bound as a parameter list: the user name followed by the user's groups
            List<String> owners = new ArrayList<>();
            owners.add(username);
            if (CollectionUtils.isEmpty(user.groups)) {
                // When the user has no groups, an empty string is added so the IN list still holds
                // a second value. That value also matches rows whose owner is an empty string.
                owners.add("");
            } else {
                for (Object group : user.groups) {
                    owners.add(String.valueOf(group));
                }
            }
            params.addValue("owners", owners);
            // The same filter is appended to every branch and to every max_count subquery. That
            // way the counts and the maxima are taken over the same set of rows.
            currentUserOnlySql = " WHERE owner IN (:owners)";
        }
        // Each category's max_count is the largest group count in that category. In STATUS it is
        // grouped by raw status, while name uses WORKFLOW_STATUS for status 5, so max_count can
        // differ from the largest count shown. With groups of 3, 7 and 2, max_count is 7 on all
        // three rows.
        String sql = new StringBuilder()
                .append("WITH RECURSIVE CTE AS (SELECT * FROM sas_rem_issues_vw WHERE remediation_status_id IN (1,2,5)) ")
                .append("SELECT CAST(COUNT(*) AS INT) AS count, CASE WHEN remediation_status_id = 5 THEN WORKFLOW_STATUS ELSE status END AS name, ")
                .append("'STATUS' AS category, (SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE ").append(currentUserOnlySql).append(" GROUP BY status)i) AS max_count FROM CTE ").append(currentUserOnlySql)
                .append(" GROUP BY CASE WHEN remediation_status_id = 5 THEN WORKFLOW_STATUS ELSE status END")
                .append(" UNION SELECT CAST(COUNT(*) AS INT), priority_name, 'IMPORTANCE',")
                .append("(SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE ").append(currentUserOnlySql).append(" GROUP BY priority_name)i) FROM CTE ").append(currentUserOnlySql)
                .append(" GROUP BY priority_name")
                .append(" UNION SELECT CAST(COUNT(*) AS INT), issue, 'ISSUE_TYPE',")
                .append("(SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE ").append(currentUserOnlySql).append(" GROUP BY issue)i) FROM CTE ").append(currentUserOnlySql)
                .append(" GROUP BY issue")
                .append(" UNION SELECT CAST(COUNT(*) AS INT), CASE WHEN owner ='' THEN '(unassigned)' WHEN owner IS NULL THEN '(unassigned)' WHEN ")
                .append(getUnknowRemediationOwnersSql()).append(" THEN '(unknown)' ELSE owner END, 'ASSIGNEE',")
                .append("(SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE v ").append(currentUserOnlySql).append(" GROUP BY owner)i) FROM CTE v ").append(currentUserOnlySql)
                .append(" GROUP BY CASE WHEN owner ='' THEN '(unassigned)' WHEN owner IS NULL THEN '(unassigned)' WHEN ").append(getUnknowRemediationOwnersSql()).append(" THEN '(unknown)' ELSE owner END")
                .append(" UNION SELECT CAST(COUNT(*) AS INT), subject_area, 'SUBJECT_AREA',")
                .append("(SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE ").append(currentUserOnlySql).append(" GROUP BY subject_area)i) FROM CTE ").append(currentUserOnlySql)
                .append(" GROUP BY subject_area")
                .append(" UNION SELECT CAST(COUNT(*) AS INT), application, 'APPLICATION',")
                .append("(SELECT CAST(MAX(count) AS INT) FROM (SELECT COUNT(*) count FROM CTE ")
                .append(currentUserOnlySql)
                .append(" GROUP BY application)i) FROM CTE ")
                .append(currentUserOnlySql)
                .append(" GROUP BY application").toString();
        sql = sql + " ORDER BY category, name";
        List<RemediationSummaryItem> summaryItems = new ArrayList<>();
        // Every UNION branch yields the same columns: count, name, category and max_count. Only
        // the first branch names them, and the ORDER BY and the map keys below use those names.
        List<Map<String, Object>> rows = getJdbcTemplate().queryForList(sql, params);
        for (Map<String, Object> summaryItemRow : rows) {
            RemediationSummaryItem summaryItem = new RemediationSummaryItem();
            summaryItem.setCategory((String) summaryItemRow.get("category"));
            summaryItem.setName((String) summaryItemRow.get("name"));
            // This cast relies on the SQL CAST to INT, so the driver returns Integer values rather
            // than a wider type.
            summaryItem.setCount((Integer) summaryItemRow.get("count"));
            summaryItem.setMaxCount((Integer) summaryItemRow.get("max_count"));
            // Only groups with a positive count are kept.
            if (summaryItem.getCount() > 0) {
                summaryItems.add(summaryItem);
            }
        }
        return summaryItems;
    }

    public void setWorkflowDAO(WorkflowDAO workflowDAO) {
        this.workflowDAO = workflowDAO;
    }

    public void setWorkflowDefinitionDAO(WorkflowDefinitionDAO workflowDefinitionDAO) {
        this.workflowDefinitionDAO = workflowDefinitionDAO;
    }
}
