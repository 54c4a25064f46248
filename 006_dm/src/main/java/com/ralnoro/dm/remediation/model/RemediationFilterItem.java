package com.ralnoro.dm.remediation.model;

import java.io.Serializable;

/**
 * One entry of the issue filter: a category (OWNER, STATUS, APPLICATION, ...), the value offered
 * for it and the number of issues that carry that value.
 */
public class RemediationFilterItem implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * All properties start null; the class is a plain bean set through its setters.
	 */
	private String category;
	private String name;
	private String value;
	/**
	 * An Integer, so an unset count is null rather than 0.
	 */
	private Integer count;

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}
}
