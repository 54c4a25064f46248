/*
 * One condition on a relationship type, made of a condition id plus source and target attribute
 * type ids. A negative condition id marks an OR condition, and equals, hashCode and toString treat
 * every OR condition as the same value, ignoring the attribute ids.
 */
package com.ralnoro.dm.mdm.model;

public class RelationshipTypeMatch {

	private Integer conditionId;
	private Integer srcAttributeType;
	private Integer tgtAttributeType;

	public RelationshipTypeMatch(){
	}

	public RelationshipTypeMatch(Integer id, Integer srcAttrType,Integer tgtAttrType){
		conditionId=id;
		srcAttributeType=srcAttrType;
		tgtAttributeType=tgtAttrType;
	}

	public Integer getConditionId() {
		return conditionId;
	}

	public void setConditionId(Integer id) {
		conditionId = id;
	}

	public Integer getSrcAttributeType() {
		return srcAttributeType;
	}

	public void setSrcAttributeType(Integer type) {
		srcAttributeType = type;
	}

	public Integer getTgtAttributeType() {
		return tgtAttributeType;
	}

	public void setTgtAttributeType(Integer type) {
		tgtAttributeType = type;
	}

	/**
	 * Only a non-null negative id counts, so -1 is an OR condition while 0 and null are not.
	 */
	public boolean isOrCondition(){
		return (null!=conditionId && 0 > conditionId.intValue());
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Two OR conditions are equal, so they share one hash code.
		final int prime = 31;
		int result = 1;
		if (isOrCondition()) {
			return prime * result;
		}
		// Standard 31-based mix: id 2, source 5 and target 7 give (31+2)*31+5 = 1028, then
		// 1028*31+7 = 31875.
		result = prime * result
				+ ((conditionId == null) ? 0 : conditionId.hashCode());
		result = prime
				* result
				+ ((srcAttributeType == null) ? 0 : srcAttributeType.hashCode());
		result = prime
				* result
				+ ((tgtAttributeType == null) ? 0 : tgtAttributeType.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		RelationshipTypeMatch other = (RelationshipTypeMatch) obj;
		if (isOrCondition() && other.isOrCondition()) {
			return true;
		} else if (null == conditionId || null == other.conditionId) {
			return false;
		} else if (!conditionId.equals(other.conditionId)) {
			return false;
		} else if (null == srcAttributeType || null == other.srcAttributeType) {
			return false;
		} else if (!srcAttributeType.equals(other.srcAttributeType)) {
			return false;
		} else if (null == tgtAttributeType || null == other.tgtAttributeType) {
			return false;
		} else if (!tgtAttributeType.equals(other.tgtAttributeType)) {
			return false;
		}
		return true;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// An OR condition prints only its id. Otherwise the source and target follow the id with
		// no separator, so id 3, source 5 and target 7 print RelationshipTypeMatch[357]. A null
		// source prints "-" in place of both the source and the target.
		return"RelationshipTypeMatch[" + conditionId +
			(isOrCondition()?"":srcAttributeType==null?"-":srcAttributeType.toString()+(tgtAttributeType==null?"-":tgtAttributeType.toString()))+
			"]";
	}


}
