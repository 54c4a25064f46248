package com.ralnoro.dm.common.server.util;

import java.util.regex.Pattern;

/**
 * Small string helpers for the server side.
 */
public final class CommonHelperUtil
{
	private CommonHelperUtil()
	{
	}

	/**
	 * Tells whether a value is one of the entries of a delimited list. Entries are trimmed before
	 * they are compared; the comparison is case sensitive.
	 * 
	 * @param value the value to look for
	 * @param list the delimited list, e.g. "a,b,c"; may be null
	 * @param delimiter the delimiter between the entries
	 * @return true if an entry of the list equals the value, false otherwise or if the list is null
	 */
	public static boolean isStringInDelimitedList(String value, String list, String delimiter)
	{
		if (list == null)
			return false;
		// Pattern.quote makes the delimiter literal, so "." or "|" work as is; e.g. "a, b" with
		// "," finds "b". A null value never matches.
		for (String entry : list.split(Pattern.quote(delimiter)))
		{
			if (entry.trim().equals(value))
				return true;
		}
		return false;
	}
}
