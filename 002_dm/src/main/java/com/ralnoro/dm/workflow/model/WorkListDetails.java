/*
 * Pairs a task with a workflow definition name in a simple holder. It has a no-argument
 * constructor with setters and a two-argument constructor; nothing is checked or copied.
 */
package com.ralnoro.dm.workflow.model;

import com.ralnoro.workflow.framework.client.Task;

public class WorkListDetails {

    private Task task;
    private String workflowDefinitionName;

    public WorkListDetails() {
    }

    public WorkListDetails(Task task, String workflowDefinitionName) {
        this.task = task;
        this.workflowDefinitionName = workflowDefinitionName;
    }

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public String getWorkflowDefinitionName() {
        return workflowDefinitionName;
    }

    public void setWorkflowDefinitionName(String workflowDefinitionName) {
        this.workflowDefinitionName = workflowDefinitionName;
    }
}
