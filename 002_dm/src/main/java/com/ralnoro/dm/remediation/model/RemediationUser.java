/*
 * Describes one user through public fields. Only name and displayName reach XML or JSON, since id,
 * title, description and groups are marked transient and ignored on their fields. toString still
 * prints all six fields, including the hidden ones, so it is the place to see the full record.
 */
package com.ralnoro.dm.remediation.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlTransient;

import org.codehaus.jackson.annotate.JsonIgnore;

public class RemediationUser implements Serializable {
    private static final long serialVersionUID = 1L;

    // Properties

    @XmlTransient
    @JsonIgnore
    public Integer id;
    public String name;
    public String displayName;

    @XmlTransient
    @JsonIgnore
    public String title;

    @XmlTransient
    @JsonIgnore
    public String description;

    @XmlTransient
    @JsonIgnore
    public List<String> groups;

    @Override
    public String toString() {
        return "RemediationUser [id=" + id + ", name=" + name + ", displayName=" + displayName + ", title=" + title
            + ", description=" + description + ", groups=" + groups + "]";
    }
}
