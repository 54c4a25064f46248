/*
 * Plain serializable record of web, service and database version strings with created and modified
 * timestamps, held in public fields.
 */
package com.ralnoro.dm.remediation.model;

import java.io.Serializable;
import java.util.Date;

public class RemediationVersion implements Serializable {

    private static final long serialVersionUID = 1L;

    public String webVersion;
    public String serviceVersion;
    public String databaseVersion;
    public Date created;
    public Date modified;
}
