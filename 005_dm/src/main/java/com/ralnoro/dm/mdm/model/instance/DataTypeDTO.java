package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.DataType;
import com.ralnoro.dm.model.impl.ModelObjectImpl;

import java.util.HashMap;
import java.util.Map;

/**
 * An instance of a DataType
 *
 */
public class DataTypeDTO extends ModelObjectImpl {
  /** determine if this datatype is for dates. */
  public static boolean isDate(DataTypeDTO type) {
    // Each check compares the id to a fixed value and throws NullPointerException if the type or
    // its id is null.
    return type.getId().equals(1);
  }

  /** determine if this datatype is for integers. */
  public static boolean isInteger(DataTypeDTO type) {
    return type.getId().equals(2);
  }

  /** determine if this datatype is for a list. */
  public static boolean isList(DataTypeDTO type) {
    return type.getId().equals(3);
  }

  /** determine if this datatype is for string. */
  public static boolean isString(DataTypeDTO type) {
    return type.getId().equals(4);
  }

  /** determine if this datatype is for text. */
  public static boolean isText(DataTypeDTO type) {
    return type.getId().equals(5);
  }

  /** determine if this datatype is for boolean. */
  public static boolean isBoolean(DataTypeDTO type) {
    return type.getId().equals(6);
  }
   
  /** determine if this datatype is for date time. */
  public static boolean isDateTime(DataTypeDTO type) {
    return type.getId().equals(7);
  }
  
  /** determine if this datatype is for real. */
  public static boolean isReal(DataTypeDTO type) {
    // The id 9 matches the real case that RecordImpl.readExternal reads as a double.
    return type.getId().equals(9);
  }
  
	/**
	 * Factory class for data types. This class keeps an extent to ensure that there is one and only one instance of a
	 * DataTypeDTO for a given DataType
	 */
	public static class Factory {

		private Map<DataType, DataTypeDTO> extent = new HashMap<DataType, DataTypeDTO>();

    /**
     * Creates a new instance of DataTypeDTO from the data type given.
     * 
     * @param dt the data type to instantiate.
     * @return the created DataTypeDTO from the given type.
     */
		public DataTypeDTO build(DataType dt) {
			// Cached by DataType key, so repeated builds return the same DTO; a null key is cached
			// like any other.
			DataTypeDTO dto = this.extent.get(dt);
			if (dto == null) {
				dto = new DataTypeDTO(dt);
				this.extent.put(dt, dto);
			}
			return dto;
		}
	}

	/** creates a default blank datatype, no internal data assigned. */
	public DataTypeDTO() {
    super();
  }

  /** constructs a datatype DTO from the given DataType. */
	private DataTypeDTO(DataType dt) {
		this.setId(dt.getId());
		this.datatype = dt.getDatatype();
    this.label = dt.getLabel();
    this.dbtype = dt.getDbDatatype();
  }

	private String datatype;
	private String label;
	private String dbtype;

	/** returns the datatype for this item. */
  public String getDatatype() {
    return this.datatype;
  }

  /** set the datatype for this DTO. */
  public void setDatatype(String type) {
    this.datatype = type;
  }

  /** gets the label for this DTO. */
  @Override
  public String getLabel() {
    return this.label;
  }

	/** Sets the Label for this DTO. */
  public void setLabel(String label) {
    this.label = label;
  }

  /** returns the database storage datatype. */
  public String getDbDatatype() {
    return this.dbtype;
  }

  /** set the database datatype for this DTO. */
  public void setDbDatatype(String type) {
    this.dbtype = type;
  }
  
	@Override
	public String toString() {
		return label + "[id=" + getId() + "]";
	}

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
    DataTypeDTO other = (DataTypeDTO) obj;
		// Unlike AttributeDTO and EntityTypeDTO, two data types with null ids count as equal here.
		if (getId() == null) {
			if (other.getId() != null)
      return false;
		} else if (!getId().equals(other.getId()))
      return false;
    return true;
  }
}
