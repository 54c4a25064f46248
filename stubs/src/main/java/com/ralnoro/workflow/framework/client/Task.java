// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

import java.util.Map;
import java.util.Set;

/**
 * Full view of a task: owner, transitions by label, data objects by path ("/Name"), subtasks by
 * label and participants.
 */
public interface Task extends TaskInfo {

    /** Whether the task was handed over to another user. */
    enum TransferStatus {
        TRANSFER_NONE
    }

    /** Whether the task was delegated to another user. */
    enum DelegationStatus {
        DELEGATION_NONE
    }

    String getOwner();

    boolean isLocked();

    Map<String, Transition> getTransitions();

    Map<String, DataObject> getDataObjects();

    Map<String, TaskInfo> getSubtasks();

    Set<Participant> getParticipants();

    TransferStatus getTransferStatus();

    DelegationStatus getDelegationStatus();

    String getDelegator();

    String getDelegatee();

    String getTransferor();

    String getTransferee();
}
