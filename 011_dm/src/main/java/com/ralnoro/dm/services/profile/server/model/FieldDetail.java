package com.ralnoro.dm.services.profile.server.model;

import com.ralnoro.dm.services.profile.spi.model.IFieldDetail;

import java.util.Map;

/**
 * The profile results of one field:
 * <code>{"name": "ID", "type": "integer", "metrics": {"nullCount": 0, "uniqueCount": 1000}}</code>,
 * with the metrics the profile job measured, by name.
 */
public class FieldDetail implements IFieldDetail
{
	public String name;
	public String type;
	/**
	 * Values are whatever Jackson makes of the JSON: numbers, strings, lists or maps.
	 */
	public Map<String, Object> metrics;
}
