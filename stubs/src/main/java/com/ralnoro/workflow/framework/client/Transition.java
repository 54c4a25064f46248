// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

/**
 * A way out of a task; its path is what WorkflowTaskService.perform takes.
 */
public interface Transition extends WorkflowCommon {

    String getPath();
}
