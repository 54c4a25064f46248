/*
 * Pair of two strings, with both values passed to the Pair constructor.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.model.util.Pair;

public class StringEntry extends Pair<String, String>{

	public StringEntry() {
	}

	public StringEntry(String first, String second) {
		super(first, second);
	}

}
