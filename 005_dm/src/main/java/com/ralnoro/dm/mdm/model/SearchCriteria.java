/*
 * Paged, sortable search request over one entity type. It combines a search name and type, a
 * retired-record switch and an option code with the query inputs: a free-form advanced query
 * string, a map of basic attribute values, and name and description text for hierarchy searches.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.model.ModelObject;

import java.util.Map;

public interface SearchCriteria extends PagingCriteria, ModelObject{

	public String getSearchName();

	public void setSearchName(String searchName);

	public EntityType getEntityType();

	public void setEntityType(EntityType entityType);

	public SearchType getSearchType();

	public void setSearchType(SearchType searchType);

	/**
	 * The return type is a boxed Boolean, so callers must allow for a null result.
	 */
	public Boolean isRetiredSearch();

	public void setRetiredSearch(Boolean retired);

	public Integer getSearchOption();

	public void setSearchOption(Integer searchOption);

	public String getAdvancedQueryString();

	public void setAdvancedQueryString(String advancedQueryString);

	public Map<String, Object> getBasicQueryAttributes();

	public void setBasicQueryAttributes(Map<String, Object> basicQueryAttributes);

	public String getHierarchyNameQuery();

	public void setHierarchyNameQuery(String hierarchyNameQuery);

	public String getHierarchyDescriptionQuery();

	public void setHierarchyDescriptionQuery(String hierarchyDescriptionQuery);

}
