package com.ralnoro.dm.remediation.model;

import java.io.Serializable;

/**
 * One bar of the portlet summary: the issue count for a name within a category (STATUS,
 * IMPORTANCE, ASSIGNEE, ...), and the largest count in that category.
 */
public class RemediationSummaryItem implements Serializable {

	private static final long serialVersionUID = 1L;

	private String category;
	private String name;
	/**
	 * Integer counts start null; nothing here keeps count at or below maxCount.
	 */
	private Integer count;
	/**
	 * The category's largest count, repeated on each of its items.
	 */
	private Integer maxCount;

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

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Integer getMaxCount() {
		return maxCount;
	}

	public void setMaxCount(Integer maxCount) {
		this.maxCount = maxCount;
	}
}
