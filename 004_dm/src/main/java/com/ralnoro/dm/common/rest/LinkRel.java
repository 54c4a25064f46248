package com.ralnoro.dm.common.rest;

/**
 * Holds link relationship names; the private constructor blocks instantiation.
 */
public class LinkRel
{

	public static final String UP = "";
	public static final String SELF = "self";

	private LinkRel()
	{
		// Hide constructor.
	}

}
