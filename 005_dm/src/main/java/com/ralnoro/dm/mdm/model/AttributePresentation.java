/*
 * Holds, for one attribute type, the ordering positions it takes in the search, table, cluster,
 * form and preview displays, along with its associated role groups. Each order stays null until it
 * is set, either through a setter or through the full constructor. Each order getter and the id
 * getter carries a Column annotation naming its column, while the role associations getter is
 * marked Transient and the set starts empty.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Transient;

import java.util.HashSet;
import java.util.Set;

public class AttributePresentation
{
	
	public enum DisplayOrder{ SEARCH, TABLE, CLUSTER, FORM, PREVIEW, RECORDSEARCH}
	
	private Integer attributeTypeId= null;
	private Integer searchDisplayOrder= null;
	private Integer tableDisplayOrder= null;
	private Integer clusterDisplayOrder= null;
	private Integer formDisplayOrder= null;
	private Integer previewDisplayOrder= null;
	
	//role associations of this attribute type
	private Set<AttributeTypeGroup> roleAssociations = new HashSet<AttributeTypeGroup>();

	public AttributePresentation ()
	{
		
	}
	
	/**
	 * Arguments follow field order: attribute type id, then the search, table, cluster, form and
	 * preview orders; the last parameter, previewDisplayOrder2, fills previewDisplayOrder.
	 */
	public AttributePresentation(Integer attributeTypeId, Integer searchDisplayOrder, Integer tableDisplayOrder, Integer clusterDisplayOrder, Integer formDisplayOrder, Integer previewDisplayOrder2)
	{
		this.attributeTypeId= attributeTypeId;
		this.searchDisplayOrder= searchDisplayOrder;
		this.tableDisplayOrder= tableDisplayOrder;
		this.clusterDisplayOrder = clusterDisplayOrder;
		this.formDisplayOrder = formDisplayOrder;
		this.previewDisplayOrder = previewDisplayOrder2;
	}
	
	@Column(name = "MDM_ATTR_ID")
	public Integer getAttributeTypeId ()
	{
		return attributeTypeId;
	}

	public void setAttributeTypeId (Integer attributeTypeId)
	{
		this.attributeTypeId= attributeTypeId;
	}
	
	@Column(name = "MDM_SEARCH_DISPLAY_ORDER")
	public Integer getSearchDisplayOrder ()
	{
		return searchDisplayOrder;
	}

	public void setSearchDisplayOrder (Integer searchDisplayOrder)
	{
		this.searchDisplayOrder= searchDisplayOrder;
	}

	@Column(name = "MDM_TABLE_DISPLAY_ORDER")
	public Integer getTableDisplayOrder ()
	{
		return tableDisplayOrder;
	}

	public void setTableDisplayOrder (Integer tableDisplayOrder)
	{
		this.tableDisplayOrder= tableDisplayOrder;
	}

	@Column(name = "MDM_CLUSTER_DISPLAY_ORDER")
	public Integer getClusterDisplayOrder ()
	{
		return clusterDisplayOrder;
	}

	public void setClusterDisplayOrder (Integer clusterDisplayOrder)
	{
		this.clusterDisplayOrder = clusterDisplayOrder;
	}
	
	@Column(name = "MDM_FORM_DISPLAY_ORDER")
	public Integer getFormDisplayOrder ()
	{
		return formDisplayOrder;
	}

	public void setFormDisplayOrder (Integer formDisplayOrder)
	{
		this.formDisplayOrder = formDisplayOrder;
	}

	@Column(name = "MDM_PREVIEW_DISPLAY_ORDER")
	public Integer getPreviewDisplayOrder ()
	{
		return previewDisplayOrder;
	}

	public void setPreviewDisplayOrder (Integer previewDisplayOrder)
	{
		this.previewDisplayOrder = previewDisplayOrder;
	}

	/**
	 * Carries no column name, unlike the other getters, and returns the held set itself, so
	 * callers can add associations to it directly.
	 */
	@Transient
	public Set<AttributeTypeGroup> getRoleAssociations ()
	{
		return roleAssociations;
	}

	/**
	 * Replaces the set with the caller's own set, without copying it.
	 */
	public void setRoleAssociations (Set<AttributeTypeGroup> roleAssociations)
	{
		this.roleAssociations= roleAssociations;
	}

	
}
