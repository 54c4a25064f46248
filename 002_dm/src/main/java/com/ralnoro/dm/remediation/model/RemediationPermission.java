/*
 * Plain serializable record of one named permission within a subject area, with nullable Boolean
 * flags for granted and read-only.
 */
package com.ralnoro.dm.remediation.model;

import java.io.Serializable;

public class RemediationPermission implements Serializable {

    private static final long serialVersionUID = 1L;

    public int subjectAreaId;
    public String name;
    public String displayName;
    public Boolean hasPermission;
    public Boolean readOnly;
}
