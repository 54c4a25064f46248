/*
 * Holds a root task, a current task and a workflow definition name; the two tasks are stored
 * separately and may be the same object or differ. Nothing is checked, copied or derived.
 */
package com.ralnoro.dm.workflow.model;

import com.ralnoro.workflow.framework.client.Task;

public class WorkflowTaskDetail {

    private Task rootTask;
    private Task currentTask;
    private String workflowDefinitionName;

    public WorkflowTaskDetail() {
    }

    /**
     * Stores the three arguments as given, nulls included; the no-argument constructor plus
     * setters reach the same state.
     */
    public WorkflowTaskDetail(Task rootTask,
                              Task currentTask,
                              String workflowDefinitionName) {

        this.rootTask = rootTask;
        this.currentTask = currentTask;
        this.workflowDefinitionName = workflowDefinitionName;
    }

    public Task getRootTask() {
        return rootTask;
    }

    public void setRootTask(Task rootTask) {
        this.rootTask = rootTask;
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
    }

    public String getWorkflowDefinitionName() {
        return workflowDefinitionName;
    }

    public void setWorkflowDefinitionName(String workflowDefinitionName) {
        this.workflowDefinitionName = workflowDefinitionName;
    }
}
