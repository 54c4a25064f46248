// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

import java.util.Set;

/**
 * Lists workflow definitions and creates workflows from them.
 */
public interface WorkflowDefinitionService {

    /**
     * Creates an unstarted workflow from the definition with this ID, or else the latest version
     * with this label.
     *
     * @return the ID of the workflow's root task.
     */
    String createWorkflow(String definition, String title) throws WorkflowServiceException;

    /** Creates and starts a workflow; returns the ID of its root task. */
    String startWorkflowbyId(String definition, TaskDataMap data, String title) throws WorkflowServiceException;

    ProcessDefinitionInfo getWorkflowDefinitionbyTaskId(String taskId) throws WorkflowServiceException;

    Set<ProcessDefinitionInfo> getWorkflowDefinitions(QueryOptions options) throws WorkflowServiceException;
}
