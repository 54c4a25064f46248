/*
 * Serializable result holder exposing an id, an integer issue id and work list details as public
 * fields.
 */
package com.ralnoro.dm.workflow.model;

import java.io.Serializable;
import java.util.List;

public class WorkflowCreateResult implements Serializable  {
    private static final long serialVersionUID = 1L;
    public String id;
    public int issueId;
    public List<WorkListDetails> taskDetails;
}
