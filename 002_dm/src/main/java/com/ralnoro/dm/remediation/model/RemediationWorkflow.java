/*
 * Plain serializable workflow description in public fields, with a string id, a numeric
 * issueTypeId, and creation and modification dates with the users who made them.
 */
package com.ralnoro.dm.remediation.model;

import java.io.Serializable;
import java.util.Date;

public class RemediationWorkflow implements Serializable {

    private static final long serialVersionUID = 1L;

    public String id;
    public int issueTypeId;
    public String name;
    public String description;
    public Date created;
    public String createdBy;
    public Date modified;
    public String modifiedBy;
}
