/*
 * Holds an attribute name with an order number, renders the name as an XML lookup row, and sorts
 * criteria by name alone.
 */
package com.ralnoro.dm.mdm.tools;

public class ClusterCriteria implements Comparable<ClusterCriteria> {
	
	private int order;
	
	private String attrName;
	
	public ClusterCriteria(int order, String attrName) {
		
		this.setOrder(order);
		
		// Blank names fail too, since "  " trims to length 0; setAttrName has no such check.
		if (null == attrName || 0 == attrName.trim().length()) {
			throw new IllegalArgumentException("attr name cannot be null or empty"); 
		}
		this.setAttrName(attrName);
	}

	public String asLookupXml() {
		
		return asRow(attrName);
	}
	
	public static String asRow(String attr) {
		
		// A null attr gives empty text with isnull='true' in both the input and lookup columns.
		return "<row> <col dtype='String' " + (null == attr ? "isnull='true' " : "") +  "name='INPUT_FIELD'>"  + (null == attr ? "" : attr)+ "</col>"				
		+  "  <col dtype='String' " + (null == attr ? "isnull='true' " : "") +  "name='LOOKUP_FIELD'>"  + (null == attr ? "" : attr)+ "</col>"
		+  "  <col dtype='Unknown' isnull='true' name='SQL_OVERRIDE'></col> </row>" ;		
		
	}

	public void setAttrName(String attrName) {
		this.attrName = attrName;
	}

	public String getAttrName() {
		return attrName;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	@Override
	public int compareTo(ClusterCriteria o) {
		// The order field plays no part, so two criteria with equal names compare as 0.
		return this.getAttrName().compareTo(o.getAttrName());
	}
	
}
