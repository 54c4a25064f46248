/*
 * Mutable holder of filter values for a hierarchy search: name, description, hierarchy type,
 * entity cluster id and entity type id. Nothing is validated or combined here, and every field
 * starts as null. Whatever code runs the search decides how unset fields are treated.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.mdm.model.instance.HierarchyTypeDTO;

/**
 * Search criteria for hierarchy
 */
public class HierarchySearchCriteria
{
	private String hierarchyName;
	private String hierarchyDescription;
	private HierarchyTypeDTO hierarchyType = null;
	private Integer entityClusterId;
	private Integer entityTypeId = null;
	
	public String getHierarchyName()
	{
		return hierarchyName;
	}
	
	public void setHierarchyName(final String hierarchyName)
	{
		this.hierarchyName = hierarchyName;
	}
	
	public String getHierarchyDescription()
	{
		return hierarchyDescription;
	}
	
	public void setHierarchyDescription(final String hierarchyDescription)
	{
		this.hierarchyDescription = hierarchyDescription;
	}
	
	public HierarchyTypeDTO getHierarchyType()
	{
		return hierarchyType;
	}
	
	public void setHierarchyType(final HierarchyTypeDTO hierarchyType)
	{
		this.hierarchyType = hierarchyType;
	}
	
	public Integer getEntityClusterId()
	{
		return entityClusterId;
	}
	
	public void setEntityClusterId(final Integer entityClusterId)
	{
		this.entityClusterId = entityClusterId;
	}
	
	public Integer getEntityTypeId()
	{
		return entityTypeId;
	}
	
	public void setEntityTypeId(final Integer entityTypeId)
	{
		this.entityTypeId = entityTypeId;
	}
}
