package com.ralnoro.dm.mdm.tools;

import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.ClusterCondition;
import com.ralnoro.dm.mdm.model.EntityType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * This class extends the EntityType class to include flux attributes
 * It has a DF dictionary with all flux attribute entries grouped by base attribute
 */
public class EntityTypeImplWithChildren extends EntityType {

    /*
     * Attribute tree is hash map of base attributes and its associated flux attributes
     */
    private Map<AttributeType, Collection<AttributeType>> attributeInheritanceMap;

    /**
     * Creates an empty entity type with an empty flux attribute tree
     */
    EntityTypeImplWithChildren() {
        attributeInheritanceMap = new HashMap<AttributeType, Collection<AttributeType>>();

    }

    /**
     * Copy constructor for Flux Attributes. This copies the description, id, parent, type,
     * attributes and cluster criteria from an existing entity
     * @param entity - An existing model
     */
    EntityTypeImplWithChildren(EntityType entity) {
        // The flux tree starts empty here; constructDFAttributeTree must be called to fill it.
        attributeInheritanceMap = new HashMap<AttributeType, Collection<AttributeType>>();

        // Copy parent
        this.setDescription(entity.getDescription());
        this.setId(entity.getId());
        this.setParent(entity.getParent());
        this.setType(entity.getType());

        // Copy attributes
        for (AttributeType attribute : entity.getAttributes()) {
            // Attributes and criteria are added by reference, so the copy shares them with the
            // source entity.
            this.addAttribute(attribute);
        }

        // Copy cluster criteria
        for (ClusterCondition condition : entity.getClusterCriteria()) {
            this.addClusterCriteria(condition);
        }

    }

    /*
     * Construct Flux attribute Tree that maps each base attribute to its active flux attributes
     **/
    public void constructDFAttributeTree() {
        Collection<AttributeType> children;

        // The map is rebuilt from scratch on each call, so repeated calls do not duplicate
        // children.
        attributeInheritanceMap.clear();
        for (AttributeType attribute : this.getAttributes()) {

            // Continue only with active and flux attributes
            if (attribute.isRetired() || !attribute.isFluxAttribute()) {
                continue;
            }

            // Flux attributes are grouped by parent object, so lookups rely on AttributeType
            // equality and hashing. A null parent becomes its own key.
            AttributeType parent = attribute.getParent();
            // If already in map, add to list
            if (attributeInheritanceMap.containsKey(parent)) {
                attributeInheritanceMap.get(parent).add(attribute);
            }
            else {
                // Construct new entry
                children = new ArrayList<AttributeType>();
                children.add(attribute);
                attributeInheritanceMap.put(parent, children);
            }
        }
    }

    /**
     * Check if an attribute is matchcode attribute
     * @param attribute
     * @return true if the attribute name ends with "MC"
     */
    public static boolean isMatchcodeAttr(AttributeType attribute) {
        // The test is case-sensitive and looks only at the suffix; a name that merely ends in "MC"
        // also counts.
        if (attribute.getName().endsWith("MC")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Check if an attribute is standardize attribute
     * @param attribute
     * @return true if the attribute name ends with "STND"
     */
    public static boolean isStandardizeAttr(AttributeType attribute) {
        if (attribute.getName().endsWith("STND")) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Accessor to return the map of base attributes to their flux attributes
     * @return map of base attribute to the collection of its flux attributes
     */
    public Map<AttributeType, Collection<AttributeType>> getAttributeInheritanceMap() {
        // This is the live map, not a copy, so it changes on the next constructDFAttributeTree
        // call.
        return attributeInheritanceMap;
    }

}
