package com.ralnoro.dm.mdm.model.impl;

import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class RecordImpl extends RetireableModelObjectImpl implements Record {

    private EntityTypeDTO                type;

    private String                       comment;

    private Character                    reasonCode;

    private Integer                      workflowId;
    
    private Integer                      relationshipId;
    
    private Integer                      entityTypeId;
    
    // Store EntityTypeName for use as a Record property
    private String                       entityTypeName;

    /**
     * Lookups by name scan these keys, so a name can only be found after a value has been set for
     * that attribute type.
     */
    private Map<AttributeTypeDTO, Serializable> attributeValues = new HashMap<AttributeTypeDTO, Serializable>();

    public RecordImpl() {
        super();
    }

    /**
     * type must be non-null, because its id and type name are read here.
     */
    public RecordImpl(Integer id, EntityTypeDTO type) {
        this.id = id;
        this.entityTypeId = type.getId();
        this.type = type;
        this.entityTypeName = type.getType();
    }

    public EntityTypeDTO getType() {
        return type;
    }

    public void setType(EntityTypeDTO aType) {
        this.type = aType;
    }


	/* (non-Javadoc)
	 * @see com.ralnoro.dm.mdm.model.Record#getEntityTypeId()
	 */
	@Override
	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

    /* (non-Javadoc)
     * @see com.ralnoro.dm.mdm.model.Record#getEntityTypeName()
     */
    @Override
    public String getEntityTypeName() {
        return entityTypeName;
    }

    public void setEntityTypeName(String entityTypeName) {
        this.entityTypeName = entityTypeName;
    }
    
    @Override
    public Integer getEntityId() {
        // An unknown name gives a null key and so a null result. toString lets both Integer and
        // String values parse; "42" gives 42. A non-numeric value throws NumberFormatException.
        Object attributeType = getAttribute(getAttributeByName("MDM_ENTITY_ID"));
        return null == attributeType ? null : Integer.parseInt(attributeType.toString());
    }

    @Override
    public Integer getClusterId() {
        Object attributeType = getAttribute(getAttributeByName("MDM_ENTITY_CLUSTER_ID"));
        return null == attributeType ? null : Integer.parseInt(attributeType.toString());
    }

    @Override
    public Integer getSrcSysId() {
        Object attributeType = getAttribute(getAttributeByName("MDM_SRC_SYS_ID"));
        return null == attributeType ? null : Integer.parseInt(attributeType.toString());
    }
    
    /**
     * Source system id 1 marks the survivor. A retired record is neither survivor nor contributor.
     */
    @Override
    public boolean isSurvivor() {
        Object ssid = getAttribute(getAttributeByName("MDM_SRC_SYS_ID"));
        // The cast needs an Integer value. A value stored as a String here throws
        // ClassCastException, although getSrcSysId would parse it.
        return null != ssid && 1 == (Integer) ssid && !isRetired();
    }
    
    @Override
    public boolean isContributor() {
        Object ssid = getAttribute(getAttributeByName("MDM_SRC_SYS_ID"));
        return null != ssid && 1 != (Integer) ssid && !isRetired();
    }
    
    @Override
    public AttributeTypeDTO getAttributeByName(String name) {
        // Linear and case-insensitive; the first match in HashMap order wins if two names differ
        // only by case.
        for (AttributeTypeDTO attrDTO : attributeValues.keySet()) {
            if (attrDTO.getName().equalsIgnoreCase(name)) {
                return attrDTO;
            }
        }
        return null;
    }

    @Override
    public Object getAttribute(AttributeTypeDTO attr) {
        return attributeValues.get(attr);
    }

    @Override
    public void setAttribute(AttributeTypeDTO attr, Serializable value) {
        attributeValues.put(attr, value);
    }

    /**
     * Get the comment associated with this record.
     * 
     * @return The comment associated with this record
     */
    @Override
    public String getComment() {
        return comment;
    }

    /**
     * Set a comment on this record
     * 
     * @param comment
     *            The comment
     */
    @Override
    public void setComment(String comment) {
        this.comment = comment;
    }

    /**
     * Get reason code for membership in a cluster
     * 
     * @return the reason code
     */
    @Override
    public Character getMemberReason() {
        return reasonCode;
    }

    /**
     * Set the reason code for membership in a cluster
     * 
     * @param reason
     *            the reason code
     */
    @Override
    public void setMemberReason(Character reason) {
        this.reasonCode = reason;
    }

    /**
     * Get the workflow id
     * 
     * @return The workflow Id
     */
    @Override
    public Integer getWorkflowId() {
        return workflowId;
    }

    /**
     * Assign a workflow id or null to remove association
     * 
     * @param workflowId
     *            The workflow id or null
     */
    @Override
    public void setWorkflowId(Integer workflowId) {
        this.workflowId = workflowId;
    }
    
    /**
     * Gets the relationship ID between this record and the survivor
     */
    @Override
    public Integer getRelationshipId() {
		return relationshipId;
	}

	/**
	 * Sets the relationship ID
	 */
	@Override
	public void setRelationshipId(Integer relationshipId) {
		this.relationshipId = relationshipId;
	}

    /**
     * Labels are displayed to the user, use the label attribute of the
     * entity type. Failing this (i.e. there is no label attribute value),
     * they'll be the entity type label and the entity id.
     */
    @Override
    public String getLabel() {
        // Without a type there is neither a label attribute nor a type label, so the id is the
        // only identifier.
        if (null == this.type) {
            return "Record [id=" + getId() + "]";
        }

        Object label = getAttribute(type.getLabelAttributeType());
        if (null == label) {
            // Falls back to the entity type label and entity id, e.g. "Customer [id=42]".
            return type.getLabel() + " [id=" + getEntityId() + "]";
        }

        return String.valueOf(label);
    }

    @Override
    public String toString() {
        return this.getClass().getName() + "[" + getClusterId() + ":" + getEntityId() + "]" + (isSurvivor() ? "*" : "");
    }

    /**
     * Identity-based, matching equals. Two instances for the same entity are never equal, so
     * collections of records hold each instance separately.
     */
    @Override
    public int hashCode() {
        return System.identityHashCode(this);
    }

    @Override
    public boolean equals(Object obj) {
        return this == obj;
    }
    
    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
        // A record without an entity id is written with id 0, as a new record.
        Integer entityId = getEntityId();
        out.writeInt(null != entityId ? entityId : 0);
        out.writeObject(type);
        out.writeInt(getEntityTypeId());
        out.writeBoolean(isDirty());
        out.writeObject(getComment());
        out.writeObject(getRelationshipId());
        out.writeObject(null != getMemberReason() ? getMemberReason().toString() : null);
        out.writeObject(getValidFrom());
        out.writeObject(getValidTo());
        // Parent attribute values are followed directly by their children's values. readExternal
        // must consume values in this same order.
        for (AttributeTypeDTO attr : type.getAttributeTypes()) {
            out.writeObject(getAttribute(attr));
            for (AttributeTypeDTO childAttr : attr.getChildren()) {
                out.writeObject(getAttribute(childAttr));
            }
        }
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Fields are read in a fixed order that the incoming stream must follow. type must be set
        // before the attribute loop, because that loop walks its attribute types.
        id = in.readInt();
        setType((EntityTypeDTO) in.readObject());
        setEntityTypeId(in.readInt());
        setEntityTypeName((String) in.readObject());
        setDirty(in.readBoolean());
        setComment((String) in.readObject());
        // The relationship id arrives as a double, and NaN stands for null; 7.0 becomes 7.
        Double relationshipIdDbl = (Double) in.readDouble();
        setRelationshipId(relationshipIdDbl.isNaN() ? null : relationshipIdDbl.intValue());
        String reason = (String) in.readObject(); 
        // Only the first character of the reason string is kept; null stays null.
        setMemberReason(null != reason  ? reason.charAt(0) : null);
        setValidFrom((Date) in.readObject());
        setValidTo((Date) in.readObject());
        for (AttributeTypeDTO attr : type.getAttributeTypes()) {
            readAttr(in, attr);
            for (AttributeTypeDTO childAttrType : attr.getChildren()) {
                readAttr(in, childAttrType);
            }
        }
    }
    
    // Numeric data types arrive as doubles, with NaN standing for null
    private void readAttr(ObjectInput in, AttributeTypeDTO attr) throws IOException, ClassNotFoundException {
        Double dbl;
        switch (attr.getDataTypeId()) {
        case 0x02:
            dbl = (Double) in.readDouble();
            // intValue truncates toward zero, so 3.9 is stored as 3.
            setAttribute(attr, (dbl.isNaN() ? null : dbl.intValue()));
            break;
        case 0x09:
            dbl = (Double) in.readDouble();
            // Kept as a Double. NaN becomes null, so a NaN value cannot be stored.
            setAttribute(attr, (dbl.isNaN() ? null : dbl));
            break;
        default:
            // Every other data type is read as a serialized object. The stream must hold one here,
            // or the order of the following values shifts.
            setAttribute(attr, (Serializable) in.readObject());
            break;
        }
    }
}
