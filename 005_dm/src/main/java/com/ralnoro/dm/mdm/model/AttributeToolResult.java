/*
 * Flattens the first row of a tool's output into two parallel lists, one of field names and one of
 * values. Both are filled in field-definition order, so index i in each list refers to the same
 * column. Name lookups search the name list and then read the value at that index.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;

import java.util.ArrayList;
import java.util.List;

public class AttributeToolResult extends AbstractToolResult {
	
	private List <String> attributeNames = new ArrayList<String>();
	private List <String> attributeValues = new ArrayList<String> ();
	
	public AttributeToolResult(){}
	
	//Constructor
	public AttributeToolResult(List<FieldDefinition> outputFieldDefs, List<DataRow> dataRows){
		
		if(dataRows!=null){
			//only the first row is used
			for(int j=0; j<dataRows.size(); j++){					
					// Rows after the first are passed over, and a null or empty row list leaves
					// both lists empty.
					if(j==0){
						DataRow row = dataRows.get(j);							
							if(row!=null && outputFieldDefs!=null){
								
								// The row must hold at least as many values as there are field
								// definitions, since value i is read for each definition i.
								for(int i=0; i<outputFieldDefs.size(); i++){
									FieldDefinition fd = outputFieldDefs.get(i);
									//attribute names
									attributeNames.add(fd.getName());								
									//attribute values
									attributeValues.add(row.getValue(i));	
								}
							}//if
						}//if =0
			}//for rows
		}//if		
	}//method

	public List<String> getAttributeNames(){
		return this.attributeNames;
	}
	
	public void setAttributeNames(List<String> names){
		this.attributeNames = names;
	}
	
	public List<String> getAttributeValues(){
		return this.attributeValues;
	}
	
	public void setAttributeValues(List<String> values){
		this.attributeValues = values;
	}
	
	/**
	 * Unlike getFieldValue in the base class, this name match is case-sensitive.
	 */
	public String getAttributeValueByName(String name){
		int idx = findName(name);	
		if(idx>-1){
			return attributeValues.get(idx);
		}else{
			return null;
		}
	}
	
	public int getNumberOfAttributes(){
		return attributeValues.size();
	}
	
	private int findName(String name){
		//starting from the end (index)
		int stop = attributeNames.size() - 1;
		// Searching from the end makes a repeated name resolve to its last column: for the names
		// ID, NAME, ID the result is index 2.
		for (int i=stop; i>-1; i--){
			if(attributeNames.get(i)!=null
				&& attributeNames.get(i).equals(name)){
				//we have the match...
				return i;
			}
		}
		//default
		return -1;
	}
}
