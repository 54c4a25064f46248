/*
 * Keeps ordered lists of input and output service fields; getters hand out read-only views of the
 * live lists and setters replace contents in place, so a view taken earlier shows later changes.
 */
package com.ralnoro.dm.mdm.model.impl;

import com.ralnoro.dm.mdm.model.ServiceField;
import com.ralnoro.dm.mdm.model.ServiceParameters;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.Function;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceParametersImpl implements ServiceParameters.Mutable {
	
	private List<ServiceField> inputs;
	
	private List<ServiceField> outputs;
	
	public ServiceParametersImpl() {
		this.inputs = new ArrayList<ServiceField>();
		this.outputs = new ArrayList<ServiceField>();
	}
	
	@Override
	public List<ServiceField> getInputs() {
		return Collections.unmodifiableList(this.inputs);
	}
	
	@Override
	public void addInput(ServiceField input) {
		this.inputs.add(input);
	}
	
	@Override
	public void setInputs(List<ServiceField> inputs) {
		// Copies into the existing list rather than replacing it, so views from getInputs stay
		// current; a null argument throws NullPointerException after the list is already cleared.
		this.inputs.clear();
		this.inputs.addAll(inputs);
	}
	
	@Override
	public List<ServiceField> getOutputs() {
		return Collections.unmodifiableList(this.outputs);
	}
	
	@Override
	public void addOutput(ServiceField output) {
		this.outputs.add(output);
	}
	
	@Override
	public void setOutputs(List<ServiceField> outputs) {
		this.outputs.clear();
		this.outputs.addAll(outputs);
	}
	
	@Override
	public ServiceField getField(List<ServiceField> fields, final String name) {
		Function<Boolean, ServiceField> hasName = new Function<Boolean, ServiceField>() {
			
			@Override
			public Boolean eval(ServiceField field) {
				// Both names are lowercased before comparing, so "Name" matches "NAME"; a field
				// with a null name makes the test throw NullPointerException.
				return field.getFieldName().toLowerCase().equals(name.toLowerCase());
			}
		};
		return (ServiceField) CollectionUtils.first(fields, hasName);
	}
	
}
