package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * A concrete attribute (belonging to a type) from MDM
 */
public class AttributeDTO extends ModelObjectImpl {

  /**
   * Factory class for attributes. This class keeps an extent to ensure that there is one and only
   * one instance of
   * a AttributeDTO for a given attribute type.
   */
  public static class Factory {

    private DataTypeDTO.Factory typeFactory;
    private Map<AttributeType, AttributeDTO> extent = new HashMap<AttributeType, AttributeDTO>();

    /**
     * Creates a new AttributeDTO Factory.
     * 
     * @param aTypeFactory the type factory to use.
     */
    public Factory(DataTypeDTO.Factory aTypeFactory) {
      this.typeFactory = aTypeFactory;
    }

    /**
     * Creates a new instance of AttributeDTO from the given AttributeType.
     * 
     * @param et the entity type owning the attribute.
     * @param attr the attribute to instantiate.
     * @return the created attribute instance.
     */
    public AttributeDTO build(EntityTypeDTO et, AttributeType attr) {
      if (attr == null) {
        return null;
      }
      // One DTO per AttributeType: a second build for the same key returns the cached object even
      // if a different entity type is passed.
      AttributeDTO dto = this.extent.get(attr);
      if (dto == null) {
        // Created before being cached, so a parent chain that loops back to this attribute would
        // recurse without end.
        dto = new AttributeDTO(this, typeFactory, et, attr);
        this.extent.put(attr, dto);
      }
      return dto;
    }

  }

  /**
   * Constructs an attribute DTO from the given attribute type.
   * 
   * @param factory the factory used to build the parent attribute.
   * @param typeFactory the factory used to build the data type.
   * @param et the owning entity type.
   * @param attr the attribute type to copy.
   */
  private AttributeDTO(Factory factory, DataTypeDTO.Factory typeFactory, EntityTypeDTO et, AttributeType attr) {
    this.setId(attr.getId());

    this.name = attr.getName();
    this.entityType = et;
    this.dataType = typeFactory.build(attr.getDataType());
    this.length = attr.getDataTypeLength();
    this.label = attr.getLabel();
    this.description = attr.getDescription();
    this.constraint = attr.getConstraint();
    this.requiredFlag = attr.getRequiredFlag();
    this.readonlyFlag = attr.getReadOnlyFlag();
    // Parent attributes are built through the same factory, so shared parents resolve to one
    // cached instance; a null parent stays null.
    this.parentAttr = factory.build(et, attr.getParent());
    this.encryptedFlag = attr.getEncryptFlag();
    this.searchDisplayOrder = attr.getSearchDisplayOrder();
  }

  /** Constructs a default attribute object with all fields null or defaulted (N/A false) */
  public AttributeDTO() {
    super();
  }

  private String name = "ATTRIBUTE";
  private EntityTypeDTO entityType;
  private DataTypeDTO dataType;
  private Integer length;
  private String label;
  private String description;
  private String constraint;
  /**
   * Flags default to 'N' for attributes made with the public constructor.
   */
  private Character requiredFlag = 'N';
  private Character readonlyFlag = 'N';
  private AttributeDTO parentAttr;
  private Character encryptedFlag = 'N';
  private Integer searchDisplayOrder = 0;

  /** Get attribute name. */
  public String getName() {
    return this.name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public EntityTypeDTO getEntityType() {
    return this.entityType;
  }

  public void setEntityType(EntityTypeDTO type) {
    this.entityType = type;
  }

  public DataTypeDTO getDataType() {
    return this.dataType;
  }

  public void setDataType(DataTypeDTO type) {
    this.dataType = type;
  }

  public Integer getLength() {
    return this.length;
  }

  public void setLength(Integer length) {
    this.length = length;
  }

  @Override
  public String getLabel() {
    // A blank label falls back to the name, which defaults to "ATTRIBUTE".
    return StringUtils.isBlank(this.label) ? this.name : this.label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getDescription() {
    // Never returns null; a missing description reads as an empty string.
    return null == this.description ? "" : this.description;
  }

  public void setDescription(String desc) {
    this.description = desc;
  }

  public String getConstraint() {
    return this.constraint;
  }

  public void setConstraint(String cons) {
    this.constraint = cons;
  }

  public Character getRequiredFlag() {
    return this.requiredFlag;
  }

  public void setRequiredFlag(Character req) {
    this.requiredFlag = req;
  }

  public Character getReadOnlyFlag() {
    return this.readonlyFlag;
  }

  public void setReadOnlyFlag(Character ro) {
    this.readonlyFlag = ro;
  }

  public AttributeDTO getParent() {
    return this.parentAttr;
  }

  public Character getEncryptFlag() {
    return this.encryptedFlag;
  }

  public void setEncryptFlag(Character enc) {
    this.encryptedFlag = enc;
  }

  public Integer getSearchDisplayOrder() {
    return searchDisplayOrder;
  }

  public void setSearchDisplayOrder(Integer searchDisplayOrder) {
    this.searchDisplayOrder = searchDisplayOrder;
  }

  /**
   * An attribute counts as flux exactly when it has a parent attribute.
   */
  public boolean isFluxAttribute() {
    return this.parentAttr != null;
  }

  @Override
  public String toString() {
    return name + "[id=" + getId() + "]";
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
    AttributeDTO other = (AttributeDTO) obj;
    // Attributes without an id never equal another object, not even another id-less one, only
    // themselves.
    if (null == this.getId() || null == other.getId())
      return false;
    if (!getId().equals(other.getId()))
      return false;
    return true;
  }
}
