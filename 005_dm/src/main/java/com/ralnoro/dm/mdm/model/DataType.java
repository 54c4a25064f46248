/*
 * Lists the data types an attribute can have, each with a type name, a display label and a
 * database type name. The TYPE_ constants hold the numeric ids 1 to 9, and the static is* helpers
 * test a given id against one of them, so callers can branch on an attribute's data type id
 * without loading a DataType. Equality and hashing use only the id, but here two instances without
 * ids count as equal.
 */
package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

/**
 * This bean indicates the data types that attributes can have
 * 
 */
@Entity
@Table(name = "MDM_ATTR_DATATYPES")
public class DataType extends ModelObjectImpl {

	/**
	 * Ids compared by the static helpers below, such as an AttributeType's data type id.
	 */
	public static final int TYPE_DATE = 1;
	public static final int TYPE_INTEGER = 2;
	public static final int TYPE_LIST = 3;
	public static final int TYPE_STRING = 4;
	public static final int TYPE_TEXT = 5;
	public static final int TYPE_BOOLEAN = 6;
	public static final int TYPE_DATETIME = 7;
	public static final int TYPE_URL = 8;
	public static final int TYPE_REAL = 9;
	
	/**
	 * Each helper calls equals on the given Integer with the constant boxed, so isDate(1) is true,
	 * isDate(2) is false and a null id throws NullPointerException.
	 */
	public static boolean isDate(Integer id) { return id.equals(TYPE_DATE);	}
	public static boolean isInteger(Integer id) { return id.equals(TYPE_INTEGER); }
	public static boolean isList(Integer id) { return id.equals(TYPE_LIST); }
	public static boolean isString(Integer id) { return id.equals(TYPE_STRING); }
	public static boolean isText(Integer id) { return id.equals(TYPE_TEXT); }
	public static boolean isBoolean(Integer id) { return id.equals(TYPE_BOOLEAN); }	
	public static boolean isDateTime(Integer id) { return id.equals(TYPE_DATETIME); }	
	public static boolean isReal(Integer id) { return id.equals(TYPE_REAL); }	
	
	private String datatype;
	private String label;
    /**
     * Database type name, kept apart from the type name in datatype.
     */
    private String dbDatatype;

	@Override
	@Id()
	@Column(name = "MDM_ATTR_DATATYPE_ID")
	public Integer getId() {
		return super.getId();
	}

	@Column(name = "MDM_ATTR_DATATYPE")
	public String getDatatype() {
		return datatype;
	}

	public void setDatatype(String datatype) {
		this.datatype = datatype;
	}

	@Override
	@Column(name = "MDM_ATTR_DATATYPE_LABEL")
	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}
	
	@Column(name = "MDM_DB_DATATYPE")
	public String getDbDatatype() {
		return dbDatatype;
	}

	public void setDbDatatype(String dbDatatype) {
		this.dbDatatype = dbDatatype;
	}

    @Override
    public String toString() {
		return "DataType [" + datatype + " id=" + getId() + "]";
	}

	/**
	 * Hash from the id alone: id 4 gives 31 + 4 = 35, and a null id gives 31.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		
		DataType other = (DataType) obj;
		if (getId() == null) {
			if (other.getId() != null)
				return false;
		} else if (!getId().equals(other.getId()))
			return false;
		return true;
	}
    
}
