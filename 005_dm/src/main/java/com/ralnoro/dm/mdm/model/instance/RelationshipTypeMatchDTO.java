package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.RelationshipTypeMatch;

/**
 * classe DTO RelationshipTypeMatch.
 * 
 */
public class RelationshipTypeMatchDTO {
    
    /**
     * identifiant de la condition.
     */
    private Integer conditionId;

    /**
     * le type de l'attribut source de la condition de matching.
     */
    private Integer srcAttributeType;

    /**
     * le type de l'attribut cible de la condition de matching.
     */
    private Integer tgtAttributeType;

    
    /**
     * Constructeur par défaut.
     */
    public RelationshipTypeMatchDTO() {
    }
    
    /**
     * 
     * Constructeur du DTO à partir des données entity.
     * @param relTypeMatch entity.
     */
    public RelationshipTypeMatchDTO(RelationshipTypeMatch relTypeMatch) {
      // Passes the entity's three values to the value constructor, so relTypeMatch must not be
      // null.
      this(relTypeMatch.getConditionId(), relTypeMatch.getSrcAttributeType(), relTypeMatch.getTgtAttributeType());
    }
    
    
    /**
     * Constructeur à partir des valeurs de la condition.
     * 
     * @param id
     *            identifiant de la condition.
     * @param srcAttrType
     *            le type de l'attribut source de la condition de matching.
     * @param tgtAttrType
     *            le type de l'attribut cible de la condition de matching.
     */
    public RelationshipTypeMatchDTO(Integer id, Integer srcAttrType, Integer tgtAttrType) {
        super();
        this.conditionId = id;
        this.srcAttributeType = srcAttrType;
        this.tgtAttributeType = tgtAttrType;
    }

    /**
     * @return the conditionId
     */
    public Integer getConditionId() {
        return conditionId;
    }

    /**
     * @param id
     *            the id to set
     */
    public void setConditionId(Integer id) {
        this.conditionId = id;
    }

    /**
     * @return the srcAttributeType
     */
    public Integer getSrcAttributeType() {
        return srcAttributeType;
    }

    /**
     * @param attrType
     *            the attrType to set
     */
    public void setSrcAttributeType(Integer attrType) {
        this.srcAttributeType = attrType;
    }

    /**
     * @return the tgtAttributeType
     */
    public Integer getTgtAttributeType() {
        return tgtAttributeType;
    }

    /**
     * @param attrType
     *            the attrType to set
     */
    public void setTgtAttributeType(Integer attrType) {
        this.tgtAttributeType = attrType;
    }

    /**
     * Indique s'il s'agit d'une condition OU, c'est-à-dire d'une condition
     * dont l'identifiant est négatif. Deux conditions OU sont considérées
     * comme égales.
     */
    public boolean isOrCondition() {
        // A null id is never an OR condition. Any id below zero, such as -1 or -7, is one.
        boolean isOrCon = null != getConditionId() && 0 > getConditionId().intValue();
        return isOrCon;
    }
    
    
    /**
     * {@inheritDoc}.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Deux conditions OU sont égales, elles partagent donc le même code.
        if (isOrCondition()) {
            return prime * result;
        }
        // Combines the three fields with multiplier 31. A null field contributes 0.
        result = prime * result + ((conditionId == null) ? 0 : conditionId.hashCode());
        result = prime * result + ((srcAttributeType == null) ? 0 : srcAttributeType.hashCode());
        result = prime * result + ((tgtAttributeType == null) ? 0 : tgtAttributeType.hashCode());
        return result;
    }
    
    /**
     * {@inheritDoc}.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RelationshipTypeMatchDTO other = (RelationshipTypeMatchDTO) obj;
        // Condition OU
        if (this.isOrCondition() && other.isOrCondition()) {
            return true;
        }
        // Outside the OR case, a null field on either side makes the pair unequal, even when both
        // sides are null.
        if (null == this.conditionId || null == other.conditionId) {
            return false;
        }
        if (!this.conditionId.equals(other.conditionId)) {
            return false;
        }
        // Condition ET
        if (null == this.srcAttributeType || null== other.srcAttributeType) { 
            return false;
        }
        if (!this.srcAttributeType.equals(other.srcAttributeType)) {
            return false;
        }
        if (null== this.tgtAttributeType || null== other.tgtAttributeType) { 
            return false;
        }
        if (!this.tgtAttributeType.equals(other.tgtAttributeType)) {
            return false;
        }
        return true;
    }
    
    /**
     * {@inheritDoc}.
     */
    @Override
    public String toString() {
        // An OR condition prints only its id, for example RelationshipTypeMatch[-1]. Otherwise the
        // attribute types follow the id, with "-" standing for a null source type.
        return "RelationshipTypeMatch[" + conditionId + (isOrCondition() ? "" : 
            ((srcAttributeType == null ? "-" : srcAttributeType.toString()
              + (tgtAttributeType == null ? "-" : tgtAttributeType.toString()))))
            + "]";
    }
}
