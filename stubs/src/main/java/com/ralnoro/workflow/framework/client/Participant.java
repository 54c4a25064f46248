// Stand-in for the workflow engine client API (com.ralnoro.workflow.framework.client).
package com.ralnoro.workflow.framework.client;

import java.io.Serializable;
import java.util.Objects;

/**
 * A user or group taking part in a task in some role. Equal when name, type and role are equal.
 */
public class Participant implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Whether the name is a user or a group. */
    public enum ParticipantType {
        USER, GROUP
    }

    /** Part played in a task: may claim it, or has claimed it. */
    public enum WorkflowRole {
        POTENTIAL_OWNER, ACTUAL_OWNER
    }

    private final String name;
    private final ParticipantType type;
    private final WorkflowRole role;

    public Participant(String name, ParticipantType type, WorkflowRole role) {
        this.name = name;
        this.type = type;
        this.role = role;
    }

    public String getName() {
        return name;
    }

    public ParticipantType getType() {
        return type;
    }

    public WorkflowRole getRole() {
        return role;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Participant)) {
            return false;
        }
        Participant other = (Participant) obj;
        return Objects.equals(name, other.name) && type == other.type && role == other.role;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, type, role);
    }

    @Override
    public String toString() {
        return name + " (" + type + ", " + role + ")";
    }
}
