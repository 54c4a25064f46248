/*
 * Stores one row of string values in an array parallel to a list of field definitions, each value
 * found by its field's position in that list.
 */
package com.ralnoro.dm.mdm.model.impl;

import com.ralnoro.dm.mdm.model.ServiceField;
import com.ralnoro.dm.mdm.model.ServiceRow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceRowImpl implements ServiceRow.Mutable {
	
	List<ServiceField> fieldDefs;
	
	String[] values;
	
	public ServiceRowImpl() {
		this(Collections.<ServiceField> emptyList());
	}
	
	public ServiceRowImpl(List<ServiceField> definition) {
		this.fieldDefs = new ArrayList<ServiceField>();
		this.values = new String[0];
		setDefinition(definition);
	}
	
	@Override
	public List<ServiceField> getDefinition() {
		return Collections.unmodifiableList(this.fieldDefs);
	}
	
	@Override
	public void setDefinition(List<ServiceField> definition) {
		this.fieldDefs.clear();
		this.fieldDefs.addAll(definition);
		// Any change of definition discards all values, leaving nulls sized to the new field
		// count.
		this.values = new String[definition.size()];
	}
	
	@Override
	public String getValue(ServiceField field) {
		// indexOf finds the first equal field, so a duplicated field's later slot is never used;
		// an unknown field reads as null and setValue ignores it.
		int idx = fieldDefs.indexOf(field);
		return idx < 0 ? null : values[idx];
	}
	
	@Override
	public void setValue(ServiceField field, String value) {
		int idx = fieldDefs.indexOf(field);
		if (idx >= 0) {
			values[idx] = value;
		}
	}
	
}
