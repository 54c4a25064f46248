package com.ralnoro.dm.mdm.model.impl;

import com.ralnoro.dm.mdm.model.FieldType;
import com.ralnoro.dm.mdm.model.ServiceField;

/**
 * A service input or output field: name, type and length. Equal fields have the same name, type
 * and length, so a row finds a field's value by an equal field.
 */
public class ServiceFieldImpl implements ServiceField.Mutable {
	
	private String fieldName;
	
	private FieldType fieldType;
	
	/**
	 * 0 when made with the no-argument constructor.
	 */
	private int fieldLength;
	
	public ServiceFieldImpl() {
	}
	
	public ServiceFieldImpl(String name, FieldType type, int length) {
		this.fieldName = name;
		this.fieldType = type;
		this.fieldLength = length;
	}
	
	@Override
	public String getFieldName() {
		return fieldName;
	}
	
	@Override
	public void setFieldName(String name) {
		this.fieldName = name;
	}
	
	@Override
	public FieldType getFieldType() {
		return fieldType;
	}
	
	@Override
	public void setFieldType(FieldType type) {
		this.fieldType = type;
	}
	
	@Override
	public int getFieldLength() {
		return fieldLength;
	}
	
	@Override
	public void setFieldLength(int len) {
		this.fieldLength = len;
	}
	
	@Override
	public int hashCode() {
		// Matches equals: e.g. null name, null type and length 10 give 31 * (31 * 0 + 0) + 10 =
		// 10.
		return 31 * (31 * (null == fieldName ? 0 : fieldName.hashCode())
				+ (null == fieldType ? 0 : fieldType.hashCode())) + fieldLength;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// instanceof, so an instance of a subclass can equal a ServiceFieldImpl.
		if (!(obj instanceof ServiceFieldImpl))
			return false;
		ServiceFieldImpl other = (ServiceFieldImpl) obj;
		// Types compare by identity (==), names by equals with null equal to null.
		return (null == fieldName ? null == other.fieldName : fieldName.equals(other.fieldName))
				&& fieldType == other.fieldType && fieldLength == other.fieldLength;
	}
	
}
