package com.ralnoro.dm.mdm.model;

/**
 * Marks where one clause of a cluster condition ends and the next begins. Attribute types and
 * separators share one position sequence; the index is the separator's position in it.
 */
public class AttributeTypeClauseSeparator {

	private int index;

	/**
	 * Leaves the index at 0, the first position in the sequence.
	 */
	public AttributeTypeClauseSeparator() {
	}

	/**
	 * The index counts attribute types and separators together.
	 */
	public AttributeTypeClauseSeparator(int index) {
		this.index = index;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}
}
