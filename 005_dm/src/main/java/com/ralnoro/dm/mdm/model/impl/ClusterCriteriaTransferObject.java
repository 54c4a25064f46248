/*
 * Holds one cluster condition's identifiers, sort position, entity type, attribute and validity
 * dates as public fields, all set together by the constructor and read directly without getters.
 */
package com.ralnoro.dm.mdm.model.impl;

import java.util.Date;

/**
 * Minimum object necessary to enforce validity for cluster definition
 * 
 */
public class ClusterCriteriaTransferObject {
	public Integer clusterConditionId;
	public Integer sortOrder;
	public Integer entityTypeId;
	public Date validFrom;
	public Date validTo;
	public Integer attrId;

	public ClusterCriteriaTransferObject(Integer clusterConditionId,
			Integer sortOrder, Integer entityTypeId, Date validFrom,
			Date validTo, Integer attrId) {
		this.clusterConditionId = clusterConditionId;
		this.sortOrder = sortOrder;
		this.entityTypeId = entityTypeId;
		this.validFrom = validFrom;
		this.validTo = validTo;
		this.attrId = attrId;
	}

}
