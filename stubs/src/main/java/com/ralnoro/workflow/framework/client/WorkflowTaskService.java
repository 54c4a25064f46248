// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

/**
 * Reads tasks and moves them through their life cycle.
 */
public interface WorkflowTaskService {

    /** @return the task, or null when no task has this ID. */
    Task getDetails(String taskId) throws WorkflowServiceException;

    /** @return the task summary, or null when no task has this ID. */
    TaskInfo getInfo(String taskId) throws WorkflowServiceException;

    /** Starts an unstarted task after writing the data into its workflow. */
    void start(String taskId, TaskDataMap data) throws WorkflowServiceException;

    /** Makes the signed-in user the owner of a started task. */
    void claim(String taskId) throws WorkflowServiceException;

    /** Terminates the workflow the task belongs to. */
    void stop(String taskId) throws WorkflowServiceException;

    /** Writes the data, finishes the task and follows the transition with this path. */
    void perform(String taskId, TaskDataMap data, String transitionPath) throws WorkflowServiceException;
}
