// Stand-in for the workflow engine client API: a task as InMemoryWorkflowEngine hands it out.
package com.ralnoro.workflow.framework.client;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Snapshot of a task with its transitions, the workflow's data objects (copied, keyed by path),
 * its subtasks and its participants: the definition's potential owners plus the owner as actual
 * owner. The engine neither transfers nor delegates tasks.
 */
class InMemoryTask extends InMemoryTaskInfo implements Task {

    private final String owner;
    private final Map<String, Transition> transitions = new LinkedHashMap<String, Transition>();
    private final Map<String, DataObject> dataObjects = new LinkedHashMap<String, DataObject>();
    private final Map<String, TaskInfo> subtasks = new LinkedHashMap<String, TaskInfo>();
    private final Set<Participant> participants = new HashSet<Participant>();

    InMemoryTask(InMemoryWorkflowEngine.Node node) {
        super(node);
        this.owner = node.owner;
        if (node.task != null) {
            for (Map.Entry<String, String> transition : node.task.transitions.entrySet()) {
                String path = node.task.path(transition.getKey());
                transitions.put(transition.getKey(), new InMemoryTransition(path, transition.getKey(), transition.getValue()));
            }
            participants.addAll(node.task.owners);
        }
        for (InMemoryDataObject data : node.root.data.values()) {
            dataObjects.put(data.getId(), data.copy(node.id));
        }
        for (InMemoryWorkflowEngine.Node subtask : node.subtasks.values()) {
            subtasks.put(subtask.label(), new InMemoryTaskInfo(subtask));
        }
        if (owner != null) {
            participants.add(new Participant(owner, Participant.ParticipantType.USER, Participant.WorkflowRole.ACTUAL_OWNER));
        }
    }

    @Override
    public String getOwner() {
        return owner;
    }

    /** A task is locked while someone owns it. */
    @Override
    public boolean isLocked() {
        return owner != null;
    }

    @Override
    public Map<String, Transition> getTransitions() {
        return transitions;
    }

    @Override
    public Map<String, DataObject> getDataObjects() {
        return dataObjects;
    }

    @Override
    public Map<String, TaskInfo> getSubtasks() {
        return subtasks;
    }

    @Override
    public Set<Participant> getParticipants() {
        return participants;
    }

    @Override
    public TransferStatus getTransferStatus() {
        return TransferStatus.TRANSFER_NONE;
    }

    @Override
    public DelegationStatus getDelegationStatus() {
        return DelegationStatus.DELEGATION_NONE;
    }

    @Override
    public String getDelegator() {
        return null;
    }

    @Override
    public String getDelegatee() {
        return null;
    }

    @Override
    public String getTransferor() {
        return null;
    }

    @Override
    public String getTransferee() {
        return null;
    }
}
