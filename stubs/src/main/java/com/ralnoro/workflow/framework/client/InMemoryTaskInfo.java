// Stand-in for the workflow engine client API: a task summary as InMemoryWorkflowEngine hands it out.
package com.ralnoro.workflow.framework.client;

import java.util.Date;

/**
 * Snapshot of a task's summary, taken when the engine is asked.
 */
class InMemoryTaskInfo extends InMemoryItem implements TaskInfo {

    private final TaskState state;
    private final Date startDate;
    private final Date endDate;
    private final String title;
    private final String version;
    private final String rootId;

    InMemoryTaskInfo(InMemoryWorkflowEngine.Node node) {
        super(node.id, node.label(), node.description());
        this.state = node.state;
        this.startDate = node.started;
        this.endDate = node.ended;
        this.title = node.title;
        this.version = node.definition.info.getVersion();
        this.rootId = node.root.id;
    }

    @Override
    public TaskState getState() {
        return state;
    }

    @Override
    public Date getStartDate() {
        return startDate;
    }

    @Override
    public Date getEndDate() {
        return endDate;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getRootId() {
        return rootId;
    }
}
