package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Generated;
import com.ralnoro.dm.database.I18N;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.database.Temporal;
import com.ralnoro.dm.database.TemporalType;
import com.ralnoro.dm.mdm.model.impl.RetireableModelObjectImpl;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Model object representing a type of directional relationship between records in the MDM database.
 * Similar to entity types, relationship types can be defined with a unique name and label and
 * are not directly tied to any specific records. Rather, they serve to categorize connections
 * between two records (see {@link Relationship}). </p>
 *
 * The inverse label is the same relationship seen from the other direction. For example, if the
 * relationship type label is <i>owes</i>, then the inverse label could be <i>is owed by</i>.
 */
@Entity
@Table(name="MDM_ENTITY_REL_TYPES")
public class RelationshipType extends RetireableModelObjectImpl{

	private String relationshipType;
	private String relationshipTypeLabel;
	private String inverseRelationshipTypeLabel;
	private String description;
	private Integer sortOrder;
	private Integer inverseSortOrder;
	private Integer sourceId;
	private Integer targetId;

	private List<RelationshipTypeMatch> matches = new ArrayList<RelationshipTypeMatch>();

	@Override
	@Id()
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

	@I18N(length = 100)
	@Override
	@Column(name = "MDM_REL_TYPE_LABEL")
	public String getLabel() {
		return StringUtils.isBlank(relationshipTypeLabel) ? relationshipType : relationshipTypeLabel;
	}

	public void setLabel(String relationshipTypeLabel) {
		this.relationshipTypeLabel = relationshipTypeLabel;
	}

	@I18N(length = 100)
	@Column(name = "MDM_INV_RELTYPE_LABEL")
	public String getInverseLabel() {
		return StringUtils.isBlank(inverseRelationshipTypeLabel) ? relationshipType : inverseRelationshipTypeLabel;
	}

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


	public void addMatch(RelationshipTypeMatch aMatch){
		matches.add(aMatch);
	}

	public List<RelationshipTypeMatch> getMatches() {
		return matches;
	}

	public void setMatches(List<RelationshipTypeMatch> matches) {
		this.matches = matches;
	}

	@Override
	public String toString() {
		return "RelationshipTypeImpl [id=" + getId() + "]";
	}
	/* (non-Javadoc)
	 * @see com.ralnoro.dm.model.impl.ModelObjectImpl#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.model.impl.ModelObjectImpl#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RelationshipType other = (RelationshipType) obj;
		if (null == getId() || null == other.getId()) {
			return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}

}
