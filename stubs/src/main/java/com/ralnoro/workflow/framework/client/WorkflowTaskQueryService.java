// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

import java.util.List;

/**
 * Queries the work list: the tasks that are started and not yet finished.
 */
public interface WorkflowTaskQueryService {

    /** Narrowing of a work-list query beyond its participant arguments. */
    enum QueryFilter {
        NONE
    }

    /**
     * The participant arguments keep only tasks with a participant of that name, type and role;
     * a null argument matches any.
     */
    List<Task> queryWorkListDetails(QueryOptions options, QueryFilter filter, String participantName,
            Participant.ParticipantType participantType, Participant.WorkflowRole role)
            throws WorkflowServiceException;
}
