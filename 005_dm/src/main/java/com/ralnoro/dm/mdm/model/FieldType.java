package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.model.util.ObjectUtils;

/**
 * The type of field to display a value in.
 */
public enum FieldType
{
	UNKNOWN, DATE, INTEGER, LIST, STRING, TEXT, BOOLEAN, DATETIME, URL, REAL;

	/**
	 * Starts null and is filled once by syncDataTypes; until then fromDataType(Integer) matches
	 * only a null id.
	 */
	private Integer id;

	public static FieldType fromDataType(final DataType dataType)
	{
		// Resolves by constant name; an unknown data type name returns null.
		try
		{
			return valueOf(dataType.getDatatype());
		}
		catch (final IllegalArgumentException e)
		{
			return null;
		}
	}

	public static FieldType fromDataType(final Integer dataTypeId)
	{
		for (final FieldType type : values())
			if (ObjectUtils.equals(type.getId(), dataTypeId))
				return type;

		return null;
	}

	public static void syncDataTypes(final Iterable<DataType> dataTypes)
	{
		for (final DataType type : dataTypes)
		{
			final FieldType ft = FieldType.fromDataType(type);
			if (ft != null)
				ft.setId(type.getId());
		}
	}

	public boolean isNumeric()
	{
		return this == REAL || this == INTEGER;
	}

	public boolean isString()
	{
		return this == STRING || this == TEXT || this == LIST || this == URL;
	}

	public Integer getId()
	{
		return id;
	}

	public void setId(final Integer id)
	{
		// First id wins; a later sync with another id leaves the value unchanged.
		if (this.id == null)	// if null, set id. If not, leave old value
			this.id = id;
	}
}
