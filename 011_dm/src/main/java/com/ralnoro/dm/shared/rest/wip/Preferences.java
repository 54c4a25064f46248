package com.ralnoro.dm.shared.rest.wip;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The element name "preference" comes from the getter's annotation, not the field name.
 */
@XmlRootElement
/**
 * This is the container object for PreferenceData objects.
 * Use as a wrapper class for a list of PreferenceData
 * objects.
 */
public class Preferences {
	
	private Collection<PreferenceData> prefEntries;
	
	public Preferences() {
	}
	
	/**
	 * The collection is stored as given, so later changes by the caller show through.
	 */
	public Preferences(Collection<PreferenceData> prefEntries) {
		
		this.prefEntries = prefEntries;
	}
	
	/**
	 * Each entry is written as a repeated "preference" element.
	 */
	@XmlElement(name="preference")
	public Collection<PreferenceData> getPreferences() {
		return this.prefEntries;
	}
	
	public void setPreferences(Collection<PreferenceData> prefs) {
		this.prefEntries = prefs;
	}
}
