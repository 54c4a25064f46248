package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.CascadeType;
import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.FetchType;
import com.ralnoro.dm.database.Generated;
import com.ralnoro.dm.database.I18N;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.JoinColumn;
import com.ralnoro.dm.database.OneToMany;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.database.Temporal;
import com.ralnoro.dm.database.TemporalType;
import com.ralnoro.dm.mdm.model.impl.MetaModelObjectImpl;
import com.ralnoro.dm.model.util.ObjectUtils;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Business representation of a relationship type.
 * 
 */
@Entity
@Table(name = "MDM_ENTITY_REL_TYPES")
public class RelationshipType extends MetaModelObjectImpl {

	private String relationshipType;

	private String relationshipTypeLabel;

	private String inverseRelationshipTypeLabel;

	private String description;

	private Integer sortOrder;

	private Integer inverseSortOrder;

	private Integer sourceId;

	private Integer targetId;

	private Date lastModification;

	private Date goLive;

	private List<RelationshipTypeMatch> matches = new ArrayList<RelationshipTypeMatch>();

	/**
	 * The attributes of the relationship itself, e.g. "Purchase Date" for Customer relationships.
	 */
	private Collection<RelAttributeType> attributeTypes = new ArrayList<RelAttributeType>();

	@Override
	@Id
	@Column(name = "MDM_REL_TYPE_ID")
	public Integer getId() {
		return super.getId();
	}

	@Column(name = "MDM_REL_TYPE")
	public String getRelationshipType() {
		return relationshipType;
	}

	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}

	@I18N(length = 100)
	@Column(name = "MDM_REL_TYPE_DESC")
	public String getDescription() {
		return null == description ? "" : description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	@I18N(length = 100)
	@Column(name = "MDM_REL_TYPE_LABEL")
	public String getLabel() {
		return StringUtils.isBlank(relationshipTypeLabel) ? relationshipType : relationshipTypeLabel;
	}

	/**
	 * Sets the corresponding property.
	 * 
	 * @param relationshipTypeLabel
	 *            The name of the object as it should appear in a user interface
	 */
	@Override
	public void setLabel(String relationshipTypeLabel) {
		this.relationshipTypeLabel = relationshipTypeLabel;
	}

	@I18N(length = 100)
	@Column(name = "MDM_INV_RELTYPE_LABEL")
	public String getInverseLabel() {
		return StringUtils.isBlank(inverseRelationshipTypeLabel) ? relationshipType : inverseRelationshipTypeLabel;
	}

	/**
	 * Sets the corresponding property.
	 * 
	 * @param inverseRelationshipTypeLabel
	 *            The name of the object as it should appear in a user interface
	 */
	public void setInverseLabel(String inverseRelationshipTypeLabel) {
		this.inverseRelationshipTypeLabel = inverseRelationshipTypeLabel;
	}

	@Column(name = "MDM_SORT_ORDER")
	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	@Column(name = "MDM_INVERSE_SORT_ORDER")
	public Integer getInverseSortOrder() {
		return inverseSortOrder;
	}

	public void setInverseSortOrder(Integer inverseSortOrder) {
		this.inverseSortOrder = inverseSortOrder;
	}

	@Column(name = "MDM_FROM_ENTITY_TYPE_ID")
	public Integer getSourceId() {
		return sourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

	@Column(name = "MDM_TO_ENTITY_TYPE_ID")
	public Integer getTargetId() {
		return targetId;
	}

	public void setTargetId(Integer targetId) {
		this.targetId = targetId;
	}

	@Override
	@Generated
	@Column(name = "MDM_VALID_FROM_DTTM")
	@Temporal(TemporalType.TIMESTAMP)
	public Date getValidFrom() {
		return super.getValidFrom();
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

	public void addMatch(RelationshipTypeMatch aMatch) {
		matches.add(aMatch);
	}

	public List<RelationshipTypeMatch> getMatches() {
		return matches;
	}

	public void setMatches(List<RelationshipTypeMatch> matches) {
		this.matches = matches;
	}

	public Collection<RelAttributeType> getAttributeTypes() {
		return Collections.unmodifiableCollection(attributeTypes);
	}

	public void setAttributeTypes(Collection<RelAttributeType> attrs) {
		this.attributeTypes.clear();
		this.attributeTypes.addAll(attrs);
	}

	@OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "MDM_REL_TYPE_ID")
	public Iterable<RelAttributeType> getAttributes() {
		return attributeTypes;
	}

	public void addAttribute(RelAttributeType attributeType) {
		if (null == attributeType) {
			throw new IllegalArgumentException("Cannot add null attribute");
		}
		// Cannot add if the attribute does not belong to this relationship type
		if (!ObjectUtils.equals(this.getId(), attributeType.getRelTypeId())) {
			throw new IllegalArgumentException("Cannot add attribute to another relationship type");
		}

		attributeTypes.add(attributeType);
	}

	public void clearAttributes() {
		attributeTypes.clear();
	}

	public RelAttributeType getAttributeTypeByName(String attrName) {
		if (StringUtils.isBlank(attrName)) {
			return null;
		}

		for (RelAttributeType anAttr : this.getAttributes()) {
			if (attrName.equalsIgnoreCase(anAttr.getName())) {
				return anAttr;
			}
		}
		return null;
	}

	public RelAttributeType getAttributeTypeById(Integer id) {
		if (null == id) {
			return null;
		}

		for (RelAttributeType anAttr : this.getAttributes()) {
			if (id.equals(anAttr.getId())) {
				return anAttr;
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return "RelationshipTypeImpl [id=" + getId() + "]";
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
		RelationshipType other = (RelationshipType) obj;
		if (null == this.getId() || null == other.getId()) {
			return false;
		}
		if (!this.getId().equals(other.getId()))
			return false;
		return true;
	}
}
