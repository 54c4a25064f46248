/*
 * Builds the Metadata DTOs for the principal's groups. run reads the entity types and keeps those
 * that subsetEntityTypesBasedOnGroups returns for the groups, then converts them with the DTO
 * factories. Relationship types are pruned to those whose two ends are both kept entity types.
 * Hierarchy types are then pruned against that already-pruned list, so the order of these steps
 * matters. Source systems and languages are copied without filtering. Last, a grouping threshold
 * is read from the configuration service once per instance and cached.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.HierarchyTypeDAO;
import com.ralnoro.dm.dao.mdm.LanguageDAO;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.database.Session;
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
import com.ralnoro.svcs.config.client.ApplicationNotFoundException;
import com.ralnoro.svcs.config.client.ConfigurationServiceInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * LoadMetadataCommand loads a merged subset of the user role associated model and language-specific model information which is important for allowing the Diagram,
 * Palette and Property Pane views to load properly with label information. 
 *
 */
public class LoadMetadataCommand extends AbstractCommand {

    private Metadata result;
    
    /**
     * Filled by Spring autowiring, unlike the DAOs, which arrive through setters. It is used only
     * by getRelationshipDiagramGroupThreshold.
     */
    @Autowired
    private ConfigurationServiceInterface _configService;

	private Session session;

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

        try {
            // entity types subset
            final List<EntityType> entityTypeExtent = entityTypeDao.list(true, 0, Integer.MAX_VALUE, null, true, getDefaultLocale());
            // The full list is read first, so the group filter can choose from every entity type.
            List<EntityType> entityTypes = entityTypeDao.subsetEntityTypesBasedOnGroups(entityTypeExtent, getPrincipal().getGroups());
            final EntityTypeDTO.Factory etFactory = new EntityTypeDTO.Factory();
            final AttributeTypeDTO.Factory attrFactory = new AttributeTypeDTO.Factory();
            // Each kept entity type is mapped to a DTO. The principal's groups are passed again to
            // the factory, together with the shared attribute factory.
            result.setEntityTypes(CollectionUtils.forEach(entityTypes, new Function<EntityTypeDTO, EntityType>() {

                @Override
                public EntityTypeDTO eval(EntityType t) {
                    return etFactory.build(t, attrFactory, getPrincipal().getGroups());
                }
            }));

            // relationship types subset
            List<RelationshipType> relationshipTypes = relationshipTypeDao.list(true, 0, Integer.MAX_VALUE, null, true, getDefaultLocale());
            // Removes entries from relationshipTypes in place through its iterator, so the list
            // the DAO returns must support removal.
            subsetRelationshipTypesBasedOnRoles(relationshipTypes, entityTypes);
            List<RelationshipTypeDTO> relationshipTypeDTOs = new ArrayList<RelationshipTypeDTO>();
            for (RelationshipType relType : relationshipTypes) {
                relationshipTypeDTOs.add(new RelationshipTypeDTO(relType));
            }
            result.setRelationshipTypes(relationshipTypeDTOs);
            
            List<SourceSystem> sources = sourceSystemDao.list(true, 0, Integer.MAX_VALUE, null, true, getDefaultLocale());
            List<SourceSystemDTO> sourceSystemDTOs = new ArrayList<SourceSystemDTO>();
            for (SourceSystem source : sources) {
                sourceSystemDTOs.add(new SourceSystemDTO(source));
            }
            result.setSourceSystems(sourceSystemDTOs);

            List<Language> languages = languageDao.list(true, 0, Integer.MAX_VALUE, null, true, getDefaultLocale());
            List<LanguageDTO> languageDTOs = new ArrayList<LanguageDTO>();
            for (Language language : languages) {
                languageDTOs.add(new LanguageDTO(language));
            }
            result.setLanguages(languageDTOs);

            List<HierarchyType> hierarchyTypes = hierarchyTypeDao.list(true, 0, Integer.MAX_VALUE, null, true, getDefaultLocale());
            // Receives the pruned relationshipTypes, so a hierarchy type built on a relationship
            // type removed above is dropped as well.
            subsetHierarchyTypesBasedOnRolesNLevels(hierarchyTypes, relationshipTypes);
            List<HierarchyTypeDTO> hierarchyTypeDTOs = new ArrayList<HierarchyTypeDTO>();
            for (HierarchyType hierarchyType : hierarchyTypes) {
                hierarchyTypeDTOs.add(new HierarchyTypeDTO(hierarchyType));
            }
            result.setHierarchyTypes(hierarchyTypeDTOs);
            
            // Threshold for number of references between two entities above which they should be grouped together in the UI
            result.setRelationshipDiagramGroupThreshold(getRelationshipDiagramGroupThreshold());

        } catch (Throwable th) {
            throw new CommandException(Messages.msgUnableToLoadModel(getDefaultLocale()), th);
        }
    }

    /**
     * Worked example: kept entity ids {1, 2}; a relationship type 1→2 stays, while 1→3 and 3→2 are
     * removed, because each end must be in the set.
     */
    private void subsetRelationshipTypesBasedOnRoles(Iterable<RelationshipType> types, Collection<EntityType> entityTypes) {
        // iterate through set of relationship types and remove any that refer to entities not in the set of entity types
        // passed in
        Set<Integer> entityTypeIds = new HashSet<Integer>();
        for (EntityType anEntityType : entityTypes) {
            entityTypeIds.add(anEntityType.getId());
        }

        Iterator<RelationshipType> i = types.iterator();
        while (i.hasNext()) {
            RelationshipType rt = i.next();

            if (!entityTypeIds.contains(rt.getSourceId()) || !entityTypeIds.contains(rt.getTargetId())) {
                // remove ones that don't pass the various tests
                i.remove();
            }
        }
    }

    /**
     * Keeps a hierarchy type only if it has at least one child level and every level in its chain
     * uses a kept relationship type. Worked example: a hierarchy with no child level passes the
     * accessibility test, because the loop never runs, but it is still removed by the getChild()
     * != null check.
     */
    private void subsetHierarchyTypesBasedOnRolesNLevels(Iterable<HierarchyType> types, Collection<RelationshipType> relTypes) {
        // iterate through set of hierarchy types and remove any that refer to relationship types not in the set of relationship types
        // passed in or not in the tree
        Set<Integer> relTypeIds = new HashSet<Integer>();
        for (RelationshipType aRelType : relTypes) {
            relTypeIds.add(aRelType.getId());
        }

        Iterator<HierarchyType> i = types.iterator();
        while (i.hasNext()) {
            HierarchyType ht = i.next();

            if (isHierarchyTypeAccessible(ht, relTypeIds) && (ht.getChild()!=null)) {
                continue;
            }
            
            // remove ones that don't pass the various tests
            i.remove();
            continue;
        }
    }
    
    /**
     * Walks from the first child level through each level's getChild() until null. It returns
     * false at the first level whose relationship type id is not in the set. Worked example:
     * levels using ids 5 then 7 against the set {5} return false. A null hierarchy or a null set
     * also returns false.
     */
    private boolean isHierarchyTypeAccessible(HierarchyType ht, Set<Integer> accessibleRelTypeIds) {
        if (ht==null || accessibleRelTypeIds==null) {
            return false;
        }
        HierarchyLevel childLevel = ht.getChild();
        for (HierarchyLevel level = childLevel; level!=null; level = level.getChild()) {
            if (!accessibleRelTypeIds.contains(level.getRelTypeId())) {
                return false;
            }
        }
        return true;
    }

	/**
	 * @return the session
	 */
	protected Session getSession() {
		return session;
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

    /**
     * Null until the first lookup. Being volatile, the value written inside the lock is seen by
     * threads that read it without the lock.
     */
    private volatile Integer relationshipDiagramGroupThreshold = null;

	/**
	 * Double-checked lookup: the field is read once without locking and checked again inside
	 * synchronized(this), so only one thread loads the settings. After that, the cached value is
	 * returned without locking.
	 */
	public int getRelationshipDiagramGroupThreshold() {
		String strThreshold;
		Integer result = this.relationshipDiagramGroupThreshold;
		if (null == result) {
			synchronized(this) {
				result = this.relationshipDiagramGroupThreshold;
				if (null == result) {
					strThreshold = null;
					try {
						// Settings come from the application "MDM 4.1". A null Properties object
						// or a missing key leaves strThreshold null.
						Properties props = this._configService.getSettings("MDM 4.1");
						strThreshold = null == props ? null : props.getProperty("sas.dm.mdm.relationship.group.threshhold");
					} catch (ApplicationNotFoundException anfe) {
						strThreshold = null;
					}

					// Worked examples: a missing key or missing application gives 20, a property
					// "35" gives 35, and "abc" fails to parse and gives 20.
					if (null == strThreshold) {
						Logger.getLogger(this.getClass()).debug("No Group threshhold property found; using defaults");
						// default
						result = 20;
					} else {
						try {
							result = Integer.parseInt(strThreshold);
						} catch (NumberFormatException nfe) {
							// use default
							result = 20;
						}
					}
					// Cached for the life of this instance, so later changes to the setting are
					// not seen by it.
					this.relationshipDiagramGroupThreshold = result;
				}
			}
		}
		// Logged on every call, including calls served from the cache.
		Logger.getLogger(this.getClass()).debug("Using Group Threshhold '" + result.toString() + "'");
		return result;
	}
}
