package com.ralnoro.dm.common.rest;

/**
 * Holds one query parameter's label, required flag and default value.
 */
public class RequestParameter
{
	public String label;
	public boolean required;
	public Object defaultValue;
}
