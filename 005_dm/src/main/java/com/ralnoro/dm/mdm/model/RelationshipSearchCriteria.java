package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO;
import com.ralnoro.dm.model.ModelObject;

import java.util.Map;

/**
 * Search criteria for relationships within one cluster, with paging.
 */
public interface RelationshipSearchCriteria extends PagingCriteria, ModelObject {

	public Integer getClusterId();

	public void setClusterId(Integer clusterId);

	public RelationshipTypeDTO getType();

	public void setType(RelationshipTypeDTO relationshipType);

	/**
	 * Returns true if the relationship search results should include source matches, otherwise false for target matches.
	 *
	 * @return boolean
	 */
	public boolean isSource();

	/**
	 * True searches source matches, false searches target matches.
	 */
	public void setSource(boolean isSource);

	/**
	 * Attribute name to value pairs used to filter results.
	 */
	public Map<String, Object> getQueryAttributes();

	public void setQueryAttributes(Map<String, Object> queryAttributes);
}
