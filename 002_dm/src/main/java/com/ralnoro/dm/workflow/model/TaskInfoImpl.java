/*
 * Holds the summary of a task: state, start and end dates, title, version and root id, on top of
 * the shared id, label and localisation fields. TaskImpl extends it, and TaskImpl also uses it on
 * its own for subtasks. Values come in through the copy constructor, the full constructor or the
 * setters.
 */
package com.ralnoro.dm.workflow.model;

import com.ralnoro.workflow.framework.client.TaskInfo;

import java.io.Serializable;
import java.util.Date;

public class TaskInfoImpl extends WorkflowCommonImpl implements TaskInfo, Serializable {
    private static final long serialVersionUID = 1L;

    protected TaskState state;
    protected Date startDate;
    protected Date endDate;
    protected String title;
    protected String version;
    /**
     * Set only by the copy constructor or setRootId; the other constructors leave it null.
     */
    protected String rootId;

    /**
     * Leaves state null, unlike the full constructor, which never does.
     */
    public TaskInfoImpl() {
    }

    public TaskInfoImpl(TaskInfo obj) {
        super(obj);
        this.state = obj.getState();
        this.startDate = obj.getStartDate();
        this.endDate = obj.getEndDate();
        this.title = obj.getTitle();
        this.version = obj.getVersion();
        this.rootId = obj.getRootId();
    }

    public TaskInfoImpl(String id, String label, String description,
            TaskState state, Date startDate, Date endDate, String title,
            String version) {

        // Passes null for the labeled-entity ids and the resource bundle keys.
        this(id, label, description, null, null, null, null, state, startDate,
                endDate, title, version);
    }

    public TaskInfoImpl(String id, String label, String description,
            String labeledEntityIdForName, String labeledEntityIdForDescription,
            String resourceBundleKeyForName,
            String resourceBundleKeyForDescription, TaskState state,
            Date startDate, Date endDate, String title, String version) {

        super(id, label, description, labeledEntityIdForName,
                labeledEntityIdForDescription, resourceBundleKeyForName,
                resourceBundleKeyForDescription);

        // A null state defaults to UNSTARTED only here; the copy constructor and setState keep a
        // null.
        if (null == state) {
            this.state = TaskState.UNSTARTED;
        } else {
            this.state = state;
        }

        this.startDate = startDate;
        this.endDate = endDate;
        this.title = title;
        this.version = version;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        // An unset title reads as an empty string, while getVersion and the date getters return
        // null when unset.
        return (null == title ? "" : title);
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    @Override
    public TaskState getState() {
        return this.state;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public Date getStartDate() {
        return this.startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    @Override
    public Date getEndDate() {
        return this.endDate;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String getVersion() {
        return this.version;
    }

    public void setRootId(String rootId) {
        this.rootId = rootId;
    }

    @Override
    public String getRootId() {
        return this.rootId;
    }

    @Override
    public String toString() {
        // Reads through the getters, so a missing label or id prints as empty.
        return "TaskInfoObject label:" + this.getLabel() + "  ID:"
                + this.getId();
    }
}
