/*
 * Holds one flat row of cluster criteria data in public mutable fields that the constructor fills
 * directly.
 */
package com.ralnoro.dm.mdm.model.impl;

import java.util.Date;

/**
 * Hold everything from a ClusterCondition, ClusterConditionClause and
 * ClusterConditionClauseAttr instance, for building a tree model for Cluster
 * criteria.
 */
public class ClusterCriteriaTransferObject {
    public Integer clusterConditionId;
    public Integer sortOrder;
    public Integer entityTypeId;
    public Date    validFrom;
    public Date    validTo;

    /**
     * The fields from here on describe the clause and the attribute in its position within that
     * clause.
     */
    public Integer attrId;
    public Integer clauseId;
    public Integer clauseAttrOrder;

    /**
     * Stores each argument as given without null checks, and keeps the Date references rather than
     * copies, so later changes to those Date objects show through.
     */
    public ClusterCriteriaTransferObject(Integer clusterConditionId, Integer sortOrder, Integer entityTypeId,
            Date validFrom, Date validTo, Integer attrId, Integer clauseId, Integer clauseAttrOrder) {
        super();
        this.clusterConditionId = clusterConditionId;
        this.sortOrder = sortOrder;
        this.entityTypeId = entityTypeId;
        this.validFrom = validFrom;
        this.validTo = validTo;
        this.attrId = attrId;
        this.clauseId = clauseId;
        this.clauseAttrOrder = clauseAttrOrder;
    }
}
