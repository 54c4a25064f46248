// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

/**
 * Chooses participants by type and role; a participant is kept when both answers are true.
 */
public interface ParticipantFilterInterface {

    boolean isFiltered(Participant.ParticipantType type);

    boolean isFiltered(Participant.WorkflowRole role);
}
