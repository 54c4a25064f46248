package com.ralnoro.dm.mdm.model;

public interface PagingCriteria{

	/**
	 * Page size used when none is set explicitly.
	 */
	public static final int DEFAULT_PAGESIZE=100;

	/**
	 * returns the sort field
	 * @return
	 */
	public String getSortField();
	public void setSortField(String sortField);

	/**
	 * returns true if sort is ascending
	 * @return
	 */
	public Boolean isSortAscending();
	public void setSortAscending(Boolean sortAscending);

	/**
	 * returns the row number to start paging from
	 * @return
	 */
	public int getPageStart();
	/**
	 * Row number to start the page from, as returned by getPageStart.
	 */
	public void setPageStart(int pageStart);

	/**
	 * returns number of records to be return in a page
	 *
	 * @return
	 */
	public int getPageSize();
	/**
	 * Number of records to return in one page.
	 */
	public void setPageSize(int pageSize);

}
