package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;

import java.util.HashMap;
import java.util.Map;

/**
 * Criteria of an entity search, sent by the client: the entity type, the search option, whether
 * retired records are searched, the sort and the attribute values to match (by attribute name).
 */
public class EntitySearchCriteria {

	private EntityTypeDTO entityType;

	/**
	 * Null until the client sets it. There is no default option.
	 */
	private Integer searchOption;

	/**
	 * Retired records are left out unless the client asks for them.
	 */
	private Boolean retiredSearch = Boolean.FALSE;

	private String sortField;

	/**
	 * Results sort ascending unless the client says otherwise.
	 */
	private Boolean ascending = Boolean.TRUE;

	/**
	 * Starts empty rather than null. The setter can still replace it with null.
	 */
	private Map<String, String> basicQueryAttributes = new HashMap<String, String>();

	public EntityTypeDTO getEntityType() {
		return entityType;
	}

	public void setEntityType(EntityTypeDTO entityType) {
		this.entityType = entityType;
	}

	public Integer getSearchOption() {
		return searchOption;
	}

	public void setSearchOption(Integer searchOption) {
		this.searchOption = searchOption;
	}

	public Boolean isRetiredSearch() {
		return retiredSearch;
	}

	public void setRetiredSearch(Boolean retiredSearch) {
		this.retiredSearch = retiredSearch;
	}

	public String getSortField() {
		return sortField;
	}

	public void setSortField(String sortField) {
		this.sortField = sortField;
	}

	public Boolean isAscending() {
		return ascending;
	}

	public void setAscending(Boolean ascending) {
		this.ascending = ascending;
	}

	/**
	 * Returns the live map, so changes made by the caller change these criteria.
	 */
	public Map<String, String> getBasicQueryAttributes() {
		return basicQueryAttributes;
	}

	public void setBasicQueryAttributes(Map<String, String> basicQueryAttributes) {
		this.basicQueryAttributes = basicQueryAttributes;
	}
}
