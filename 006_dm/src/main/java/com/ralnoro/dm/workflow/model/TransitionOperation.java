package com.ralnoro.dm.workflow.model;

import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.Transition;

import java.io.Serializable;
import java.util.Map;

/**
 * One transition to perform: the task, the transition to take out of it, and the data values,
 * keyed by data object name, to send with it.
 */
public class TransitionOperation implements Serializable {
    /**
     * Kept at 1 so that stored serialized forms still read as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private Task task;
    private Transition transition;
    private Map<String, DataValueDTO> taskData;

    public Task getTask() {
        return task;
    }

    public void setTask(Task task) {
        this.task = task;
    }

    public Transition getTransition() {
        return transition;
    }

    public void setTransition(Transition transition) {
        this.transition = transition;
    }

    public Map<String, DataValueDTO> getTaskData() {
        return taskData;
    }

    /**
     * The map is held as given, not copied, so later changes the caller makes to it show through
     * here.
     */
    public void setTaskData(Map<String, DataValueDTO> taskData) {
        this.taskData = taskData;
    }
}
