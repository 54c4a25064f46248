/*
 * Carries a relationship type's data as a plain bean. The copying constructor takes the fields,
 * validity dates, dirty flag and id from a RelationshipType and wraps each of its matches and
 * attribute types in their own DTOs. The no-arg constructor and setters instead let the bean be
 * filled field by field. Both label getters fall back to the type code, and equality rests on the
 * id alone.
 */
package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.RelAttributeType;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.RelationshipTypeMatch;
import com.ralnoro.dm.mdm.model.impl.RetireableModelObjectImpl;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class RelationshipTypeDTO extends RetireableModelObjectImpl {
	private String relationshipType;
	private String relationshipTypeLabel;
	private String inverseRelationshipTypeLabel;
	private String description;
	private Integer sortOrder;
	private Integer inverseSortOrder;
	private Integer sourceId;
	private Integer targetId;
	/**
	 * Both lists start empty, so the copying constructor and the add methods can append at once;
	 * the list setters replace the list object itself.
	 */
	private List<RelationshipTypeMatchDTO> matches = new ArrayList<RelationshipTypeMatchDTO>();
	private List<RelAttributeTypeDTO> attributeTypes = new ArrayList<RelAttributeTypeDTO>();

	public RelationshipTypeDTO() {
	}

	/**
	 * Copies every scalar value, then builds one new DTO per match and per attribute type, in the
	 * order the source returns them; relType must not be null.
	 */
	public RelationshipTypeDTO(RelationshipType relType) {
		this.relationshipType = relType.getRelationshipType();
		this.relationshipTypeLabel = relType.getLabel();
		this.inverseRelationshipTypeLabel = relType.getInverseLabel();
		this.description = relType.getDescription();
		this.sortOrder = relType.getSortOrder();
		this.inverseSortOrder = relType.getInverseSortOrder();
		this.sourceId = relType.getSourceId();
		this.targetId = relType.getTargetId();
		// id is an inherited field assigned directly, while the validity dates and the dirty flag
		// go through inherited setters.
		this.id = relType.getId();
		this.setValidTo(relType.getValidTo());
		this.setValidFrom(relType.getValidFrom());
		this.setDirty(relType.isDirty());
		for (RelationshipTypeMatch relTypeMatch : relType.getMatches()) {
			this.matches.add(new RelationshipTypeMatchDTO(relTypeMatch));
		}
		for (RelAttributeType relAttrType : relType.getAttributeTypes()) {
			this.attributeTypes.add(new RelAttributeTypeDTO(relAttrType));
		}
	}

	public String getRelationshipType() {
		return relationshipType;
	}

	public void setRelationshipType(String relationshipType) {
		this.relationshipType = relationshipType;
	}

	/**
	 * A null description is read back as an empty string, so callers get text rather than null.
	 */
	public String getDescription() {
		return null == description ? "" : description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getLabel() {
		return StringUtils.isBlank(relationshipTypeLabel) ? relationshipType
				: relationshipTypeLabel;
	}

	public void setLabel(String relationshipTypeLabel) {
		this.relationshipTypeLabel = relationshipTypeLabel;
	}

	/**
	 * Uses the same fallback for the inverse direction, so with neither label set both directions
	 * show the type code.
	 */
	public String getInverseLabel() {
		return StringUtils.isBlank(inverseRelationshipTypeLabel) ? relationshipType
				: inverseRelationshipTypeLabel;
	}

	public void setInverseLabel(String inverseRelationshipTypeLabel) {
		this.inverseRelationshipTypeLabel = inverseRelationshipTypeLabel;
	}

	public Integer getSortOrder() {
		return sortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.sortOrder = sortOrder;
	}

	public Integer getInverseSortOrder() {
		return inverseSortOrder;
	}

	public void setInverseSortOrder(Integer inverseSortOrder) {
		this.inverseSortOrder = inverseSortOrder;
	}

	public Integer getSourceId() {
		return sourceId;
	}

	public void setSourceId(Integer sourceId) {
		this.sourceId = sourceId;
	}

	public Integer getTargetId() {
		return targetId;
	}

	public void setTargetId(Integer targetId) {
		this.targetId = targetId;
	}

	public void addMatch(RelationshipTypeMatchDTO aMatch) {
		matches.add(aMatch);
	}

	/**
	 * Returns the held list itself, so the caller's changes to it are seen by this DTO.
	 */
	public List<RelationshipTypeMatchDTO> getMatches() {
		return matches;
	}

	public void setMatches(List<RelationshipTypeMatchDTO> matches) {
		this.matches = matches;
	}

	public void addAttributeType(RelAttributeTypeDTO anAttributeType) {
		attributeTypes.add(anAttributeType);
	}

	public List<RelAttributeTypeDTO> getAttributeTypes() {
		return attributeTypes;
	}

	public void setAttributeTypes(List<RelAttributeTypeDTO> attributeTypes) {
		this.attributeTypes = attributeTypes;
	}

	@Override
	public String toString() {
		return "RelationshipTypeDTO [id=" + this.getId() + "]";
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
		RelationshipTypeDTO other = (RelationshipTypeDTO) obj;
		if (null != this.getId() && null != other.getId()) {
			if (!getId().equals(other.getId()))
				return false;
		} else {
			return false;
		}
		return true;
	}
}
