package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.CascadeType;
import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.CreateOnly;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.FetchType;
import com.ralnoro.dm.database.Finder;
import com.ralnoro.dm.database.Generated;
import com.ralnoro.dm.database.I18N;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.JoinColumn;
import com.ralnoro.dm.database.OneToMany;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.database.Temporal;
import com.ralnoro.dm.database.TemporalType;
import com.ralnoro.dm.database.Transient;
import com.ralnoro.dm.mdm.model.impl.MetaModelObjectImpl;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.ObjectUtils;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Entity Type entity.
 * <p>
 * Holds entity type info.
 */
@Entity
@Table(name = "MDM_ENTITY_TYPES")
public class EntityType extends MetaModelObjectImpl implements HasGroupAssociations
{

	public final static Comparator<EntityType> SORT_ORDER_COMPARATOR = new Comparator<EntityType>() {
		public int compare(final EntityType o1, final EntityType o2)
		{
			return ObjectUtils.compareTo(o1.getSortOrder(), o2.getSortOrder());
		}
	};

	private String type;
	private String label;
	private String description;
	private Integer sortOrder;
	private Date lastModification;
	private Date goLive;
	private Integer parentId = 0;
	private Character isAbstract = 'N';

	private EntityType parent;
	private AttributeType labelAttributeType;
	private Integer attrLabelId;
	private List<AttributePresentation> attributeTypeOverrides = new ArrayList<AttributePresentation>();
	private Collection<AttributeType> attributeTypes = new ArrayList<AttributeType>();
	private Collection<GroupAssociation> groupAssociations = new ArrayList<GroupAssociation>();
	private Collection<ClusterCondition> clusterCriteria = new ArrayList<ClusterCondition>();
	private Collection<Tool> tools = new ArrayList<Tool>();
	private Collection<ToolGroup> toolGroupAssociations = new ArrayList<ToolGroup>();
	private Collection<AttributeTypeGroup> attributeTypeGroupAssociations = new ArrayList<AttributeTypeGroup>();

	/**
	 * Constructs an {@code EntityType}.
	 */
	public EntityType()		{		}

	/**
	 * Convenience constructor.
	 * 
	 * @param thatType
	 *            db field entity_type
	 * @param aLabel
	 *            db field entity_type_label
	 * @param desc
	 *            db field entity_type_desc
	 * @param sortOrder
	 *            db field entity_type_sort_order
	 */
	public EntityType(final String thatType, final String aLabel, final String desc, final int sortOrder)
	{
		type = thatType;
		label = aLabel;
		description = desc;
		this.sortOrder = sortOrder;
	}

	/**
	 * Returns the unique identifier of the entity type.
	 * 
	 * @return the id
	 */
	@Override
	@Id
	@Column(name = "MDM_ENTITY_TYPE_ID")
	public Integer getId()
	{
		return super.getId();
	}

	/**
	 * Returns the type.
	 * 
	 * @return type
	 */
	@Column(name = "MDM_ENTITY_TYPE", unique = true)
	@Finder
	@CreateOnly()
	public String getType()
	{
		return type;
	}

	/**
	 * Sets the type.
	 * 
	 * @param type
	 *            the type to set
	 */
	public void setType(final String type)
	{
		this.type = type;
	}

	/**
	 * @return The label attribute ID
	 */
	@Column(name = "MDM_LABEL_ATTR_ID", unique = true)
	public Integer getAttrLabelId()
	{
		return attrLabelId;
	}

	/**
	 * @param attrId The label attribute ID
	 */
	public void setAttrLabelId(final Integer attrId)
	{
		this.attrLabelId = attrId;
	}

	/**
	 * Gets the label attribute type.
	 * 
	 * @return this entity type's label attribute
	 */
	@Transient
	public AttributeType getLabelAttributeType()
	{
		return labelAttributeType;
	}

	/**
	 * Sets the label attribute type.
	 * 
	 * @param anAttributeType
	 *            the new label attribute type
	 */
	public void setLabelAttributeType(final AttributeType anAttributeType)
	{
		this.labelAttributeType = anAttributeType;
	}

	public Integer findAttrLabelId()
	{
		if (null == attrLabelId || 0 == attrLabelId)
		{
			if (null != parent)
				return parent.findAttrLabelId();
			else
				return null;
		}
		else
			return attrLabelId;
	}
	
	/**
	 * @return the entity type label
	 */
	@Override
	@I18N(length=50)
	@Column(name = "MDM_ENTITY_TYPE_LABEL")
	public String getLabel()
	{
		return (StringUtils.isBlank(label)) ? type : label;
	}

	/**
	 * @param label
	 *            the entity type label to set
	 */
	@Override
	public void setLabel(final String label)
	{
		this.label = label;
	}

	/**
	 * @return the entity type locale description
	 */
	@I18N(length=100)
	@Column(name = "MDM_ENTITY_TYPE_DESC")
	public String getDescription()
	{
		return (null == description) ? "" : description;
	}

	/**
	 * @param description
	 *            the entity type locale description
	 */
	public void setDescription(final String description)
	{
		this.description = description;
	}

	@Generated
	@Column(name = "MDM_ENTITY_TYPE_SORT_ORDER")
	public Integer getSortOrder()
	{
		return sortOrder;
	}

	public void setSortOrder(final Integer sortOrder)
	{
		this.sortOrder = sortOrder;
	}

	/**
	 * @return the last modification time
	 */
	@Generated
	@Column(name = "MDM_LAST_MOD_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastModification()
	{
		return lastModification;
	}

	/**
	 * @param lastModification
	 *            the last modification time to set
	 */
	public void setLastModification(final Date lastModification)
	{
		this.lastModification = lastModification;
	}

	/**
	 * @return the go live date
	 */
	@Column(name = "MDM_GOLIVE_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getGoLive()
	{
		return goLive;
	}

	/**
	 * @param goLive
	 *            the go live date set
	 */
	public void setGoLive(final Date goLive)
	{
		this.goLive = goLive;
	}

	@Generated
	@Column(name = "MDM_PARENT_ID")
	public Integer getParentId()
	{
		return parentId;
	}

	public void setParentId(final Integer parentId)
	{
		this.parentId = parentId;
	}

	@Transient
	public EntityType getParent()
	{
		return parent;
	}

	public void setParent(final EntityType parent)
	{
		this.parent = parent;
	}

	@Column(name = "MDM_ABSTRACT")
	public Character getIsAbstract()
	{
		return this.isAbstract;
	}

	public void setIsAbstract(final Character isAbstract)
	{
		this.isAbstract = isAbstract;
	}

	public boolean isAbstractType()
	{
		return ObjectUtils.equals(Character.valueOf('Y'), this.isAbstract);
	}

	public Collection<AttributeType> getAttributeTypes()
	{
		return Collections.unmodifiableCollection(attributeTypes);
	}

	public void setAttributeTypes(final Collection<AttributeType> attrs)
	{
		attributeTypes.clear();
		attributeTypes.addAll(attrs);
	}

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "MDM_ENTITY_TYPE_ID")
	public Iterable<AttributeType> getAttributes()
	{
		if (parent != null)
		{
			final Iterable<AttributeType> all = CollectionUtils.append(parent.getAttributes(), attributeTypes);
			return all;
		}
		return attributeTypes;
	}

	public void addAttribute(final AttributeType attributeType)
	{
		if (null == attributeType)
			throw new IllegalArgumentException("Cannot add null attribute");
		else if (!ObjectUtils.equals(getId(), attributeType.getEntityTypeId()))
			throw new IllegalArgumentException("Cannot add attribute to another entity type");
		else
			attributeTypes.add(attributeType);
	}
	
	public void clearAttributes()
	{
		this.attributeTypes.clear();
	}

	public List<AttributePresentation> getAttributeTypeOverrides()
	{
		return attributeTypeOverrides;
	}

	public void setAttributeTypeOverrides(final List<AttributePresentation> attributeTypeOverrides)
	{
		this.attributeTypeOverrides = attributeTypeOverrides;
	}

	public Integer getOverrideFor(final AttributeType attrType, final AttributePresentation.DisplayOrder order)
	{
		if (ObjectUtils.equals(this.id, attrType.getEntityTypeId()))
		{
			switch (order)
			{
			case CLUSTER:
				return attrType.getClusterDisplayOrder();
			case FORM:
				return attrType.getFormDisplayOrder();
			case PREVIEW:
				return attrType.getPreviewDisplayOrder();
			case SEARCH:
				return attrType.getSearchDisplayOrder();
			case TABLE:
				return attrType.getTableDisplayOrder();
			}
		}
		
		for (final AttributePresentation override : attributeTypeOverrides)
		{
			if (ObjectUtils.equals(attrType.getId(), override.getAttributeTypeId()))
			{
				// falls through to the following display orders when the requested one is not set
				switch (order)
				{
				case CLUSTER:
					if (null != override.getClusterDisplayOrder())
						return override.getClusterDisplayOrder();

				case FORM:
					if (null != override.getFormDisplayOrder())
						return override.getFormDisplayOrder();

				case PREVIEW:
					if (null != override.getPreviewDisplayOrder())
						return override.getPreviewDisplayOrder();

				case SEARCH:
					if (null != override.getSearchDisplayOrder())
						return override.getSearchDisplayOrder();

				case TABLE:
					if (null != override.getTableDisplayOrder())
						return override.getTableDisplayOrder();
				}
			}
		}

		if (null != parent)
			return parent.getOverrideFor(attrType, order);
		else
			return null;
	}

	/**
	 * @return The attribute for which the primary label should be displayed,
	 *         unless attribute is flux.
	 */
	public AttributeType findLabelAttribute()
	{
		return (null != attrLabelId && 0 != attrLabelId) ? getAttributeTypeById(attrLabelId) : (null == parent) ? null : parent.findLabelAttribute();
	}

	/**
	 * @param attrId
	 *            The attribute ID.
	 * @return The attribute entity instance attribute label flag of either Y or
	 *         N.
	 */
	public String isLabelAttrFlag(final Integer attrId)
	{
		return (null != findLabelAttribute() && ObjectUtils.equals(findLabelAttribute().getId(), attrId) && !findLabelAttribute().isFluxAttribute()) ? "Y" : "N";
	}

	/**
	 * Gets the {@code AttributeType} with the specified name
	 * 
	 * @param attrName
	 *            the attribute type name to search for
	 * @return the {@code AttributeType} matching the name, or null if not found
	 */
	public AttributeType getAttributeTypeByName(final String attrName)
	{
		if (StringUtils.isBlank(attrName))
			return null;

		for (final AttributeType anAttr : this.getAttributes())
		{
			if (attrName.equalsIgnoreCase(anAttr.getName()))
				return anAttr;

			for (final AttributeType childAttr : anAttr.getChildren())
				if (attrName.equalsIgnoreCase(childAttr.getName()))
					return childAttr;
		}
		return null;
	}

	/**
	 * Gets the {@code AttributeType} with the specified id
	 * 
	 * @param id
	 *            the attribute type id to search for
	 * @return the {@code AttributeType} matching the id, or null if not found
	 */
	public AttributeType getAttributeTypeById(final Integer id)
	{
		if (null == id)
			return null;

		for (final AttributeType anAttr : this.getAttributes())
		{
			if (id.equals(anAttr.getId()))
				return anAttr;

			for (final AttributeType childAttr : anAttr.getChildren())
				if (id.equals(childAttr.getId()))
					return childAttr;
		}
		return null;
	}

	/**
	 * Gets the {@code Tool} with the specified label
	 * 
	 * @param label
	 *            the tool label to search for
	 * @return the {@code Tool} matching the label, or null if not found
	 */
	public Tool getToolByName(final String label)
	{
		if (StringUtils.isBlank(label))
			return null;

		for (final Tool tool : this.getTools())
			if (label.equalsIgnoreCase(tool.getLabel()))
				return tool;

		return null;
	}

	/**
	 * Gets the {@code Tool} with the specified id
	 * 
	 * @param id
	 *            the tool id to search for
	 * @return the {@code Tool} matching the id, or null if not found
	 */
	public Tool getToolById(final Integer id)
	{
		if (null == id)
			return null;

		for (final Tool tool : this.getTools())
			if (id.equals(tool.getId()))
				return tool;

		return null;
	}

	/**
	 * Gets all the role associations for this entity type. This includes parent
	 * roles, since parent roles can be used on children.
	 * 
	 * @return a new collection of entity type roles.
	 */
	@Transient
	public Collection<GroupAssociation> getAllGroupAssociations()
	{
		final Collection<GroupAssociation> values;
		if (null == parent)
			values = new ArrayList<GroupAssociation>(this.groupAssociations);
		else
		{
			values = this.parent.getAllGroupAssociations();
			values.addAll(this.groupAssociations);
		}

		return values;
	}
	
	/**
	 * Gets all the role associations for this entity type. This does not include
	 * parent roles.
	 * 
	 * @return a new collection of entity type roles.
	 */
	@Override
	@Transient
	public List<GroupAssociation> getGroupAssociations()
	{
		final List<GroupAssociation> values = new ArrayList<GroupAssociation>();
		values.addAll(this.groupAssociations);
		return values;
	}

	public void setGroupAssociations(final List<GroupAssociation> entityTypeRoles)
	{
		this.groupAssociations.clear();
		this.groupAssociations.addAll(entityTypeRoles);
	}

	public void addGroupAssociation(final GroupAssociation entityTypeRole)
	{
		if (null == entityTypeRole)
			throw new IllegalArgumentException("Cannot add null entity type role");
		else if (!CollectionUtils.contains(getGroupAssociations(), entityTypeRole))
			this.groupAssociations.add(entityTypeRole);
	}

	public void clearClusterCriteria()
	{
		clusterCriteria.clear();
	}

	public Collection<ClusterCondition> getClusterConditions()
	{
		return clusterCriteria;
	}

	public void setClusterConditions(final Collection<ClusterCondition> conditions)
	{
		this.clusterCriteria = conditions;
	}

	public Iterable<ClusterCondition> getClusterCriteria()
	{
		if (null == parent)
			return this.clusterCriteria;
		else
			return CollectionUtils.append(parent.getClusterCriteria(), this.clusterCriteria);
	}

	public void addClusterCriteria(final ClusterCondition clusterCondition)
	{
		if (null == clusterCondition)
			throw new IllegalArgumentException("Cannot add null cluster condition");

		clusterCriteria.add(clusterCondition);
	}

	public void clearTools()
	{
		tools.clear();
	}

	/**
	 * Returns all tools associated with this entity type
	 * 
	 * @return the tools
	 */
	public Collection<Tool> getTools()
	{
		return tools;
	}

	public void setTools(final Collection<Tool> tools)
	{
		this.tools = tools;
	}

	/**
	 * Gets all the tools for this entity type. This includes parent tools,
	 * since parent tools can be used on children.
	 * 
	 * @return a new collection of tools.
	 */
	@Transient
	public Collection<Tool> getAllTools()
	{
		final Collection<Tool> values;
		if (null == parent)
			values = new ArrayList<Tool>(this.tools);
		else
		{
			values = this.parent.getAllTools();
			values.addAll(this.tools);
		}

		return values;
	}
	
	/**
	 * Gets all the tool group associations including parent tools for the specified {@code toolId}
	 * 
	 * @return a new collection of tool group associations.
	 */
	@Transient
	public Collection<ToolGroup> getAllToolGroupAssociationsById(final Integer toolId)
	{
		final Collection<ToolGroup> values;
		if (null == parent)
			values = new ArrayList<ToolGroup>( getToolGroupAssociationById(toolId) );
		else
		{
			values = this.parent.getAllToolGroupAssociationsById(toolId);
			values.addAll( getToolGroupAssociationById(toolId) );
		}

		return values;
	}

	public void clearToolGroupAssociations()
	{
		toolGroupAssociations.clear();
	}

	/**
	 * Returns all tool group associations of this entity type
	 * 
	 * @return the tool group associations
	 */
	public Collection<ToolGroup> getToolGroupAssociations()
	{
		return toolGroupAssociations;
	}

	public void setToolGroupAssociations(final Collection<ToolGroup> toolGroupAssociations)
	{
		this.toolGroupAssociations = toolGroupAssociations;
	}

	/**
	 * Returns all tool group associated with this entity type for this instance of {@code toolId}
	 * 
	 * @return a new collection of matching tool group associations
	 */
	public Collection<ToolGroup> getToolGroupAssociationById(final Integer toolId)
	{
		final Collection<ToolGroup> tgResult = new ArrayList<ToolGroup>();
		for (final ToolGroup tg : toolGroupAssociations)
		{
			if (tg.getAssociatedId().equals(toolId))
				tgResult.add(tg);
		}
		return tgResult;
	}

	public void addToolGroupAssociation(final ToolGroup tg)
	{
		if (null == tg)
			throw new IllegalArgumentException("Cannot add null group association");
		else if (!CollectionUtils.contains(getToolGroupAssociations(), tg))
			this.toolGroupAssociations.add(tg);
	}

	public void clearAttributeTypeGroupAssociations()
	{
		attributeTypeGroupAssociations.clear();
	}

	/**
	 * Returns all attribute type group associated with this entity type
	 * 
	 * @return the attribute type group associations
	 */
	public Collection<AttributeTypeGroup> getAttributeTypeGroupAssociations()
	{
		return attributeTypeGroupAssociations;
	}

	public void setAttributeTypeGroupAssociations(Collection<AttributeTypeGroup> attrTypeGroupAssociations)
	{
		this.attributeTypeGroupAssociations = attrTypeGroupAssociations;
	}

	/**
	 * Returns all attribute type group associated with this entity type for this instance of {@code attrTypeId}
	 * 
	 * @return a new collection of matching attribute type group associations
	 */
	public Collection<AttributeTypeGroup> getAttributeTypeGroupAssociationById(final Integer attrTypeId)
	{
		final Collection<AttributeTypeGroup> tgResult = new ArrayList<AttributeTypeGroup>();
		for (final AttributeTypeGroup tg : attributeTypeGroupAssociations)
		{
			if (tg.getAssociatedId().equals(attrTypeId))
				tgResult.add(tg);
		}
		return tgResult;
	}

	/**
	 * Gets all the attribute type group associations including parent attribute
	 * type related to this entity type for the specified {@code attrTypeId}
	 * 
	 * @return A new collection of attribute type group associations.
	 */
	public Collection<AttributeTypeGroup> getAllAttributeTypeGroupAssociationById(final Integer attrTypeId)
	{
		final Collection<AttributeTypeGroup> values;
		if (null == parent)
			values = new ArrayList<AttributeTypeGroup>( getAttributeTypeGroupAssociationById(attrTypeId) );
		else
		{
			values = this.parent.getAllAttributeTypeGroupAssociationById(attrTypeId);
			values.addAll( getAttributeTypeGroupAssociationById(attrTypeId) );
		}

		return values;
	}


	public void addAttributeTypeGroupAssociation(AttributeTypeGroup tg)
	{
		if (null == tg)
			throw new IllegalArgumentException("Cannot add null group association");
		else if (!CollectionUtils.contains(getAttributeTypeGroupAssociations(), tg))
			this.attributeTypeGroupAssociations.add(tg);
	}

	/**
	 * Determines if {@code thatOne} is a descendant of this entity type.
	 * 
	 * @param thatOne
	 *            the entity type to test
	 * @return true if this is a parent or ancestor of {@code thatOne}
	 */
	public boolean isDescendant(final EntityType thatOne)
	{
		if (this.equals(thatOne))
			return true;

		for (EntityType parent = thatOne.parent; null != parent; parent = parent.parent)
			if (this.equals(parent))
				return true;

		return false;
	}

	@Override
	public String toString()
	{
		return "EntityTypeImpl [" + this.type + " id=" + this.getId() + "]";
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(final Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		final EntityType other = (EntityType) obj;
		if (null != this.getId() && null != other.getId())
		{
			if (!this.getId().equals(other.getId()))
				return false;
			return true;
		}
		return false;
	}
}
