/*
 * Represents one data row of an entity type as a map from attribute types to values, on top of the
 * validity dates of its retireable base. Entity id, cluster id and survivor or contributor status
 * are not fields but are read from named attributes through getAttributeByName and then
 * getAttribute. Equality is by identity. Serialization streams attribute values in the order the
 * entity type lists its attribute types, each followed by its children, so writer and reader both
 * depend on that type definition.
 */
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

/**
 * The internal representation of a data row (such as an instance of
 * a Person/Customer).
 * 
 * 
 */
public class RecordImpl extends RetireableModelObjectImpl implements Record {

	private EntityTypeDTO type;
	private String comment;
	private Character reasonCode;
	private Integer workflowId;
	private Integer entityTypeId;
	private String entityTypeName;
	private Map<AttributeTypeDTO, Serializable> attributeValues = new HashMap<AttributeTypeDTO, Serializable>();

	public RecordImpl() {
		super();
	}

	/**
	 * @param id
	 *            the record id
	 * @param type
	 *            the entity type of the record
	 */
	public RecordImpl(Integer id, EntityTypeDTO type) {
		super();
		// Type id and name are taken from type once; setType later does not refresh them. A null
		// type throws NullPointerException at getId.
		this.id = id;
		this.entityTypeId = type.getId();
		this.type = type;
		this.entityTypeName = type.getType();
	}

	public EntityTypeDTO getType() {
		return this.type;
	}

	public void setType(EntityTypeDTO aType) {
		this.type = aType;
	}

	@Override
	public Integer getEntityTypeId() {
		return entityTypeId;
	}

	public void setEntityTypeId(Integer entityTypeId) {
		this.entityTypeId = entityTypeId;
	}

	@Override
	public String getEntityTypeName() {
		return entityTypeName;
	}

	public void setEntityTypeName(String entityTypeName) {
		this.entityTypeName = entityTypeName;
	}

	@Override
	public Integer getEntityId() {
		// A missing attribute yields no value and so null; otherwise the value's text is parsed,
		// e.g. "42" or Integer 42 gives 42, while non-numeric text throws NumberFormatException.
		Object attributeType = getAttribute(getAttributeByName("MDM_ENTITY_ID"));
		return (attributeType == null ? null : Integer.parseInt(attributeType.toString()));
	}

	@Override
	public Integer getClusterId() {
		Object attributeType = getAttribute(getAttributeByName("MDM_ENTITY_CLUSTER_ID"));
		return (attributeType == null ? null : Integer.parseInt(attributeType.toString()));
	}

	/**
	 * @see com.ralnoro.dm.mdm.model.Record#isSurvivor()
	 */
	@Override
	public boolean isSurvivor() {
		Object ssid = getAttribute(getAttributeByName("MDM_SRC_SYS_ID"));
		// Survivor means source system id exactly 1 and not retired, and isContributor tests any
		// other id, so a record with no id, or a retired one, is neither. A value that is not an
		// Integer throws ClassCastException.
		return (ssid != null) && (1 == (Integer)ssid) && !isRetired();
	}

	@Override
	public boolean isContributor() {
		Object ssid = getAttribute(getAttributeByName("MDM_SRC_SYS_ID"));
		return (ssid != null) && (1 != (Integer)ssid) && !isRetired();
	}

	/**
	 * Locate and answer {@link AttributeTypeDTO} relation to {@code this},
	 * based on {@code name}
	 * 
	 * @param name
	 *            the attribute type to examine
	 * @return {@link AttributeTypeDTO} or null, if not found
	 */
	@Override
	public AttributeTypeDTO getAttributeByName(String name) {
		// Linear, case-insensitive scan over the keys; if two keys share a name ignoring case,
		// HashMap iteration order decides which is returned.
		for (AttributeTypeDTO attrDTO : this.attributeValues.keySet()) {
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

	@Override
	public String getComment() {
		return this.comment;
	}

	@Override
	public void setComment(String comment) {
		this.comment = comment;
	}

	@Override
	public Character getMemberReason() {
		return this.reasonCode;
	}

	@Override
	public void setMemberReason(Character reason) {
		this.reasonCode = reason;
	}

	@Override
	public Integer getWorkflowId() {
		return workflowId;
	}

	@Override
	public void setWorkflowId(Integer workflowId) {
		this.workflowId = workflowId;
	}

	@Override
	public String getLabel() {
		// Without a type only the base id is shown; otherwise the label attribute's value is used,
		// falling back to the type label and entity id, e.g. label Person and id 7 give "Person
		// [id=7]".
		if (type == null) {
			return "Record [id=" + this.getId() + "]";
		}
		else {
			Object label = getAttribute(type.getLabelAttributeType());
			return (label == null ? type.getLabel() + " [id=" + getEntityId() + "]" : String.valueOf(label));
		}
	}

	@Override
	public String toString() {
		return this.getClass().getName() + "[" + getClusterId() + ":" + getEntityId() + "]" + (isSurvivor() ? "*" : "");
	}

	@Override
	public int hashCode() {
		// Identity hash and equality make two records with equal values distinct keys in sets and
		// maps, and keep the hash stable while attributes change.
		return System.identityHashCode(this);
	}

	@Override
	public boolean equals(Object obj) {
		return this == obj;
	}

	/* ---------- Externalizable ---------- */

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// A record without an entity id is written with id 0, as a new record. getEntityTypeId is
		// unboxed, so a record with no type id throws NullPointerException here.
		Integer entityId = this.getEntityId();
		out.writeInt(null != entityId ? entityId : 0);
		out.writeObject(type);
		out.writeInt(this.getEntityTypeId());
		out.writeBoolean(this.isDirty());
		out.writeObject(this.getComment());
		out.writeObject(null != this.getMemberReason() ? this.getMemberReason().toString() : null);
		out.writeObject(this.getValidFrom());
		out.writeObject(this.getValidTo());
		for (AttributeTypeDTO attr : type.getAttributeTypes()) {
			out.writeObject(this.getAttribute(attr));
			for (AttributeTypeDTO childAttr : attr.getChildren()) {
				out.writeObject(this.getAttribute(childAttr));
			}
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Fields come in a fixed sequence, then one value per attribute type and child taken from
		// the type just read, so the type must be read before the loop.
		this.id = in.readInt();
		this.setType((EntityTypeDTO) in.readObject());
		this.setEntityTypeId(in.readInt());
		this.setEntityTypeName((String) in.readObject());
		this.setDirty(in.readBoolean());
		this.setComment((String) in.readObject());
		String reason = (String) in.readObject();
		this.setMemberReason(null != reason ? reason.charAt(0) : null);
		this.setValidFrom((Date) in.readObject());
		this.setValidTo((Date) in.readObject());
		for (AttributeTypeDTO attr : type.getAttributeTypes()) {
			readAttr(in, attr);
			for (AttributeTypeDTO childAttrType : attr.getChildren()) {
				readAttr(in, childAttrType);
			}
		}
	}

	private void readAttr(ObjectInput in, AttributeTypeDTO attr) throws IOException, ClassNotFoundException {
		Double dbl;
		// Ids 2 and 9 arrive as primitive doubles with NaN meaning null: for 2 the value is
		// truncated to Integer, e.g. 3.9 gives 3, for 9 it stays Double; every other type is read
		// as an object.
		switch (attr.getDataTypeId()) {
		case 2:
			dbl = (Double) in.readDouble();
			this.setAttribute(attr, dbl.isNaN() ? null : (Integer) dbl.intValue());
			break;
		case 9:
			dbl = (Double) in.readDouble();
			this.setAttribute(attr, dbl.isNaN() ? null : dbl);
			break;
		default:
			this.setAttribute(attr, (Serializable) in.readObject());
			break;
		}

	}

}
