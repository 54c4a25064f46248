/*
 * Holds an attribute name with an order and a rule number, and renders the name as an XML lookup
 * row whose input and lookup fields both carry that name. Criteria sort by attribute name.
 */
package com.ralnoro.dm.mdm.tools;

public class ClusterCriteria implements Comparable<ClusterCriteria>{
	private int order;
	private String attrName;
	private int ruleNum;
	
	public ClusterCriteria(int order, String attrName, int ruleNum) {
		setOrder(order);
		// Names that are empty after trimming whitespace are rejected, just like null.
		if(null == attrName || 0 == attrName.trim().length()) throw new IllegalArgumentException("attr name cannot be null or empty");
		setAttrName(attrName);
		setRuleNum(ruleNum);
	}
	
	public String asLookupXml(){
		return asRow(attrName);
	}
	
	/**
	 * A null name marks both columns isnull='true' with empty text, and SQL_OVERRIDE is emitted as
	 * null in every row.
	 */
	public static String asRow(String attrName){
		return "<row> "+
		"<col dtype='String' "+(null == attrName ?"isnull='true' ":"")+"name='INPUT_FIELD'>"+(null == attrName ?"":attrName)+"</col>  "+
		"<col dtype='String' "+(null == attrName ?"isnull='true' ":"")+"name='LOOKUP_FIELD'>"+(null == attrName ?"":attrName)+"</col>  "+
		"<col dtype='Unknown' isnull='true' name='SQL_OVERRIDE'></col> "+
		"</row>";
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

	public int getRuleNum() {
		return ruleNum;
	}

	public void setRuleNum(int ruleNum) {
		this.ruleNum = ruleNum;
	}

	/**
	 * Compares names only, so order and ruleNum play no part in sorting.
	 */
	public int compareTo(ClusterCriteria o) {
		return this.getAttrName().compareTo(o.getAttrName());
	}
	
	
}
