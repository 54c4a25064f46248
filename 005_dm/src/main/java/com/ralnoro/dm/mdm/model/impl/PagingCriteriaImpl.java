package com.ralnoro.dm.mdm.model.impl;

import com.ralnoro.dm.mdm.model.PagingCriteria;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

/**
 * Sort and page settings of a search: the sort field and direction, the first row and the
 * number of rows of the page ({@link PagingCriteria#DEFAULT_PAGESIZE} unless set).
 */
public class PagingCriteriaImpl extends ModelObjectImpl implements PagingCriteria {
	
	private String sortField;
	
	/**
	 * Ascending unless set otherwise; being a Boolean it can also be set to null.
	 */
	private Boolean sortAscending = Boolean.TRUE;
	
	/**
	 * Defaults to 0.
	 */
	private int pageStart;
	
	/**
	 * Until set, DEFAULT_PAGESIZE rows.
	 */
	private int pageSize = DEFAULT_PAGESIZE;
	
	@Override
	public String getSortField() {
		return sortField;
	}
	
	@Override
	public void setSortField(String sortField) {
		this.sortField = sortField;
	}
	
	@Override
	public Boolean isSortAscending() {
		return sortAscending;
	}
	
	@Override
	public void setSortAscending(Boolean sortAscending) {
		this.sortAscending = sortAscending;
	}
	
	@Override
	public int getPageStart() {
		return pageStart;
	}
	
	@Override
	public void setPageStart(int pageStart) {
		this.pageStart = pageStart;
	}
	
	@Override
	public int getPageSize() {
		return pageSize;
	}
	
	@Override
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	
	/**
	 * Criteria have no label of their own; the sort and page settings stand for one.
	 */
	@Override
	public String getLabel() {
		// Sort direction is left out, so criteria differing only in direction share a label.
		return "PagingCriteria [sortField=" + sortField + ", pageStart=" + pageStart + ", pageSize=" + pageSize + "]";
	}
	
}
