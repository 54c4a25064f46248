/*
 * Converts an entity type from the MDM model into a transfer object. The object keeps its own
 * scalar copies and only the id of its parent. It also holds the non-retired attributes with one
 * level of non-retired children, the remediation attribute names, and the tools visible to the
 * caller's user groups. Construction goes through Factory, which returns null for a null type and
 * otherwise runs the private constructor. That constructor calls the factory again for the parent,
 * so the whole parent chain is walked up to the root. Equality and hashing use only the inherited
 * id.
 */
package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.EntityTypeRemediationAttributes;
import com.ralnoro.dm.mdm.model.EntityTypeTool;
import com.ralnoro.dm.mdm.model.EntityTypeToolGroup;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.Function;
import com.ralnoro.dm.model.util.ObjectUtils;
import com.ralnoro.dm.model.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

/**
 * Defines an entity type instance that corresponds to an entity type in the MDM specification.
 */
public class EntityTypeDTO extends ModelObjectImpl {
    /**
     * Passed into the constructor so that parents are converted by the same factory and the same
     * attribute factory.
     */
    public static class Factory {
        /**
         * A null type gives null, which is also what ends the recursive walk up the parent chain.
         */
        public EntityTypeDTO build(EntityType et, AttributeTypeDTO.Factory attrFactory, Collection<String> userGroups) {
            return et != null ? new EntityTypeDTO(this, et, attrFactory, userGroups) : null;
        }
    }

    /**
     * Orders by sort order only, compared through ObjectUtils.compareTo; no other field breaks
     * ties.
     */
    public static final Comparator<EntityTypeDTO> SORT_ORDER_COMPARATOR = new Comparator<EntityTypeDTO>() {
        @Override
        public int compare(EntityTypeDTO arg1, EntityTypeDTO arg2) {
            return ObjectUtils.compareTo(arg1.getSortOrder(), arg2.getSortOrder());
        }
    };

    private String type;
    private String label;
    private String description;
    private Integer sortOrder;
    private Integer parentId;
    private boolean abst;
    private Integer attrLabelId;

    /**
     * Leaves every field unset and the three lists empty, for filling through the setters.
     */
    public EntityTypeDTO() {
    }

    /**
     * Creates fresh factories on each call; a null type gives null.
     */
    public static EntityTypeDTO asEntityTypeDTO(EntityType et, Collection<String> userGroups)
    {
         Factory etFactory = new Factory();
         return etFactory.build(et, new AttributeTypeDTO.Factory(), userGroups);
    }

    /**
     * Each attribute DTO built below receives this object as its owner.
     */
    private EntityTypeDTO(Factory factory, EntityType et, AttributeTypeDTO.Factory attrFactory, Collection<String> userGroups) {
        setId(et.getId());
        this.type = et.getType();
        this.label = et.getLabel();
        this.description = et.getDescription();
        this.sortOrder = et.getSortOrder();
        this.abst = et.isAbstractType();

        // Converting the parent builds a complete DTO for it, with its own attributes, tools and
        // parent, yet only its id is kept here.
        EntityTypeDTO parent = factory.build(et.getParent(), attrFactory, userGroups);
        this.parentId = parent != null ? parent.getId() : null;

        this.attrLabelId = et.getAttrLabelId();

        // A retired attribute is dropped together with all of its children, including live ones.
        // Only one level of children is copied.
        for (AttributeType at : et.getAttributes()) {
            if (at.isRetired()) {
                continue;
            }

            AttributeTypeDTO atDTO = attrFactory.build(this, at);
            attributes.add(atDTO);

            for (AttributeType childAt : at.getChildren()) {
                if (childAt.isRetired()) {
                    continue;
                }
 
                atDTO.getChildren().add(attrFactory.build(this, childAt));
            }
        }

        addToolsBasedOnRoles(et, userGroups);

        // Names land in fixed positions one to three, and an unset slot becomes "" so the later
        // slots keep their index. For example, attr1 "CITY", attr2 unset and attr3 "ZIP" give
        // ["CITY", "", "ZIP"]. When the type has no remediation attributes, nothing is added and
        // the list stays empty.
        EntityTypeRemediationAttributes etRemediationAttributes = et.getRemediationAttributes();
        if (null != etRemediationAttributes) {
            AttributeType at = etRemediationAttributes.getAttr1();
            remediationAttributes.add(null != at ? at.getName() : "");
            at = etRemediationAttributes.getAttr2();
            remediationAttributes.add(null != at ? at.getName() : "");
            at = etRemediationAttributes.getAttr3();
            remediationAttributes.add(null != at ? at.getName() : "");
        }
    }

    /**
     * A tool is added when one of its active associations (state other than 'N') names a group in
     * userGroups, or when it has no active association at all. Example: three associations, two
     * with 'N' and one active for group "ops". A user only in "dev" gives retiredCount 2 and 3 - 2
     * = 1, so the tool is left out. With null userGroups, only tools lacking active associations
     * are added.
     */
    private void addToolsBasedOnRoles(EntityType et, Collection<String> userGroups)
    {
        for (EntityTypeTool aTool : et.getAllTools()) {
            boolean foundToolGroupAssoc = false;
            int retiredCount = 0;
            for (EntityTypeToolGroup groupAssoc : et.getAllToolGroupAssociationsById(aTool.getId())) {
                // The break after a match stops counting, but the found flag then skips the check
                // below, so a tool is added at most once.
                if (('N' == groupAssoc.getIsActive()))
                    retiredCount++;
                else if ( userGroups != null && userGroups.contains(groupAssoc.getGroup())) {
                    foundToolGroupAssoc = true;
                    getTools().add(new EntityTypeToolDTO(aTool));
                    break;
                }

            }
            // A tool without any active group association is available to everyone
            if (!foundToolGroupAssoc && et.getAllToolGroupAssociationsById(aTool.getId()).size() - retiredCount == 0) {
                getTools().add(new EntityTypeToolDTO(aTool));
            }
        }
    }
    
    /**
     * Returns the entity type unique typeId.
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type unique typeId.
     * @param type
     */
    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String getLabel() {
        // Falls back to the type when the label is blank.
        return StringUtils.isBlank(label) ? type : label;
    }

    /**
     * Sets the label.
     * @param label
     */
    public void setLabel(String label) {
        this.label = label;
    }
    
    /**
     * Returns the description
     * @return String
     */
    public String getDescription() {
        // Never returns null; an unset description reads as "".
        return description == null ? "" : description;
    }

    /**
     * Sets the description.
     * @param desc
     */
    public void setDescription(String desc) {
        description = desc;        
    }

    /**
     * Returns the sort order.
     * @return the sortOrder
     */
    public Integer getSortOrder() {
        return sortOrder;
    }

    /**
     * Sets the sort order.
     * @param order
     */
    public void setSortOrder(Integer order) {
        sortOrder = order;
    }

    public Integer getParentId() {
        return parentId;
    }

    /**
     * Sets the parent type
     * @param parentId
     */
    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public boolean isAbstract() {
        return abst;
    }

    /**
     * Sets the value as an abstract type.
     * @param abst
     */
    public void setAbstract(boolean abst) {
        this.abst = abst;
    }

    public Integer getAttrLabelId() {
        return attrLabelId;
    }

    /**
     * Sets the attribute that is to be used as a label.
     * @param attrId
     */
    public void setAttrLabelId(Integer attrId) {
        this.attrLabelId = attrId;
    }

	/*
	 * ATTRIBUTE TYPES 
	 */
	
    private List<AttributeTypeDTO> attributes = new ArrayList<AttributeTypeDTO>();

    /**
     * Returns the live list of top-level attributes, so changes through it alter this object.
     */
    public Collection<AttributeTypeDTO> getAttributeTypes() {
        return attributes;
    }

    /**
     * Copies into the existing list instead of replacing it, so a collection obtained earlier from
     * getAttributeTypes sees the new contents. The list is cleared before adding.
     */
    public void setAttributeTypes(Collection<AttributeTypeDTO> attrs) {
        attributes.clear();
        attributes.addAll(attrs);
    }

    /**
     * A blank name returns null without searching. Otherwise the name is matched against top-level
     * attributes ignoring case; children are not searched.
     */
    public AttributeTypeDTO getAttributeTypeByName(String name) {
        return StringUtils.isBlank(name) ? null : (AttributeTypeDTO)CollectionUtils.first(getAttributeTypes(), new Function<Boolean, AttributeTypeDTO>() {
            @Override
            public Boolean eval(AttributeTypeDTO attr) {
                return name.equalsIgnoreCase(attr.getName());
            }
        });
    }

    /**
     * Returns a flattened list of the attributes and their inner attributes.
     * 
     * @return all inner attributes with parent
     */
    public Collection<AttributeTypeDTO> getAttributeTypesAsFlatList() {
    	// Lists each top-level attribute followed by its direct children. For example, A with
    	// children A1 and A2, then B, gives [A, A1, A2, B]. Deeper levels are not visited, and a
    	// new list is built on each call.
    	Collection<AttributeTypeDTO> attrAsFlatList = new ArrayList<AttributeTypeDTO>();
    	for (AttributeTypeDTO attrType : this.attributes) {
    		attrAsFlatList.add(attrType);
    		for (AttributeTypeDTO attrTypeChild : attrType.getChildren()) {
    			attrAsFlatList.add(attrTypeChild);
    		}
    	}
    	return attrAsFlatList;
    }

	public AttributeTypeDTO getLabelAttributeType() {
        for(AttributeTypeDTO anAttr : getAttributeTypes()){
            // Only top-level attributes are searched. An unset attrLabelId matches no attribute.
            if(attrLabelId != null && attrLabelId.equals(anAttr.getId())) {
                return anAttr;
            }
        }
		return null;
	}

    /*
     * REMEDIATION ATTRIBUTES
     */

    private List<String> remediationAttributes = new ArrayList<String>();

    /**
     * Returns the live list; the setter below stores the caller's list itself instead of copying
     * it.
     */
    public List<String> getRemediationAttributes() {
        return remediationAttributes;
    }

    public void setRemediationAttributes( List<String> remediationAttributes ) {
        this.remediationAttributes = remediationAttributes;
    }

    /*
     * TOOLS
     */

    private List<EntityTypeToolDTO> tools = new ArrayList<EntityTypeToolDTO>();

    public Collection<EntityTypeToolDTO> getTools() {
        return tools;
    }

    /**
     * Copies into the existing list, unlike setRemediationAttributes.
     */
    public void setTools(Collection<EntityTypeToolDTO> tools) {
        this.tools.clear();
        this.tools.addAll(tools);
    }

    @Override
    public String toString() {
        return type + "[id="+getId() + "]";
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash depends only on the id, matching equals; an object without an id hashes to 31 *
        // 1 + 0 = 31.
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
        EntityTypeDTO other = (EntityTypeDTO) obj;

        // An object without an id is equal only to itself, through the identity check above.
        if (null != getId() && null != other.getId()) {
            if ( ! getId().equals(other.getId()))
                return false;
        } else {
            return false;		// Entities without an id are never equal
        }

        return true;
    }
}
