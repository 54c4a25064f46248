/*
 * JAXB root wrapper that marshals as a groups element, holding each RemediationTask as a group
 * element; the list stays null until set.
 */
package com.ralnoro.dm.remediation.model;

import java.io.Serializable;
import java.util.List;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "groups")
public class RemediationGroups implements Serializable {

	private static final long serialVersionUID = 1L;
  
  private List<RemediationTask> groups;

  /**
   * JAXB needs this no-argument constructor to create instances when unmarshalling.
   */
  public RemediationGroups() {
  }

  @XmlElement(name="group")
  public List<RemediationTask> getGroups() {
    return this.groups;
  }

  public void setGroups(List<RemediationTask> groups) {
    this.groups = groups;
  }
}
