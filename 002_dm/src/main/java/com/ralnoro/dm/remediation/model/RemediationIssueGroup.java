/*
 * Serializable holder of an issue group's id, name and count, all public and null until set.
 */
package com.ralnoro.dm.remediation.model;

import java.io.Serializable;

public class RemediationIssueGroup implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public Integer id;
  public Integer count;
  public String name;
}
