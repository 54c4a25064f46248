/*
 * Splits a cluster condition's flat list of attribute types into numbered clauses, and joins
 * clauses back into a condition. Separator indexes count both attribute and separator slots in one
 * combined sequence, and createAttributeTypeClauses and addClausesToClusterCondition walk that
 * sequence in opposite directions. The validation methods check that clauses line up by size and
 * by data type at each position. Each clause keeps its attribute types in order, plus a 1-based
 * clauseId that gives its place in the list and its sort order.
 */
package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.AttributeTypeClauseSeparator;
import com.ralnoro.dm.mdm.model.ClusterCondition;

import java.util.ArrayList;
import java.util.List;

/**
 * a logical clause of Attribute Types. This will roughly correspond to the
 * Group By clause.
 */
public class AttributeTypeClause implements Comparable<AttributeTypeClause> {

	/**
	 * Create a list of AttributeTypeClauses from a ClusterCondition, based on
	 * the separators attached to the cluster condition.
	 */
	public static List<AttributeTypeClause> createAttributeTypeClauses(
			ClusterCondition clusterCondition) {
		// The first clause is created before the loop, so the result holds at least one clause,
		// even when the condition has no attribute types.
		List<AttributeTypeClause> groups = new ArrayList<AttributeTypeClause>();
		// index walks the combined sequence, advancing once per attribute and once more per
		// separator met. For A, B, C with a separator at 2: A sits at 0 and B at 1, the separator
		// at 2 opens clause 2, and C sits at 3, giving [A, B] and [C]. A separator at 0 leaves
		// clause 1 empty.
		int index = 0;
		AttributeTypeClause currentGroup = new AttributeTypeClause();
		groups.add(currentGroup);
		// Ids come from the list size just after adding, so they run 1, 2, 3 in list order.
		currentGroup.setClauseId(groups.size());
		for (int i = 0; i < clusterCondition.getAttributeTypes().size(); i++) {
			AttributeType attrType = clusterCondition.getAttributeTypes().get(
					i);
			if (clusterCondition.hasGroupSeparatorAtIndex(index)) {
				currentGroup = new AttributeTypeClause();
				groups.add(currentGroup);
				currentGroup.setClauseId(groups.size());
				index++;
			}
			currentGroup.addAttributeType(attrType);
			index++;
		}
		return groups;
	}

	public static ClusterCondition addClausesToClusterCondition(
			List<AttributeTypeClause> attributeTypeClauses,
			ClusterCondition clusterCondition) {
		// Appends to the condition's existing content; a null list or null condition returns the
		// condition unchanged.
		if (attributeTypeClauses != null && clusterCondition != null) {
			// Counts the attributes and separators appended so far, which places each separator at
			// its slot; for [A, B] and [C] the separator gets index 2, which
			// createAttributeTypeClauses reads back as the same split.
			int separatorIdx = 0;
			for (int i = 0; i < attributeTypeClauses.size(); i++) {
				AttributeTypeClause clause = attributeTypeClauses.get(i);
				for (int j = 0; j < clause.getAttributeTypes().size(); j++) {
					AttributeType attrType = clause.getAttributeTypes().get(j);
					clusterCondition.addAttributeType(attrType);
					separatorIdx++;
				}
				// No separator follows the last clause, and none is added while nothing has been
				// appended yet, so leading empty clauses produce no separator.
				if (i < attributeTypeClauses.size() - 1 && separatorIdx > 0) {
					AttributeTypeClauseSeparator separator = new AttributeTypeClauseSeparator(
							separatorIdx);
					clusterCondition.addClauseSeparator(separator);
					separatorIdx++;
				}
			}
		}
		return clusterCondition;
	}

	

	/**
	 * This validates a List of attribute type clauses to make sure that
	 * attribute types in each clause have the same matching data type as they
	 * are grouped by position.
	 */
	public static boolean isValidAttributeTypeClausesAsClusterCondition(
			List<AttributeTypeClause> attributeTypeClauses) {
		// A null list is invalid and a list of zero or one clause is valid; longer lists need
		// equal clause sizes and matching data types.
		boolean isValid = false;
		if (attributeTypeClauses != null) {
			if (attributeTypeClauses.size() > 1) {
				if(hasEqualSize(attributeTypeClauses)) {
					if (hasMatchingDataTypePositions(attributeTypeClauses)) {
						isValid = true;
					}
				}
			} else {
				isValid = true;
			}
		}
		return isValid;
	}

	public static boolean hasEqualSize(List<AttributeTypeClause> attributeTypeClauses) {
		if(attributeTypeClauses == null) {
			return false;
		}
		if(attributeTypeClauses.size() == 0) {
			return false;
		}
		// Only the first clause is read without null checks; later null clauses or null type lists
		// are skipped. An empty list counts as not equal in size.
		int firstLength = attributeTypeClauses.get(0).getAttributeTypes().size();
		for(int i = 1; i < attributeTypeClauses.size(); i++) {
			AttributeTypeClause clause = attributeTypeClauses.get(i);
			if(clause != null && clause.getAttributeTypes() != null) {
				if(firstLength != clause.getAttributeTypes().size()) {
					return false;
				}
			}
		}
		return true;
	}

	public static boolean hasMatchingDataTypePositions(
			List<AttributeTypeClause> attributeTypeClauses) {
		if (attributeTypeClauses == null) {
			return false;
		}
		// Compares each clause with every later clause, position by position, by data type id.
		// Later clauses are indexed by the earlier clause's positions, so sizes must already be
		// equal, as the validity check ensures. For example, ids d1, d2 against d1, d1 fails at
		// position 1.
		for (int i = 0; i < attributeTypeClauses.size() - 1; i++) {
			AttributeTypeClause iClause = attributeTypeClauses.get(i);
			for (int attrIndex = 0; attrIndex < iClause.getAttributeTypes()
					.size(); attrIndex++) {
				AttributeType attr = iClause.getAttributeTypes()
						.get(attrIndex);
				for (int j = i + 1; j < attributeTypeClauses.size(); j++) {
					AttributeType jAttr = attributeTypeClauses.get(j)
							.getAttributeTypes().get(attrIndex);
					if (!attr.getDataTypeId().equals(jAttr.getDataTypeId())) {
						return false;
					}
				}
			}
		}
		return true;
	}

	private List<AttributeType> attributeTypes = new ArrayList<AttributeType>();
	/**
	 * Defaults to 1, the id of a lone clause; createAttributeTypeClauses sets it from the clause's
	 * position.
	 */
	private Integer clauseId = 1;

	public List<AttributeType> getAttributeTypes() {
		return attributeTypes;
	}

	public void setAttributeTypes(List<AttributeType> types) {
		this.attributeTypes = types;
	}

	public void addAttributeType(AttributeType attributeType) {
		this.attributeTypes.add(attributeType);
	}

	public boolean hasAttributeType(AttributeType attributeType) {
		for (AttributeType curAttr : attributeTypes) {
			if (curAttr.equals(attributeType)) {
				return true;
			}
		}
		return false;
	}

	public Integer getClauseId() {
		return clauseId;
	}

	public void setClauseId(Integer clauseId) {
		this.clauseId = clauseId;
	}

	public int compareTo(AttributeTypeClause o) {
		// Orders by clauseId alone, ignoring the attribute types.
		return this.clauseId.compareTo(o.clauseId);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((attributeTypes == null) ? 0 : attributeTypes.hashCode());
		result = prime * result + ((clauseId == null) ? 0 : clauseId.hashCode());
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
		AttributeTypeClause other = (AttributeTypeClause) obj;
		if (clauseId == null) {
			if (other.clauseId != null)
				return false;
		} else {
			if (!clauseId.equals(other.clauseId))
				return false;
			if (attributeTypes == null) {
				if (other.attributeTypes != null)
					return false;
			} else if (attributeTypes.size() != other.attributeTypes.size())
				return false;
		}
		for (int i = 0; i < attributeTypes.size(); i++) {
			AttributeType attr1 = attributeTypes.get(i);
			AttributeType attr2 = other.attributeTypes.get(i);
			if (!attr1.equals(attr2))
				return false;
		}
		return true;
	}

}
