/*
 * Links an entity type to a source system as a transfer object. It copies the two ids and the
 * active and pull flags, and filters the source's tools by the caller's user groups. It copies
 * every tool group association without filtering. Two instances are equal when their entity type
 * id and source system id match, regardless of the inherited id. The association collection can be
 * edited afterwards through the add, clear and lookup methods.
 */
package com.ralnoro.dm.mdm.model.instance;

import com.ralnoro.dm.mdm.model.EntityTypeSource;
import com.ralnoro.dm.mdm.model.SourceTool;
import com.ralnoro.dm.mdm.model.SourceToolGroup;
import com.ralnoro.dm.model.impl.ModelObjectImpl;
import com.ralnoro.dm.model.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collection;

/**
 * DTO class for EntityTypeSource.
 *
 */
public class EntityTypeSourceDTO extends ModelObjectImpl {
  
    private Integer entityTypeId;
    private Integer sourceSystemId;
    /**
     * Both flags start at 'Y' for objects made with the no-argument constructor.
     */
    private Character isActive = 'Y';
    private Character pullOption = 'Y';
    private Collection<SourceToolDTO> tools = new ArrayList<SourceToolDTO>();
    private Collection<SourceToolGroupDTO> toolGroupAssociations = new ArrayList<SourceToolGroupDTO>();    

    public EntityTypeSourceDTO() 
    {    
    }

    /**
     * Tools are filtered against the source's own associations, so the association list copied
     * afterwards does not affect which tools appear.
     */
    public EntityTypeSourceDTO(EntityTypeSource value, Collection<String> userGroups)
    {
        setId(value.getId());
        setEntityTypeId(value.getEntityTypeId());
        setSourceSystemId(value.getSourceSystemId());
        setIsActive(value.getIsActive());
        setPullOption(value.getPullOption());
        addToolsBasedOnRoles(value, userGroups);

        for ( SourceToolGroup toolGroup : value.getToolGroupAssociations()) {
            toolGroupAssociations.add(new SourceToolGroupDTO(toolGroup));
        }
    }

    /**
     * Same rule as for entity types: a tool is added when an active association (state other than
     * 'N') names one of userGroups, or when it has no active association at all. With null
     * userGroups, only the second case can apply.
     */
    private void addToolsBasedOnRoles(EntityTypeSource etSource, Collection<String> userGroups)
    {
        for (SourceTool aTool : etSource.getTools()) {
            boolean foundToolGroupAssoc = false;
            int retiredCount = 0;
            for (SourceToolGroup groupAssoc : etSource.getToolGroupAssociationById(aTool.getId())) {
                if (('N' == groupAssoc.getIsActive() ))
                    retiredCount++;
                else if (userGroups != null && userGroups.contains(groupAssoc.getGroup())) {
                    foundToolGroupAssoc = true;
                    getTools().add(new SourceToolDTO(aTool));
                    break;
                }
            }
            // A tool without any active group association is available to everyone
            if (!foundToolGroupAssoc && etSource.getToolGroupAssociationById(aTool.getId()).size() - retiredCount == 0)
                getTools().add(new SourceToolDTO(aTool));
        }
    }    
    
    public Integer getSourceSystemId() {
        return sourceSystemId;
    }

    
    public void setSourceSystemId(Integer ssId) {
        this.sourceSystemId = ssId;
    }

    public Integer getEntityTypeId() {
        return this.entityTypeId;
    }

    public void setEntityTypeId(Integer etId) {
        this.entityTypeId = etId;
    }

    public Character getIsActive() {
        return isActive;
    }

    public void setIsActive(Character isActive) {
        this.isActive = isActive;
    }

    public Character getPullOption() {
        return pullOption;
    }

    public void setPullOption(Character pullOption) {
        this.pullOption = pullOption;
    }

    /**
     * The label is the toString text, built from the two ids.
     */
    @Override
    public String getLabel() {
        return toString();
    }
    
    @Override
    public String toString() {
        return "EntityTypeSourceDTO [entityTypeId=" + getEntityTypeId() + " sourceSystemId=" + getSourceSystemId() + "]";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The hash uses the same two ids as equals, each null counted as 0; for example, both null
        // give 31 * (31 * 1 + 0) + 0 = 961.
        result = prime * result + ((getEntityTypeId() == null) ? 0 : getEntityTypeId().hashCode());
        result = prime * result + ((getSourceSystemId() == null) ? 0 : getSourceSystemId().hashCode());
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
        EntityTypeSourceDTO other = (EntityTypeSourceDTO) obj;
        // Compares only the source system and entity type ids; flags, tools and associations are
        // ignored.
        if (!getSourceSystemId().equals(other.getSourceSystemId()) ||
            !getEntityTypeId().equals(other.getEntityTypeId()))
            return false;
        return true;
    }
    
    
    /**
     * Returns a list of associated entity type source tools.
     * 
     * @return tools - collection of associated tools
     */
    public Collection<SourceToolDTO> getTools() 
    {
        return tools;
    }

    public void setTools( Collection<SourceToolDTO> tools )
    {
        // Stores the given collection itself, so later changes to it show here.
        this.tools = tools;
    }

    /**
     * Removes all of the tool group associations from the entity type source.
     */
    public void clearToolGroupAssociations()
    {
        toolGroupAssociations.clear();
    }

    /**
     * Returns a list of associated source system tool groups.
     * 
     * @return toolGroupAssociations - collection of associated tool groups
     */
    public Collection<SourceToolGroupDTO> getToolGroupAssociations() 
    {
        return toolGroupAssociations;
    }

    public void setToolGroupAssociations( Collection<SourceToolGroupDTO> toolGroupAssociations )
    {
        // Stores the given collection itself, so later adds and clears act on the caller's
        // collection.
        this.toolGroupAssociations = toolGroupAssociations;
    }

    /**
     * Adds a tool group association unless it is already present.
     * 
     * @param tg - the source system tool group
     * @throws IllegalArgumentException if the tool group association is null
     */
    public void addToolGroupAssociation( SourceToolGroupDTO tg )
    {
        // Null is rejected before the duplicate check.
        if (null == tg) {
            throw new IllegalArgumentException("Cannot add null group association");
        }
        
        // Duplicates are skipped as judged by CollectionUtils.contains, so adding the same
        // association twice keeps one entry.
        if (CollectionUtils.contains(getToolGroupAssociations(), tg) == false) {
            toolGroupAssociations.add( tg );
        }
    }

    /**
     * Returns a list of associated source system tool groups belonging to a specific tool. 
     * 
     * @return tgResult - collection of associated tool groups
     */
    public Collection<SourceToolGroupDTO> getToolGroupAssociationById( Integer toolId ) {
        // Scans the current associations in order and returns a new list, empty when nothing
        // matches. Changing the result leaves this object untouched.
        Collection<SourceToolGroupDTO> tgResult = new ArrayList<SourceToolGroupDTO>();
        for (SourceToolGroupDTO tg : toolGroupAssociations) {
            if (tg.getAssociatedId().equals(toolId)) {
                tgResult.add(tg);
            }
        }
        return tgResult;
    }

   
}
