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

@Entity
@Table(name = "MDM_ENTITY_TYPES")
public class EntityType extends MetaModelObjectImpl
		implements HasGroupAssociations {

	public static final Comparator<EntityType> SORT_ORDER_COMPARATOR = new Comparator<EntityType>() {
		@Override
		public int compare(EntityType arg1, EntityType arg2) {
			return ObjectUtils.compareTo(arg1.getSortOrder(),
					arg2.getSortOrder());
		}
	};

	public static enum PUSH_OPTION {
		A, R, S
	};

	public EntityType() {
	}

	public EntityType(String type, String label, String desc, int sortOrder) {
		this.type = type;
		this.label = label;
		this.description = desc;
		this.sortOrder = sortOrder;
	}

	private String type, label, description;

	private Integer sortOrder;

	private Date lastModification;

	private Date goLive;

	private Integer parentId = 0;

	private Character isAbstract = 'N';

	private EntityType parent;

	private AttributeType labelAttributeType;

	private Integer attrLabelId;

	private Character pushOption = 'S';

	private List<AttributePresentation> attributeTypeOverrides = new ArrayList<AttributePresentation>();

	private Collection<AttributeType> attributeTypes = new ArrayList<AttributeType>();

	private Collection<GroupAssociation> groupAssociations = new ArrayList<GroupAssociation>();

	private Collection<ClusterCondition> clusterCriteria = new ArrayList<ClusterCondition>();

	private Collection<EntityTypeTool> tools = new ArrayList<EntityTypeTool>();

	private Collection<EntityTypeToolGroup> toolGroupAssociations = new ArrayList<EntityTypeToolGroup>();

	private Collection<AttributeTypeGroup> attributeTypeGroupAssociations = new ArrayList<AttributeTypeGroup>();

	private Collection<EntityTypeSource> entityTypeSources = new ArrayList<EntityTypeSource>();

	private EntityTypeRemediationAttributes remediationAttributes;

	@Override
	@Id
	@Column(name = "MDM_ENTITY_TYPE_ID")
	public Integer getId() {
		return super.getId();
	}

	@Column(name = "MDM_ENTITY_TYPE", unique = true)
	@Finder
	@CreateOnly
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	@Column(name = "MDM_LABEL_ATTR_ID", unique = true)
	public Integer getAttrLabelId() {
		return attrLabelId;
	}

	public void setAttrLabelId(Integer attrId) {
		this.attrLabelId = attrId;
	}

	@Transient
	public AttributeType getLabelAttributeType() {
		return labelAttributeType;
	}

	public void setLabelAttributeType(AttributeType anAttributeType) {
		this.labelAttributeType = anAttributeType;
	}

	public Integer findAttrLabelId() {
		if ((null == attrLabelId) || (0 == attrLabelId)) {
			if (null != parent) {
				return parent.findAttrLabelId();
			}
			return null;
		}
		return attrLabelId;
	}

	public EntityTypeRemediationAttributes getRemediationAttributes() {
		return remediationAttributes;
	}

	public void setRemediationAttributes(EntityTypeRemediationAttributes remediationAttributes) {
		this.remediationAttributes = remediationAttributes;
	}

	@Override
	@I18N(length = 50)
	@Column(name = "MDM_ENTITY_TYPE_LABEL")
	public String getLabel() {
		return StringUtils.isBlank(label) ? type : label;
	}

	@Override
	public void setLabel(String label) {
		this.label = label;
	}

	@I18N(length = 100)
	@Column(name = "MDM_ENTITY_TYPE_DESC")
	public String getDescription() {
		return (null == description) ? "" : description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Generated
	@Column(name = "MDM_ENTITY_TYPE_SORT_ORDER")
	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Generated
	@Column(name = "MDM_LAST_MOD_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getLastModification() {
		return lastModification;
	}

	public void setLastModification(Date lastModification) {
		this.lastModification = lastModification;
	}

	@Column(name = "MDM_GOLIVE_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getGoLive() {
		return goLive;
	}

	public void setGoLive(Date goLive) {
		this.goLive = goLive;
	}

	@Generated
	@Column(name = "MDM_PARENT_ID")
	public Integer getParentId() {
		return parentId;
	}

	public void setParentId(Integer parentId) {
		this.parentId = parentId;
	}

	@Transient
	public EntityType getParent() {
		return parent;
	}

	public void setParent(EntityType parent) {
		this.parent = parent;
	}

	@Column(name = "MDM_ABSTRACT")
	public Character getIsAbstract() {
		return isAbstract;
	}

	public void setIsAbstract(Character isAbstract) {
		this.isAbstract = isAbstract;
	}

	public boolean isAbstractType() {
		return ObjectUtils.equals(Character.valueOf('Y'), isAbstract);
	}

	@Column(name = "PUSH_OPTION")
	public Character getPushOption() {
		return pushOption;
	}

	public void setPushOption(Character pushOption) {
		for (PUSH_OPTION p : PUSH_OPTION.values()) {
			if (p.name().equals(pushOption.toString())) {
				this.pushOption = pushOption;
			}
		}
	}

	/**
	 * Get the list of attribute types.
	 * 
	 * @return attribute type list.
	 */
	public Collection<AttributeType> getAttributeTypes() {
		return Collections.unmodifiableCollection(attributeTypes);
	}

	/**
	 * Set the list of attribute types.
	 * 
	 * @param attrs
	 */
	public void setAttributeTypes(Collection<AttributeType> attrs) {
		attributeTypes.clear();
		attributeTypes.addAll(attrs);
	}

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "MDM_ENTITY_TYPE_ID")
	public Iterable<AttributeType> getAttributes() {
		if (parent != null)
			return CollectionUtils.append(parent.getAttributes(),
					attributeTypes);

		return attributeTypes;
	}

	public void addAttribute(AttributeType attributeType) {
		if (null == attributeType)
			throw new IllegalArgumentException("Cannot add null attribute");
		if (!ObjectUtils.equals(this.getId(), attributeType.getEntityTypeId()))
			throw new IllegalArgumentException(
					"Cannot add attribute to another entity type");

		// Add the attribute to the list.
		attributeTypes.add(attributeType);
	}

	public void clearAttributes() {
		attributeTypes.clear();
	}

	public AttributeType findLabelAttribute() {

		// if no attrib label id, we need to go up the tree to find the parent
		return ((null != attrLabelId) && (0 != attrLabelId)) ? getAttributeTypeById(attrLabelId)
				: (null == parent) ? null : parent.findLabelAttribute();
	}

	public String isLabelAttrFlag(Integer attrId) {
		String isLabelAttr = "N";

		if (findLabelAttribute() != null && findLabelAttribute().getId().equals(attrId) && !findLabelAttribute().isFluxAttribute()) {
			isLabelAttr = "Y";
		}
		return isLabelAttr;
	}

	public AttributeType getAttributeTypeByName(String attrName) {
		if (StringUtils.isBlank(attrName))
			return null;

		for (AttributeType anAttr : getAttributes()) {
			if (attrName.equalsIgnoreCase(anAttr.getName()))
				return anAttr;

			for (AttributeType childAttr : anAttr.getChildren()) {
				if (attrName.equalsIgnoreCase(childAttr.getName()))
					return childAttr;
			}
		}

		return null;
	}

	public AttributeType getAttributeTypeById(Integer id) {
		if (null == id)
			return null;
		for (AttributeType anAttr : getAttributes()) {
			if (id.equals(anAttr.getId()))
				return anAttr;

			for (AttributeType childAttr : anAttr.getChildren()) {
				if (id.equals(childAttr.getId()))
					return childAttr;
			}
		}

		return null;
	}

	public List<AttributePresentation> getAttributeTypeOverrides() {
		return attributeTypeOverrides;
	}

	public void setAttributeTypeOverrides(
			List<AttributePresentation> attributeTypeOverrides) {
		this.attributeTypeOverrides = attributeTypeOverrides;
	}

	public Integer getOverrideFor(AttributeType attrType,
			AttributePresentation.DisplayOrder order) {
		if (id.equals(attrType.getEntityTypeId())) {
			switch (order) {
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
			default:
				return 0; // can't reach
			}
		}
		for (AttributePresentation override : attributeTypeOverrides) {
			if (attrType.getId().equals(override.getAttributeTypeId())) {
				// an unset override falls through to the next display order
				switch (order) {
				case CLUSTER:
					if (null != override.getClusterDisplayOrder()) {
						return override.getClusterDisplayOrder();
					}
				case FORM:
					if (null != override.getFormDisplayOrder()) {
						return override.getFormDisplayOrder();
					}
				case PREVIEW:
					if (null != override.getPreviewDisplayOrder()) {
						return override.getPreviewDisplayOrder();
					}
				case SEARCH:
					if (null != override.getSearchDisplayOrder()) {
						return override.getSearchDisplayOrder();
					}
				case TABLE:
					if (null != override.getTableDisplayOrder()) {
						return override.getTableDisplayOrder();
					}
				default:
					return 0;
				}
			}
		}
		if (null != parent) {
			return parent.getOverrideFor(attrType, order);
		}
		return null;
	}

	public EntityTypeTool getToolByName(String label) {
		if (StringUtils.isBlank(label))
			return null;

		for (EntityTypeTool tool : getTools()) {
			if (label.equalsIgnoreCase(tool.getLabel()))
				return tool;
		}

		return null;
	}

	public EntityTypeTool getToolById(Integer id) {
		if (null == id)
			return null;

		for (EntityTypeTool tool : getTools()) {
			if (id.equals(tool.getId()))
				return tool;
		}

		return null;
	}

	@Transient
	public Collection<GroupAssociation> getAllGroupAssociations() {
		List<GroupAssociation> values;

		if (null == parent) {
			values = new ArrayList<GroupAssociation>(groupAssociations);
		} else {
			values = new ArrayList<GroupAssociation>(parent.getAllGroupAssociations());
			values.addAll(groupAssociations);
		}

		return values;
	}

	@Override
	@Transient
	public List<GroupAssociation> getGroupAssociations() {
		List<GroupAssociation> values = new ArrayList<GroupAssociation>();
		values.addAll(groupAssociations);

		return values;
	}

	public void setGroupAssociations(List<GroupAssociation> entityTypeRoles) {
		groupAssociations.clear();
		groupAssociations.addAll(entityTypeRoles);
	}

	@Override
	public void addGroupAssociation(GroupAssociation entityTypeRole) {
		if (null == entityTypeRole)
			throw new IllegalArgumentException(
					"Cannot add null entity type role");

		// Check if the role is already in the list.
		if (!CollectionUtils.contains(getGroupAssociations(), entityTypeRole))
			groupAssociations.add(entityTypeRole);
	}

	public void clearClusterCriteria() {
		clusterCriteria.clear();
	}

	public Collection<ClusterCondition> getClusterConditions() {
		return clusterCriteria;
	}

	public void setClusterConditions(Collection<ClusterCondition> conditions) {
		this.clusterCriteria = conditions;
	}

	public Iterable<ClusterCondition> getClusterCriteria() {
		if (null == parent)
			return clusterCriteria;

		return CollectionUtils
				.append(parent.getClusterCriteria(), clusterCriteria);
	}

	public void addClusterCriteria(ClusterCondition clusterCondition) {
		if (null == clusterCondition)
			throw new IllegalArgumentException(
					"Cannot add null cluster condition");
		clusterCriteria.add(clusterCondition);
	}

	public void clearTools() {
		tools.clear();
	}

	public Collection<EntityTypeTool> getTools() {
		return tools;
	}

	public void setTools(Collection<EntityTypeTool> tools) {
		this.tools = tools;
	}

	@Transient
	public Collection<EntityTypeTool> getAllTools() {
		Collection<EntityTypeTool> values;

		if (null == parent) {
			values = new ArrayList<EntityTypeTool>(tools);
		} else {
			values = parent.getAllTools();
			values.addAll(this.tools);
		}

		return values;
	}

	@Transient
	public Collection<EntityTypeToolGroup> getAllToolGroupAssociationsById(
			Integer toolId) {
		Collection<EntityTypeToolGroup> values;

		if (null == parent) {
			values = new ArrayList<EntityTypeToolGroup>(
					getToolGroupAssociationById(toolId));
		} else {
			values = parent.getAllToolGroupAssociationsById(toolId);
			values.addAll(getToolGroupAssociationById(toolId));
		}

		return values;
	}

	public void clearToolGroupAssociations() {
		toolGroupAssociations.clear();
	}

	public Collection<EntityTypeToolGroup> getToolGroupAssociations() {
		return toolGroupAssociations;
	}

	public void setToolGroupAssociations(
			Collection<EntityTypeToolGroup> toolGroupAssociations) {
		this.toolGroupAssociations = toolGroupAssociations;
	}

	public Collection<EntityTypeToolGroup> getToolGroupAssociationById(
			Integer toolId) {
		// Create a new list.
		Collection<EntityTypeToolGroup> tgResult = new ArrayList<EntityTypeToolGroup>();

		// Go through the group association list.
		for (EntityTypeToolGroup tg : toolGroupAssociations) {
			// Check if the association id matches.
			if (tg.getAssociatedId().equals(toolId)) {
				// Add the association to the list.
				tgResult.add(tg);
			}
		}

		return tgResult;
	}

	public void addToolGroupAssociation(EntityTypeToolGroup tg) {
		if (null == tg)
			throw new IllegalArgumentException(
					"Cannot add null group association");
		if (!CollectionUtils.contains(getToolGroupAssociations(), tg))
			toolGroupAssociations.add(tg);
	}

	public void clearAttributeTypeGroupAssociations() {
		attributeTypeGroupAssociations.clear();
	}

	public Collection<AttributeTypeGroup> getAttributeTypeGroupAssociations() {
		return attributeTypeGroupAssociations;
	}

	public void setAttributeTypeGroupAssociations(
			Collection<AttributeTypeGroup> attrTypeGroupAssociations) {
		this.attributeTypeGroupAssociations = attrTypeGroupAssociations;
	}

	public Collection<AttributeTypeGroup> getAttributeTypeGroupAssociationById(
			Integer attrTypeId) {
		// Create a new list.
		Collection<AttributeTypeGroup> tgResult = new ArrayList<AttributeTypeGroup>();

		// Go through the group association list.
		for (AttributeTypeGroup tg : attributeTypeGroupAssociations) {
			// Check if the association id matches.
			if (tg.getAssociatedId().equals(attrTypeId)) {
				// Add the association to the list.
				tgResult.add(tg);
			}
		}

		return tgResult;
	}

	public Collection<AttributeTypeGroup> getAllAttributeTypeGroupAssociationById(
			Integer attrTypeId) {
		Collection<AttributeTypeGroup> values;

		if (null == parent) {
			values = new ArrayList<AttributeTypeGroup>(
					getAttributeTypeGroupAssociationById(attrTypeId));
		} else {
			values = parent.getAllAttributeTypeGroupAssociationById(attrTypeId);
			values.addAll(getAttributeTypeGroupAssociationById(attrTypeId));
		}

		return values;
	}

	public void addAttributeTypeGroupAssociation(AttributeTypeGroup tg) {
		if (null == tg)
			throw new IllegalArgumentException(
					"Cannot add null group association");
		// Add the group to the list.
		if (!CollectionUtils.contains(getAttributeTypeGroupAssociations(), tg))
			attributeTypeGroupAssociations.add(tg);
	}

	public Collection<EntityTypeSource> getEntityTypeSources() {
		return entityTypeSources;
	}

	public void setEntityTypeSources(
			Collection<EntityTypeSource> entityTypeSources) {
		this.entityTypeSources = entityTypeSources;
	}

	public void clearEntityTypeSources() {
		entityTypeSources.clear();
	}

	public void addEntityTypeSource(EntityTypeSource ets) {
		if (null == ets)
			throw new IllegalArgumentException(
					"Cannot add null entity type source");
		if (!ObjectUtils.equals(this.getId(), ets.getEntityTypeId())) {
			throw new IllegalArgumentException(
					"Cannot add entity type source to another entity type");
		}
		entityTypeSources.add(ets);
	}

	public void removeEntityTypeSource(EntityTypeSource ets) {
		if (null == ets)
			throw new IllegalArgumentException(
					"Cannot remove null entity type source");
		if (!ObjectUtils.equals(this.getId(), ets.getEntityTypeId())) {
			throw new IllegalArgumentException(
					"Cannot remove entity type source from another entity type");
		}
		this.entityTypeSources.remove(ets);
	}

	public boolean isDescendant(EntityType other) {
		if (this.equals(other))
			return true;

		EntityType parent = other.parent;
		while (null != parent) {
			if (this.equals(parent))
				return true;
			parent = parent.parent;
		}

		return false;
	}

	@Override
	public String toString() {
		return "EntityTypeImpl [" + type + " id=" + getId() + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		EntityType other = (EntityType) obj;
		if (null != getId() && null != other.getId()) {
			if (!getId().equals(other.getId()))
				return false;
		} else {
			return false;
		}
		return true;
	}

}
