/*
 * Holds a full workflow task: the TaskInfoImpl summary plus owner, lock flag, transitions, data
 * objects, subtasks, participants, and transfer and delegation state. The copy constructor
 * rebuilds each nested element as one of this package's model types. After that the collections
 * are shared rather than guarded: setters store the caller's map or set, and getters return the
 * live field. Changes made through any reference therefore show in the task.
 */
package com.ralnoro.dm.workflow.model;

import com.ralnoro.workflow.framework.client.DataFormatException;
import com.ralnoro.workflow.framework.client.DataObject;
import com.ralnoro.workflow.framework.client.Participant;
import com.ralnoro.workflow.framework.client.ParticipantFilterInterface;
import com.ralnoro.workflow.framework.client.Task;
import com.ralnoro.workflow.framework.client.TaskInfo;
import com.ralnoro.workflow.framework.client.Transition;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TaskImpl extends TaskInfoImpl implements Task, Serializable {
    private static final long serialVersionUID = 1L;

    private boolean isLocked;
    private String owner;

    /**
     * getTransition, getDataObject and getSubtask look up entries by these map keys, which the
     * copy constructor takes unchanged from the source.
     */
    private Map<String, Transition> transitions = new HashMap<String, Transition>();
    private Map<String, DataObject> data = new HashMap<String, DataObject>();
    private Map<String, TaskInfo> subTasks = new HashMap<String, TaskInfo>();

    /**
     * Starts empty so addParticipant works on a new task; membership follows the stored
     * participants' equals and hashCode.
     */
    private Set<Participant> participants = new HashSet<Participant>();

    /**
     * A new task starts with no transfer and no delegation.
     */
    private TransferStatus transferStatus = TransferStatus.TRANSFER_NONE;
    private DelegationStatus delegationStatus = DelegationStatus.DELEGATION_NONE;

    private String delegator;
    private String delegatee;
    private String transferor;
    private String transferee;

    public TaskImpl() {
    }

    /**
     * Wraps every transition, data object, subtask and participant of the source in a new model
     * object under the same key. A data object type that DataObjectImpl does not handle makes it
     * throw IllegalArgumentException. A DataFormatException from the source's getters propagates,
     * so no half-built task is returned.
     */
    public TaskImpl(Task obj) throws DataFormatException {
        super(obj);
        this.isLocked = obj.isLocked();
        this.owner = obj.getOwner();

        // The copy holds new TransitionImpl objects rather than the source's own, though their
        // attribute maps come from getAttributes() without being copied.
        for (Map.Entry<String, Transition> entry : obj.getTransitions().entrySet()) {
            this.transitions.put(entry.getKey(),
                    new TransitionImpl(entry.getValue()));
        }

        for (Map.Entry<String, DataObject> entry : obj.getDataObjects()
                .entrySet()) {
            this.data.put(entry.getKey(), new DataObjectImpl(entry.getValue()));
        }

        for (Map.Entry<String, TaskInfo> entry : obj.getSubtasks()
                .entrySet()) {
            // Subtasks become TaskInfoImpl, so only their TaskInfo fields are copied, not any
            // transitions, data or participants they carry as tasks.
            this.subTasks.put(entry.getKey(), new TaskInfoImpl(entry.getValue()));
        }

        for (Participant entry : obj.getParticipants()) {
            this.participants.add(new ParticipantImpl(entry));
        }

        this.transferStatus = obj.getTransferStatus();
        this.delegationStatus = obj.getDelegationStatus();
        this.delegator = obj.getDelegator();
        this.delegatee = obj.getDelegatee();
        this.transferor = obj.getTransferor();
        this.transferee = obj.getTransferee();
    }

    /**
     * Short form without localisation: the two labeled-entity ids and the two resource bundle keys
     * are passed as null.
     */
    public TaskImpl(String id, String label, String description,
            TaskState state, Date startDate, Date endDate, String title,
            String version, String owner, boolean isLocked) {

        this(id, label, description, null, null, null, null, state, startDate,
                endDate, title, version, owner, isLocked);
    }

    public TaskImpl(String id, String label, String description,
            String labeledEntityIdForName, String labeledEntityIdForDescription,
            String resourceBundleKeyForName,
            String resourceBundleKeyForDescription, TaskState state,
            Date startDate, Date endDate, String title, String version,
            String owner, boolean isLocked) {

        super(id, label, description, labeledEntityIdForName,
                labeledEntityIdForDescription, resourceBundleKeyForName,
                resourceBundleKeyForDescription, state, startDate, endDate,
                title, version);

        this.owner = owner;
        this.isLocked = isLocked;
    }

    public void setOwner(String owner) {
        this.owner = owner;
    }

    @Override
    public String getOwner() {
        // An unset owner reads as an empty string, so callers cannot tell no owner from an owner
        // of "".
        return (null == owner ? "" : owner);
    }

    public void setLocked(boolean isLocked) {
        this.isLocked = isLocked;
    }

    @Override
    public boolean isLocked() {
        return isLocked;
    }

    /**
     * Stores the caller's map itself; passing null makes getTransition throw NullPointerException.
     */
    public void setTransitions(Map<String, Transition> transitions) {
        this.transitions = transitions;
    }

    @Override
    public Map<String, Transition> getTransitions() {
        return transitions;
    }

    /**
     * Finds a transition by the given label.
     *
     * @param label
     *            Transition's label.
     * @return the found Transition, null otherwise.
     */
    public Transition getTransition(String label) {
        // Returns null both when no entry has this key and when the entry's value is null.
        return transitions.get(label);
    }

    public void setDataObjects(Map<String, DataObject> data) {
        this.data = data;
    }

    @Override
    public Map<String, DataObject> getDataObjects() {
        return data;
    }

    /**
     * Finds a Data Object by the given label.
     *
     * @param label
     *            The data object's label.
     * @return The matching Data Object, null otherwise.
     */
    public DataObject getDataObject(String label) {
        return data.get(label);
    }

    @Deprecated
    public void setData(Map<String, DataObject> data) {
        this.data = data;
    }

    /**
     * Replaces the map that getSubtasks returns.
     */
    public void setSubprocesses(Map<String, TaskInfo> subTasks) {
        this.subTasks = subTasks;
    }

    @Override
    public Map<String, TaskInfo> getSubtasks() {
        return subTasks;
    }

    /**
     * Finds a TaskInfo by the given label.
     *
     * @param label
     *            Task's label
     * @return the found TaskInfo, null otherwise.
     */
    public TaskInfo getSubtask(String label) {
        return subTasks.get(label);
    }

    public void setParticipants(Set<Participant> participants) {
        this.participants = participants;
    }

    /**
     * Adds to the current set, including one given to setParticipants; a participant equal to one
     * already present is not added twice.
     */
    public void addParticipant(Participant p) {
        this.participants.add(p);
    }

    @Override
    public Set<Participant> getParticipants() {
        return participants;
    }

    /**
     * Collects into a new set the participants whose type and role both pass the filter, so one
     * whose role fails is dropped even if its type passes. With no participants the result is an
     * empty set, and changing the result leaves the task unchanged.
     */
    public Set<Participant> getParticipants(ParticipantFilterInterface filter) {
        Set<Participant> s = new HashSet<Participant>();
        for (Participant p : participants) {
            if (filter.isFiltered(p.getType())
                    && filter.isFiltered(p.getRole())) {
                s.add(p);
            }
        }
        return s;
    }

    /**
     * Removes by equality, not identity; an absent participant is ignored.
     */
    public void removeParticipant(Participant p) {
        this.participants.remove(p);
    }

    public void setTransferStatus(TransferStatus transferStatus) {
        this.transferStatus = transferStatus;
    }

    @Override
    public TransferStatus getTransferStatus() {
        return transferStatus;
    }

    public void setDelegationStatus(DelegationStatus delegationStatus) {
        this.delegationStatus = delegationStatus;
    }

    @Override
    public DelegationStatus getDelegationStatus() {
        return delegationStatus;
    }

    public void setDelegatee(String delegatee) {
        this.delegatee = delegatee;
    }

    @Override
    public String getDelegatee() {
        return delegatee;
    }

    public void setDelegator(String delegator) {
        this.delegator = delegator;
    }

    @Override
    public String getDelegator() {
        return delegator;
    }

    public void setTransferee(String transferee) {
        this.transferee = transferee;
    }

    @Override
    public String getTransferee() {
        return transferee;
    }

    public void setTransferor(String transferor) {
        this.transferor = transferor;
    }

    @Override
    public String getTransferor() {
        return transferor;
    }

    @Override
    public String toString() {
        // Reads through the getters, so a null id, label or description prints as empty, and the
        // collections print using their elements' own toString.
        String taskString = null;
        taskString = "[TaskObject: id='" + this.getId() + "'" + " label='"
                + this.getLabel() + "'" + " description='"
                + this.getDescription() + "'" + " startDate='"
                + this.getStartDate() + "'" + " state='" + this.getState() + "'"
                + " Transitions: " + this.getTransitions() + " DataObjects: "
                + this.getDataObjects() + " Attributes: " + this.getAttributes()
                + " Participants: " + this.getParticipants() + "]";

        return taskString;
    }
}
