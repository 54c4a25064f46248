// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

import java.util.Date;

/**
 * Summary of a task: state, dates, title, definition version and the ID of its workflow's root task.
 */
public interface TaskInfo extends WorkflowCommon {

    /** Life cycle of a task. */
    enum TaskState {
        UNSTARTED, STARTED, FINISHED, TERMINATED
    }

    TaskState getState();

    Date getStartDate();

    Date getEndDate();

    String getTitle();

    String getVersion();

    String getRootId();
}
