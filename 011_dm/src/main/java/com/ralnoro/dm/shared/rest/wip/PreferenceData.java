/*
 * One user preference as a key and value; it can be built empty and filled through the setters, or
 * given both at once by the second constructor.
 */
package com.ralnoro.dm.shared.rest.wip;

/**
 * One user preference: a key and its value.
 */
public class PreferenceData {
	
	private String key;
	
	private String value;
	
	public PreferenceData() {
	}
	
	public PreferenceData(String key, String value) {
		
		this.key = key;
		this.value = value;
	}
	
	public String getKey() {
		return this.key;
	}
	
	public void setKey(String key) {
		this.key = key;
	}
	
	public String getValue() {
		return this.value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}
}
