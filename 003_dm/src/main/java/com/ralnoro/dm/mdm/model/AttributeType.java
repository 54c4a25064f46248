package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.database.Temporal;
import com.ralnoro.dm.database.TemporalType;
import com.ralnoro.dm.database.Transient;
import com.ralnoro.dm.model.util.ObjectUtils;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * A Java representation of a metadata attribute.  Attributes are assigned
 * on a per-entity-type basis and include information and rules that all
 * instances of the attribute must conform to.
 *
 * Attribute information is stored in the MDM_ATTRS table with the column
 * MDM_ATTR_ID as a primary key
 *
 */
@Entity
@Table( name="MDM_ATTRS" )
public class AttributeType
    extends AbstractAttributeType {

    /** column name for the entity type ID as part of the MDM_ATTRS table */
    public static final String MDM_ENTITY_TYPE_ID  = "MDM_ENTITY_TYPE_ID";
    /** column name for the entity ID as part of the attribute table meta table */
    public static final String MDM_ENTITY_ID       = "MDM_ENTITY_ID";
    /** column name for the cluster ID as part of the attribute table meta table */
    public static final String MDM_CLUSTER_ID      = "MDM_ENTITY_CLUSTER_ID";
    /** column name for the source systemID as part of the attribute table meta table */
    public static final String MDM_SRC_SYS_ID      = "MDM_SRC_SYS_ID";
    /** column name for the source system record ID as part of the attribute table meta table */
    public static final String MDM_SRC_SYS_REC_ID  = "MDM_SRC_SYS_REC_ID";
    /** column name for the language ID as part of the attribute table meta table */
    public static final String MDM_LANGUAGE_ID     = "MDM_LANGUAGE_ID";
    /** column name for the valid to date as part of the attribute table meta table */
    public static final String MDM_VALID_TO_DTTM   = "MDM_VALID_TO_DTTM";
    /** column name for the valid from date as part of the attribute table meta table */
    public static final String MDM_VALID_FROM_DTTM = "MDM_VALID_FROM_DTTM";

    /** entity type for the attribute as stored in the MDM_ATTRS table */
    private Integer     entityTypeId;

    /** the profile for the attribute */
    private Profile     profile = new Profile();

    /** flag is the attribute required, by default not so set to "no" */
    private Character   required    = 'N';
    
    /** position of this attribute in the search screen */
    private Integer     searchDisplayOrder = 0;
    
    /** position of this attribute in the detailed table */
    private Integer     tableDisplayOrder = 0;
    
    /** position of this attribute in the entity cluster table */
    private Integer     clusterDisplayOrder = 0;
    
    /** position of this attribute in the form screen */
    private Integer     formDisplayOrder = 0;
    
    /** position of this attribute in the detailed preview */
    private Integer     previewDisplayOrder = 0;
    
	/**
	 * Held in memory only; the persisted link is parentId.
	 */
	private AttributeType parentAttr;

	private Set<AttributeType> children = new HashSet<AttributeType>();
	
	/**
	 * Persisted as MDM_PARENT_ATTR_ID. A non-null value alone marks the attribute as flux, even
	 * when no parent object is set.
	 */
	private Integer parentId;
	
    /**
     * Get the entity type ID for the attribute.
     * @return the entity type ID of the attribute
     */
    @Column(name="MDM_ENTITY_TYPE_ID")
    public Integer getEntityTypeId() {
        return entityTypeId;
    }

    /**
     * Set the entity type of the attribute
     * @param entityTypeId the entity type of the attribute
     */
    public void setEntityTypeId( Integer entityTypeId ) {
        this.entityTypeId = entityTypeId;
    }

    /**
     * Get the profile ID for the attribute
     * @return the profile ID of the attribute
     */
    @Column(name="MDM_ATTR_PROFILE_ID")
    public Integer getProfileId() {
        // With no profile object the ID reads as null.
        return (null != profile) ? profile.getId() : null;
    }

    /**
     * Set the profileID of the attribute
     * @param profileId the profile ID of the attribute
     * @return the ID of the profile to which the attribute is set
     */
    public Integer setProfileId( Integer profileId ) {
        // The profile is created lazily so that loading the ID column always has somewhere to
        // store it. The argument is returned unchanged.
        if( null == profile ) {
            profile = new Profile();
        }
        profile.setId( profileId );

        return profileId;
    }

    /**
     * Get the attribute profile
     * @return the profile of the attribute
     */
    public Profile getProfile() {
		return profile;
	}

    /**
     * Set the attribute profile to this object
     * @param profile the profile to use for this attribute
     * @see #getProfile()
     */
	public void setProfile(Profile profile) {
		this.profile = profile;
	}

    /**
     * Returns the required flag for the attribute (e.g. required = Y)
     * @return <code>'Y'</code> if the attribute is required for the entity otherwise <code>'N'</code>
     */
    @Column(name="MDM_REQUIRED")
    public Character getRequiredFlag() {
        return required;
    }

    /**
     * Sets the required flag for the attribute
     * @param required <code>'Y'</code> if the attribute is required for the entity otherwise <code>'N'</code>
     */
    public void setRequiredFlag( Character required ) {
        this.required = required;
    }
    
    /**
     * Get the search display order for this attribute
     * @return search display order
     */
    public Integer getSearchDisplayOrder() {
        return this.searchDisplayOrder;
    }
    
    /**
     * Set the search display order for this attribute
     * @param value search display order
     */
    public void setSearchDisplayOrder(Integer value) {
        this.searchDisplayOrder = value;
    }
    
    /**
     * Get the table display order for this attribute
     * @return table display order
     */
    public Integer getTableDisplayOrder() {
        return this.tableDisplayOrder;
    }
    
    /**
     * Set the table display order for this attribute
     * @param value table display order
     */
    public void setTableDisplayOrder(Integer value) {
        this.tableDisplayOrder = value;
    }
    
    /**
     * Get the cluster detail display order for this attribute
     * @return cluster detail display order
     */
    public Integer getClusterDisplayOrder() {
        return this.clusterDisplayOrder;
    }
    
    /**
     * Set the cluster detail display order for this attribute
     * @param value cluster detail display order
     */
    public void setClusterDisplayOrder(Integer value) {
        this.clusterDisplayOrder = value;
    }
    
    /**
     * Get the form display order for this attribute
     * @return form display order
     */
    public Integer getFormDisplayOrder() {
        return this.formDisplayOrder;
    }
    
    /**
     * Set the form display order for this attribute
     * @param value form display order
     */
    public void setFormDisplayOrder(Integer value) {
        this.formDisplayOrder = value;
    }
    
    /**
     * Get the preview record display order for this attribute
     * @return preview record display order
     */
    public Integer getPreviewDisplayOrder() {
        return this.previewDisplayOrder;
    }
    
    /**
     * Set the preview record display order for this attribute
     * @param value preview record display order
     */
    public void setPreviewDisplayOrder(Integer value) {
        this.previewDisplayOrder = value;
    }

    /**
     * Gets the ID of the parent attribute for Flux attributes
     * @return Parent attribute ID, or null if this attribute is not a flux attribute
     */
    @Column(name = "MDM_PARENT_ATTR_ID")
    public Integer getParentId() {
        return parentId;
    }

    /**
     * Sets the parent attribute ID for this attribute (for Flux attributes only)
     * @param parent Parent attribute ID value, or null for an attribute which is not a flux attribute
     * @return the parent attribute ID that was set
     */
    public Integer setParentId(Integer parent) {
        parentId = parent;
        return parent;
    }

    /**
     * Gets the parent attribute for Flux attributes (not persisted)
     * @return Parent attribute, or null if this attribute is not a flux attribute
     */
    @Transient
    public AttributeType getParent() {
        return parentAttr;
    }

    /**
     * Sets the parent attribute for this attribute (for Flux attributes only)
     * @param parent Parent attribute, or null for an attribute which is not a flux attribute
     */
    public void setParent(AttributeType parent) {
        parentAttr = parent;
        // Only a non-null parent updates parentId. Passing null clears the object but keeps the
        // old ID, so isFluxAttribute stays true.
        if (null != parentAttr) {
            setParentId(parent.getId());
        }
    }

    /**
     * Gets the children attributes (not persisted)
     * @return Child attribute set
     */
    @Transient
    public Set<AttributeType> getChildren() {
        return children;
    }

    /**
     * Sets the chidren attributes
     * @param children Set of child attributes, or empty set
     */
    public void setChildren(Set<AttributeType> children) {
        this.children = children;
    }
    
    /**
     * True if either the parent object or the persisted parent ID is present.
     */
    public boolean isFluxAttribute() {
    	return this.parentAttr != null || this.parentId != null;
    }

    /**
     * Flux attributes retire no later than their parent attribute.
     */
    @Override
    @Column(name="MDM_VALID_TO_DTTM")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getValidTo() {
        Date retireDate = super.getValidTo();
        // With only a parent ID loaded and no parent object, the parent's date is unknown, so the
        // attribute's own date is returned.
        if (!isFluxAttribute() || parentAttr == null){
        	return retireDate;
        }
        
        Date parentDate = parentAttr.getValidTo();
        
        // A null date means no retirement on that side, so the other date wins.
        if (parentDate == null){
        	return retireDate;
        }
        
        if (retireDate == null){
        	return parentDate;
        }
        
        // The earlier date is returned. For example, a parent date of March 1 and an own date of
        // June 1 yield March 1.
        return ObjectUtils.compareTo(parentDate, retireDate) <= 0 ? parentDate : retireDate;
    }

	@Override
	public String toString() {
		// Used for logs only. Equality does not depend on the name.
		return "AttributeType [" + this.getName() + " " + "id=" + this.getId() + "]";
	}

    @Override
    public int hashCode() {
    	final int prime = 31;
        int result = 1;
        // Hash is based on the ID alone. Every unsaved attribute hashes to 31, and the hash
        // changes once an ID is assigned, so assign IDs before storing attributes in a hash set
        // such as children.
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
        AttributeType other = (AttributeType) obj;
        // Two different instances with a null ID are never equal, so unsaved attributes do not
        // collapse into one set entry. An instance is still equal to itself.
        if ( null == this.getId() || null == other.getId() ) {
            return false;
        }
        else if (!this.getId().equals(other.getId())) {
            return false;
        } 
        return true;
    }

}
