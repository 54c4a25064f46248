/*
 * Adapts the framework Participant into this model package, built blank or copied from another
 * participant; every constructor passes its values to the three-argument one.
 */
package com.ralnoro.dm.workflow.model;

import com.ralnoro.workflow.framework.client.Participant;

/**
 * Model that captures the attributes of participant.
 */
public class ParticipantImpl extends Participant {
    private static final long serialVersionUID = 1L;

    public ParticipantImpl() {
        // Defaults are an empty name, the USER type and the POTENTIAL_OWNER role.
        this("", ParticipantType.USER, WorkflowRole.POTENTIAL_OWNER);
    }

    public ParticipantImpl(Participant obj) {
        this(obj.getName(), obj.getType(), obj.getRole());
    }

    public ParticipantImpl(String name, ParticipantType type, WorkflowRole role) {
        super(name, type, role);
    }
}
