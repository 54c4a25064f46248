package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

/**
 * A named hierarchy: a hierarchy type rooted at one entity cluster. The label is the hierarchy
 * name; the root entity name comes from the hierarchy search job and is not stored here.
 */
@Entity
@Table(name = "MDM_NAMED_HIERARCHIES")
public class Hierarchy extends ModelObjectImpl {

	/**
	 * The cluster at the root of this hierarchy.
	 */
	private Integer entityClusterId;

	/**
	 * No column mapping, so this value is not saved with the hierarchy.
	 */
	private String entityName;

	private String label;

	private Integer hierarchyTypeId;

	private String description;

	public Hierarchy() {
	}

	/**
	 * Overridden only to attach the id column mapping.
	 */
	@Override
	@Id
	@Column(name = "MDM_NAMED_HIERARCHY_ID")
	public Integer getId() {
		return super.getId();
	}

	@Column(name = "MDM_ENTITY_CLUSTER_ID")
	public Integer getEntityClusterId() {
		return entityClusterId;
	}

	public void setEntityClusterId(Integer entityClusterId) {
		this.entityClusterId = entityClusterId;
	}

	public String getEntityName() {
		return entityName;
	}

	public void setEntityName(String entityName) {
		this.entityName = entityName;
	}

	/**
	 * The label is stored as the hierarchy name.
	 */
	@Override
	@Column(name = "MDM_HIERARCHY_NAME")
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	/**
	 * The hierarchy type that this named hierarchy is an instance of.
	 */
	@Column(name = "MDM_HIERARCHY_TYPE_ID")
	public Integer getHierarchyTypeId() {
		return hierarchyTypeId;
	}

	public void setHierarchyTypeId(Integer hierarchyTypeId) {
		this.hierarchyTypeId = hierarchyTypeId;
	}

	@Column(name = "MDM_HIERARCHY_DESC")
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
}
