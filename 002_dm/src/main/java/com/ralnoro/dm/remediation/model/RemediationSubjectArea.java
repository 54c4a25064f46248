/*
 * Plain serializable subject area record with nullable boxed ids and counts, audit dates and
 * users, and the RemediationPermission entries attached to it.
 */
package com.ralnoro.dm.remediation.model;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class RemediationSubjectArea implements Serializable {

    private static final long serialVersionUID = 1L;

    public Integer id;
    public Integer applicationId;
    public String name;
    public String description;
    public Date created;
    public String createdBy;
    public Date modified;
    public String modifiedBy;
    public Integer taskCount;
    public List<RemediationPermission> permissions;
}
