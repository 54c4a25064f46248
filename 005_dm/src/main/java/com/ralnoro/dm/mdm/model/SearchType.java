package com.ralnoro.dm.mdm.model;

/**
 * <p>
 * Declares the available types of searches.
 * </p>
 *
 */
public enum  SearchType{
	/**
	 * Each constant names a search style; SearchCriteria carries one of them.
	 */
	BASIC,
	HIERARCHY,
	ADVANCED;
};
