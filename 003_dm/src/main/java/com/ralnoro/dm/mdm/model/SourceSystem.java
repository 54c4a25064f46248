package com.ralnoro.dm.mdm.model;

import com.ralnoro.dm.database.Column;
import com.ralnoro.dm.database.Entity;
import com.ralnoro.dm.database.Generated;
import com.ralnoro.dm.database.Id;
import com.ralnoro.dm.database.Table;
import com.ralnoro.dm.database.Temporal;
import com.ralnoro.dm.database.TemporalType;
import com.ralnoro.dm.mdm.model.impl.MetaModelObjectImpl;
import com.ralnoro.dm.model.util.ObjectUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

@Entity
@Table(name = "MDM_SRC_SYS")
public class SourceSystem extends MetaModelObjectImpl {

    private String label;

    private String description;

    private String  path;

    private String  contact;

    private Collection<EntityTypeSource> entityTypeSources = new ArrayList<EntityTypeSource>();

    public SourceSystem() {
    }

    public SourceSystem(String name) {
        label = name;
    }

    public SourceSystem(String name, String description, boolean staged) {
        label = name;
        this.description = description;
    }

    @Override
    @Id
    @Column(name = "MDM_SRC_SYS_ID")
    public Integer getId() {
        return super.getId();
    }

    @Override
    @Column(name = "MDM_SRC_SYS_NAME")
    public String getLabel() {
        return label;
    }

    @Override
    public void setLabel(String label) {
        this.label = label;
    }

    @Column(name = "MDM_SRC_SYS_DESC")
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @Column(name = "MDM_SRC_SYS_PATH")
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @Column(name = "CONTACT")
    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    @Override
    @Generated
    @Column(name = "MDM_VALID_FROM_DTTM")
    @Temporal(TemporalType.TIMESTAMP)
    public Date getValidFrom() {
        return super.getValidFrom();
    }

    @Override
    public String toString() {
        return "Source System [" + label + " id=" + getId() + "]";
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
        SourceSystem other = (SourceSystem) obj;
        if (null != this.getId() && null != other.getId()) {
            if (!this.getId().equals(other.getId()))
                return false;
            else
                return true;
        }
        else
            return false;
    }

    /**
     * @return the entityTypeSources
     */
    public Collection<EntityTypeSource> getEntityTypeSources() {
        return entityTypeSources;
    }

    /**
     * @param ets
     *            the entityTypeSources to set
     */
    public void setEntityTypeSources(Collection<EntityTypeSource> ets) {
        entityTypeSources = ets;
    }

    public void clearEntityTypeSources() {
        entityTypeSources.clear();
    }

    public void addEntityTypeSource(EntityTypeSource ets) {
        if (null == ets) {
            throw new IllegalArgumentException("Cannot add null entity type source");
        }

        if (!ObjectUtils.equals(getId(), ets.getSourceSystemId())) {
            throw new IllegalArgumentException("Cannot add entity type source to another source system");
        }

        entityTypeSources.add(ets);
    }

    public void removeEntityTypeSource(EntityTypeSource ets) {
        if (null == ets) {
            throw new IllegalArgumentException("Cannot remove null entity type source");
        }

        if (!ObjectUtils.equals(getId(), ets.getSourceSystemId())) {
            throw new IllegalArgumentException("Cannot remove entity type source from another source system");
        }

        entityTypeSources.remove(ets);
    }

    /**
     * Get all tools of the entity type sources of this source system.
     * 
     * @return all entity type source tools associated to this source system
     */
    public Collection<SourceTool> getEntityTypeSourceTools() {
        Collection<SourceTool> tools = new ArrayList<SourceTool>();
        for (EntityTypeSource ets : getEntityTypeSources()) {
            tools.addAll(ets.getTools());
        }
        return tools;
    }

    public Collection<SourceToolGroup> getEntityTypeSourceToolGroupAssociations() {
        Collection<SourceToolGroup> toolGroups = new ArrayList<SourceToolGroup>();
        for (EntityTypeSource ets : getEntityTypeSources()) {
            toolGroups.addAll(ets.getToolGroupAssociations());
        }
        return toolGroups;
    }

}
