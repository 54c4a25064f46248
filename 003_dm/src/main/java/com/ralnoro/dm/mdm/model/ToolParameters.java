package com.ralnoro.dm.mdm.model;

import com.ralnoro.svcs.dmserver.client.FieldDefinition;

import java.util.List;

/**
 * The parameters a tool's job declares: input and output fields and the macro (variable) names.
 */
public class ToolParameters {

	/**
	 * Null until set. None of these lists starts empty.
	 */
	private List<FieldDefinition> inputFields;

	private List<FieldDefinition> outputFields;

	/**
	 * The macro (variable) names the job declares, without their values.
	 */
	private List<String> macroList;

	public List<FieldDefinition> getInputFields() {
		return inputFields;
	}

	public void setInputFields(List<FieldDefinition> inputFields) {
		this.inputFields = inputFields;
	}

	public void setOutputFields(List<FieldDefinition> outputFields) {
		this.outputFields = outputFields;
	}

	public List<String> getMacroList() {
		return macroList;
	}

	public void setMacroList(List<String> macroList) {
		this.macroList = macroList;
	}
}
