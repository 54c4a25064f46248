/*
 * Loads the metadata visible to the calling principal and gathers it into one Metadata object.
 * Entity types are narrowed to the principal's groups first. That visible set then filters
 * relationship types, and the surviving relationship types filter hierarchy types, so the order of
 * steps inside run matters. Source systems receive the visible entity types as a map keyed by id,
 * and languages are converted without filtering. The DAOs are supplied through the setters before
 * the command runs.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.HierarchyTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.HierarchyLevel;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.mdm.model.Language;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.mdm.model.instance.HierarchyTypeDTO;
import com.ralnoro.dm.mdm.model.instance.LanguageDTO;
import com.ralnoro.dm.mdm.model.instance.Metadata;
import com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO;
import com.ralnoro.dm.mdm.model.instance.SourceSystemDTO;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.Function;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LoadMetadataCommand
    extends AbstractCommand
{
    /**
     * Replaced by a fresh Metadata at the start of each run and filled one section at a time, so
     * after a failure it keeps whichever sections were set before the exception.
     */
    private Metadata result;

    private EntityTypeDAO entityTypeDao;
    private RelationshipTypeDAO relationshipTypeDao;
    private SourceSystemDAO sourceSystemDao;
    private LanguageDAO languageDao;
    private HierarchyTypeDAO hierarchyTypeDao;

    public Metadata getResults() {
        return result;
    }

    protected void run() throws CommandException {
        result = new Metadata();

        try
        {
            // The full extent is read from offset 0 with Integer.MAX_VALUE as the limit, and only
            // then narrowed to the entity types the principal's groups allow.
            List<EntityType> entityTypeExtent = entityTypeDao.list(true, 0, Integer.MAX_VALUE, null, true,
                getDefaultLocale());

            List<EntityType> entityTypes = entityTypeDao.subsetEntityTypesBasedOnGroups(entityTypeExtent,
                getPrincipal().getGroups());

            // Gives the source system DTOs a lookup by entity type id; if two entity types shared
            // an id, the later one in the list would win.
            Map<Integer, EntityType> entityTypesMap = new HashMap<Integer, EntityType>();
            for (EntityType entityType: entityTypes) {
                entityTypesMap.put(entityType.getId(), entityType);
            }

            EntityTypeDTO.Factory etFactory = new EntityTypeDTO.Factory();
            final AttributeTypeDTO.Factory attrFactory = new AttributeTypeDTO.Factory();
            // Each visible entity type is turned into a DTO by the eval function below, which
            // shares one attribute factory and passes the principal's groups to the entity type
            // factory.
            result.setEntityTypes(CollectionUtils.forEach(entityTypes,
                new Function<EntityTypeDTO, EntityType>() {
                    @Override
                    public EntityTypeDTO eval(EntityType t) {
                        return etFactory.build(t, attrFactory, getPrincipal().getGroups());
                    }
                }));

            List<RelationshipType> relationshipTypes = relationshipTypeDao.list(true, 0, Integer.MAX_VALUE, null, true,
                getDefaultLocale());
            // Removes entries from relationshipTypes in place, so the DTO loop below and the
            // hierarchy filtering further down see only the relationship types that survived.
            subsetRelationshipTypesBasedOnRoles(relationshipTypes, entityTypes);
            // Convert all relationship types into publicly exposed DTOs
            List<RelationshipTypeDTO> relationshipTypeDTOs = new ArrayList<RelationshipTypeDTO>();
            for (RelationshipType relType: relationshipTypes) {
                RelationshipTypeDTO relTypeDTO = new RelationshipTypeDTO(relType);
                relationshipTypeDTOs.add(relTypeDTO);
            }

            result.setRelationshipTypes(relationshipTypeDTOs);

            List<SourceSystem> sources = sourceSystemDao.list(false, 0, Integer.MAX_VALUE, null, true,
                getDefaultLocale());
            List<SourceSystemDTO> sourceSystemDTOs = new ArrayList<SourceSystemDTO>();
            for (SourceSystem source: sources) {
                // Every listed source system becomes a DTO and none is skipped here; the entity
                // type map and the groups go into each DTO's constructor.
                SourceSystemDTO sd = new SourceSystemDTO(source, entityTypesMap,
                    getPrincipal().getGroups());
                sourceSystemDTOs.add(sd);
            }
            result.setSourceSystems(sourceSystemDTOs);

            List<Language> languages = languageDao.list(true, 0, Integer.MAX_VALUE, null, true,
                getDefaultLocale());
            List<LanguageDTO> languageDTOs = new ArrayList<LanguageDTO>();
            for (Language language: languages) {
                LanguageDTO lang = new LanguageDTO(language);
                languageDTOs.add(lang);
            }
            result.setLanguages(languageDTOs);

            List<HierarchyType> hierarchyTypes = hierarchyTypeDao.list(true, 0, Integer.MAX_VALUE, null, true,
                getDefaultLocale());
            // Must run after the relationship type filtering, because a hierarchy is kept only
            // when every one of its levels uses a relationship type still in relationshipTypes.
            subsetHierarchyTypesBasedOnRolesNLevels(hierarchyTypes, relationshipTypes);
            List<HierarchyTypeDTO> hierarchyTypeDTOs = new ArrayList<HierarchyTypeDTO>();
            for (HierarchyType hierarchyType: hierarchyTypes) {
                HierarchyTypeDTO hierarchyTypeDTO = new HierarchyTypeDTO(hierarchyType);
                hierarchyTypeDTOs.add(hierarchyTypeDTO);
            }

            result.setHierarchyTypes(hierarchyTypeDTOs);
        }
        catch (Throwable th)
        {
            // Any failure in any section, including a runtime error, is wrapped in one
            // CommandException carrying the localized unable-to-load-model message.
            throw new CommandException(Messages.msgUnableToLoadModel(getDefaultLocale()), th);
        }
    }

    /**
     * Removes from types, through its iterator, each relationship type the principal cannot use,
     * so the iterable must support Iterator.remove.
     */
    private void subsetRelationshipTypesBasedOnRoles(Iterable<RelationshipType> types, Collection<EntityType> entityTypes)
    {
        Set<Integer> entityTypeIds = new HashSet<Integer>();
        for (EntityType anEntityType: entityTypes) {
            entityTypeIds.add(anEntityType.getId());
        }
        for (Iterator<RelationshipType> i = types.iterator(); i.hasNext(); )
        {
            RelationshipType rt = i.next();
            // A type is dropped if it has no last modification or if either its source or its
            // target entity type is missing from the visible set. For example, with visible ids
            // {1, 2}, a type going from 1 to 3 is removed.
            if ((null == rt.getLastModification())
                || (entityTypeIds.contains(rt.getSourceId()) == false)
                || (entityTypeIds.contains(rt.getTargetId()) == false))
            {
                i.remove();
            }
        }
    }

    /**
     * Removes, in place, each hierarchy type that uses an inaccessible relationship type at any
     * level, and also each hierarchy type that has no levels at all.
     */
    private void subsetHierarchyTypesBasedOnRolesNLevels(Iterable<HierarchyType> types,
        Collection<RelationshipType> relTypes)
    {
        Set<Integer> relTypeIds = new HashSet<Integer>();
        for (RelationshipType aRelType: relTypes) {
            relTypeIds.add(aRelType.getId());
        }
        for (Iterator<HierarchyType> i = types.iterator(); i.hasNext(); )
        {
            HierarchyType ht = i.next();
            if ((isHierarchyTypeAccessible(ht, relTypeIds) == false)
                || (ht.getChild() == null))
            {
                i.remove();
            }
        }
    }

    /**
     * Returns false for a null hierarchy or a null id set; otherwise it is true only when every
     * level in the child chain has a relationship type id in the set.
     */
    private boolean isHierarchyTypeAccessible(HierarchyType ht, Set<Integer> accessibleRelTypeIds)
    {
        if ((null == ht) || (null == accessibleRelTypeIds)) {
            return false;
        }

        // Walks the levels from the first child down through each child's child and stops at the
        // first level whose relationship type id is not allowed. For example, levels using ids 5
        // then 9, checked against {5}, fail at the second level.
        for (HierarchyLevel child = ht.getChild(); child != null; child = child.getChild()) {
            if (accessibleRelTypeIds.contains(child.getRelTypeId()) == false) {
                return false;
            }
        }
        return true;
    }

    public void setEntityTypeDao(EntityTypeDAO entityTypeDao) {
        this.entityTypeDao = entityTypeDao;
    }

    public void setRelationshipTypeDao(RelationshipTypeDAO relationshipTypeDao) {
        this.relationshipTypeDao = relationshipTypeDao;
    }

    public void setSourceSystemDao(SourceSystemDAO sourceSystemDao) {
        this.sourceSystemDao = sourceSystemDao;
    }

    public void setLanguageDao(LanguageDAO languageDao) {
        this.languageDao = languageDao;
    }

    public void setHierarchyTypeDao(HierarchyTypeDAO hierarchyTypeDao) {
        this.hierarchyTypeDao = hierarchyTypeDao;
    }
}
