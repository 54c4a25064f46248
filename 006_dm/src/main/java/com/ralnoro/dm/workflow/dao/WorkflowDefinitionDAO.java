/*
 * Lists workflow definitions from the definition service, reduced to one entry per label. Each
 * entry holds that label's highest major.minor version, parsed and ordered by
 * WorkflowDAO.ProcessDefinitionInfoVersion.
 */
package com.ralnoro.dm.workflow.dao;

import com.ralnoro.workflow.framework.client.ProcessDefinitionInfo;
import com.ralnoro.workflow.framework.client.QueryOptions;
import com.ralnoro.workflow.framework.client.WorkflowDefinitionService;
import com.ralnoro.workflow.framework.client.WorkflowServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class that directly communicates with the WorkflowDefinitionService to query workflow definition details.
 * 
 */
public class WorkflowDefinitionDAO {

    private WorkflowDefinitionService workflowDefinitionService;

    public List<ProcessDefinitionInfo> getWorkflowDefinitions() throws WorkflowServiceException {

        // Requests everything from item 0 with no practical limit, untagged flows included.
        QueryOptions queryOptions = new QueryOptions();
        queryOptions.setFirstItem(0);
        queryOptions.setMaxItems(Integer.MAX_VALUE);
        queryOptions.setOnlyTaggedFlows(false);

        Set<ProcessDefinitionInfo> definitions = workflowDefinitionService.getWorkflowDefinitions(queryOptions);

        // Workflow definitions may include several versions. We just want to
        // retrieve the latest version.
        Map<String, ProcessDefinitionInfo> defMap = new HashMap<String, ProcessDefinitionInfo>();
        // Example: Review 1.9 and Review 1.10 keep 1.10, because versions compare numerically. An
        // equal version keeps whichever was stored first, since only a strictly greater version
        // replaces it. A malformed version string throws while parsing and aborts the whole
        // listing.
        for (ProcessDefinitionInfo def : definitions) {
            if (!defMap.containsKey(def.getLabel())) {
                defMap.put(def.getLabel(), def);
            } else {
                ProcessDefinitionInfo storedDef = defMap.get(def.getLabel());
                WorkflowDAO.ProcessDefinitionInfoVersion storedDefVersion = WorkflowDAO.ProcessDefinitionInfoVersion
                        .fromProcessDefinitionInfo(storedDef);
                WorkflowDAO.ProcessDefinitionInfoVersion defVersion = WorkflowDAO.ProcessDefinitionInfoVersion
                        .fromProcessDefinitionInfo(def);
                if (defVersion.compareTo(storedDefVersion) > 0) {
                    defMap.put(def.getLabel(), def);
                }
            }
        }

        // The order follows HashMap iteration, so callers cannot rely on any particular sequence.
        return new ArrayList<ProcessDefinitionInfo>(defMap.values());
    }

    public WorkflowDefinitionService getWorkflowDefinitionService() {
        return workflowDefinitionService;
    }

    public void setWorkflowDefinitionService(WorkflowDefinitionService workflowDefinitionService) {
        this.workflowDefinitionService = workflowDefinitionService;
    }
}
