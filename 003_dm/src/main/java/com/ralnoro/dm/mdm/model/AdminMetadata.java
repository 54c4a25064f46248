package com.ralnoro.dm.mdm.model;

import java.util.ArrayList;
import java.util.List;

/**
 * In-memory holder for the admin model lists. Getters hand out the live lists and setters keep the
 * supplied reference, so changes made through either side are shared. All lookups are linear scans
 * that return the first match.
 */
public class AdminMetadata {

	/** a list of data types */
	private List<DataType>            dataTypes         = new ArrayList<DataType>();
	/** a list of entity types */
	private List<EntityType>          entityTypes       = new ArrayList<EntityType>();
	/** a list of relationship types */
	private List<RelationshipType>    relationshipTypes = new ArrayList<RelationshipType>();
	/** a list of source systems */
	private List<SourceSystem>        sourceSystems     = new ArrayList<SourceSystem>();
	/** a list of languages */
	private List<Language>            languages         = new ArrayList<Language>();
	/** a list of hierarchy types */
	private List<HierarchyType>       hierarchyTypes    = new ArrayList<HierarchyType>();
	/** a list of entity type sources */
	private List<EntityTypeSource>    entityTypeSources = new ArrayList<EntityTypeSource>();	
	

    /**
     * Get a list of data types
     * @return a list of data types
     */
    public List<DataType> getDataTypes() {
        return dataTypes;
    }

    /**
     * Set the list of data types
     * @param dataTypes the list of data types
     * @see #getDataTypes()
     */
    public void setDataTypes( List<DataType> dataTypes ) {
        this.dataTypes = dataTypes;
    }

    /**
     * Get the instance of DataType with the supplied ID
     * @param id the ID of the DataType
     * @return the object if found, <code>null</code> otherwise
     */
    public DataType getDataType( Integer id ) {
        for (DataType datatype : getDataTypes()) {
            // A null argument matches nothing and yields null. A data type in the list with a null
            // ID throws a NullPointerException.
            if (datatype.getId().equals(id))
                return datatype;
        }

        return null;
    }

	/**
	 * Get a list of entity types
	 * @return a list of entity types
	 */
	public List<EntityType> getEntityTypes() {
		return entityTypes;
	}

	/**
	 * Set the list of entity types
	 * @param entityTypes the list of entity types
	 * @see #getEntityTypes()
	 */
	public void setEntityTypes( List<EntityType> entityTypes ) {
		this.entityTypes = entityTypes;
	}
	/**
	 * Add entity type in the list of entity types if the entity type is not in the list
	 * @param entityType the entity type to be added
	 */
	public void addEntityType(EntityType entityType) {
		// Duplicates are detected through the element's equals, and null is ignored. Nothing is
		// replaced if an equal element is already present.
		if (null != entityType && !entityTypes.contains(entityType)) {
			entityTypes.add(entityType);
		}
	}
	/**
	 * Get the instance of EntityType with the supplied type
	 * @param type the type of the EntityType
	 * @return the object if found, <code>null</code> otherwise
	 */
	public EntityType getEntityTypeByType( String type ) {
		for( EntityType entityType : getEntityTypes() ) {
			// Matching ignores case, so "Person" finds "PERSON". A null type matches nothing, but
			// an element whose type is null throws.
			if( entityType.getType().equalsIgnoreCase( type ) ) {
				return entityType;
			}
		}

		return null;
	}
	/**
	 * Get the instance of EntityType with the supplied id
	 * @param id the id of the EntityType
	 * @return the object if found, <code>null</code> otherwise
	 */
	public EntityType getEntityTypeById( Integer id ) {
		// This guard returns early for a null ID. Without it, the scan would still find nothing,
		// but it would walk the whole list first.
		if (id == null)
			return null;
		for( EntityType entityType : getEntityTypes() ) {
			if( entityType.getId().equals( id ) ) {
				return entityType;
			}
		}

		return null;
	}

	/**
	 * Get a list of relationship types
	 * @return a list of relationship types
	 */
	public List<RelationshipType> getRelationshipTypes() {
		return relationshipTypes;
	}

	/**
	 * Set the list of relationship types
	 * @param relationshipTypes the list of relationship types
	 * @see #getRelationshipTypes()
	 */
	public void setRelationshipTypes( List<RelationshipType> relationshipTypes ) {
		this.relationshipTypes = relationshipTypes;
	}
	/**
	 * Get the instance of RelationshipType with the supplied relationshipType
	 * @param type the relationshipType of the RelationshipType
	 * @return the object if found, <code>null</code> otherwise
	 */
	public RelationshipType getRelationshipType( String type ) {
		for( RelationshipType relationshipType : getRelationshipTypes() ) {
			// Case-insensitive match. This is the same rule as getRelationshipTypeByType, so both
			// methods return the same element for the same input.
			if( relationshipType.getRelationshipType().equalsIgnoreCase( type ) ) {
				return relationshipType;
			}
		}

		return null;
	}

	/**
	 * Get the instance of RelationshipType with the supplied id
	 * @param id the id of the RelationshipType
	 * @return the object if found, <code>null</code> otherwise
	 */
	public RelationshipType getRelationshipTypeById( Integer id ) {
		for( RelationshipType relationshipType : getRelationshipTypes() ) {
			// A null ID matches nothing. An element with a null ID throws.
			if( relationshipType.getId().equals( id ) ) {
				return relationshipType;
			}
		}

		return null;
	}
	  /**
     * Get the instance of RelationshipType with the supplied relationshipType
     * @param type the relationshipType of the RelationshipType
     * @return the object if found, <code>null</code> otherwise
     */
    public RelationshipType getRelationshipTypeByType( String type ) {
        for( RelationshipType relationshipType : getRelationshipTypes() ) {
            if( relationshipType.getRelationshipType().equalsIgnoreCase( type ) ) {
                return relationshipType;
            }
        }

        return null;
    }
	/**
	 * Get the instance of RelationshipType list with the supplied entity type
	 * @param type the type of the EntityType
	 * @return the list of RelationshipType
	 */
	public List<RelationshipType> getRelationshipTypesByEntity( String type ) {
		List<RelationshipType> list = new ArrayList<RelationshipType>();
		// Relationship types are matched on their source ID only, so types where this entity type
		// is only the target are not returned. An unknown type yields an empty list, not null.
		EntityType entityType = getEntityTypeByType(type);
		if (entityType != null) {
			for( RelationshipType relationshipType : getRelationshipTypes() ) {
				// Entries with a null source ID are skipped instead of throwing.
				if (relationshipType.getSourceId() != null && entityType.getId() != null 
					&& relationshipType.getSourceId().equals(entityType.getId())) {
					list.add(relationshipType);
				}
			}
		}
		return list;
	}
	/**
	 * Add a relationship type in the list if the type is not in the list.
	 * @param type the relationship type
	 */
	public void addRelationshipType(RelationshipType type) {
		// Duplicates are checked with the list's contains. Unlike the other add methods, this one
		// does not skip a null argument.
		if (null != relationshipTypes && !relationshipTypes.contains(type)) {
			relationshipTypes.add(type);
		}
	}

    /**
     * Get a list of source systems
     * @return a list of source systems
     */
    public List<SourceSystem> getSourceSystems() {
        return sourceSystems;
    }

    /**
     * Set the list of source systems
     * @param sources the list of source systems
     * @see #getSourceSystems()
     */
    public void setSourceSystems( List<SourceSystem> sources ) {
        this.sourceSystems = sources;
    }

    /**
     * Add source system in the list of source systems if the source system is not in the list
     * @param sourceSystem the source system to be added
     */
    public void addSourceSystem(SourceSystem sourceSystem) {
        if (null != sourceSystem && !sourceSystems.contains(sourceSystem)) {
            sourceSystems.add(sourceSystem);
        }
    }

    /**
     * Get the instance of SourceSystem with the supplied label
     * @param label the label of the SourceSystem
     * @return the object if found, <code>null</code> otherwise
     */
    public SourceSystem getSourceSystem( String label ) {
        for( SourceSystem sourceSystem : getSourceSystems() ) {
            // Looked up by label, ignoring case. A source system whose label is null throws here.
            if( sourceSystem.getLabel().equalsIgnoreCase( label ) ) {
                return sourceSystem;
            }
        }

        return null;
    }
    /**
     * Get the instance of SourceSystem with the supplied id
     * @param id the id of the SourceSystem
     * @return the object if found, <code>null</code> otherwise
     */
    public SourceSystem getSourceSystemById( Integer id ) {
    	// A null ID returns null without scanning.
    	if( null != id ) {
	        for( SourceSystem sourceSystem : getSourceSystems() ) {
	            if( sourceSystem.getId().equals( id ) ) {
	                return sourceSystem;
	            }
	        }
    	}
        return null;
    }

    /**
     * Get a list of languages
     * @return a list of languages
     */
    public List<Language> getLanguages() {
        return languages;
    }

    /**
     * Set the list of languages
     * @param languages the list of languages
     * @see #getLanguages()
     */
    public void setLanguages( List<Language> languages ) {
        this.languages = languages;
    }

    /**
     * Add language in the list of languages if the language is not in the list
     * @param language the language to be added
     */
    public void addLanguage(Language language) {
        if (null != language && !languages.contains(language)) {
            languages.add(language);
        }
    }

    /**
     * Get the instance of Language with the supplied id
     * @param id the id of the Language
     * @return the object if found, <code>null</code> otherwise
     */
    public Language getLanguage( Integer id ) {
        for( Language language : getLanguages() ) {
            // Matches by ID, and a null argument matches nothing. The label overload below matches
            // case-insensitively instead.
            if( language.getId().equals( id ) ) {
                return language;
            }
        }
        return null;
    }

    /**
     * Get the instance of Language with the supplied label
     * @param label the label of the Language
     * @return the object if found, <code>null</code> otherwise
     */
    public Language getLanguage( String label ) {
        for(Language language : getLanguages() ) {
            if(language.getLabel().equalsIgnoreCase(label)) {
                return language;
            }
        }
        return null;
    }

	/**
	 * Get a list of hierarchy types
	 * @return a list of hierarchy types
	 */
	public List<HierarchyType> getHierarchyTypes() {
		return hierarchyTypes;
	}
	/**
	 * Set the list of hierarchy types
	 * @param hierarchyTypes the list of hierarchy types
	 * @see #getHierarchyTypes()
	 */
	public void setHierarchyTypes( List<HierarchyType> hierarchyTypes) {
		this.hierarchyTypes = hierarchyTypes;
	}
	/**
	 * Add hierarchy type in the list of hierarchy types if the hierarchy type is not in the list
	 * @param hierarchyType the hierachy type to be added
	 */
	public void addHierarchyType(HierarchyType hierarchyType) {
		if (null != hierarchyType && !hierarchyTypes.contains(hierarchyType)) {
			hierarchyTypes.add(hierarchyType);
		}
	}
	/**
     * Get the instance of HierarchyType with the supplied type
     * @param type the type of the HierarchyType
     * @return the object if found, <code>null</code> otherwise
     */
	public HierarchyType getHierarchyTypeByType( String type ) {
        for( HierarchyType hierarchyType : getHierarchyTypes() ) {
			// Case-insensitive match on the hierarchy type string. An element with a null type
			// throws.
			if( hierarchyType.getHierarchyType().equalsIgnoreCase( type ) ) {
                return hierarchyType;
            }
        }

        return null;
    }
	/**
     * Get the instance of HierarchyType with the supplied id
     * @param id the id of the HierarchyType
     * @return the object if found, <code>null</code> otherwise
     */
	public HierarchyType getHierarchyTypeById( Integer id ) {
        for( HierarchyType hierarchyType : getHierarchyTypes() ) {
			if( hierarchyType.getId().equals( id ) ) {
                return hierarchyType;
            }
        }

        return null;
    }

	/**
	 * Get a list of entity type sources
	 * @return a list of entity type sources
	 */
	public List<EntityTypeSource> getEntityTypeSources() {
		return entityTypeSources;
	}
	/**
	 * Set the list of entity type sources
	 * @param entityTypeSources the list of entity type sources
	 * @see #getEntityTypeSources()
	 */
	public void setEntityTypeSources(List<EntityTypeSource> entityTypeSources) {
		this.entityTypeSources = entityTypeSources;
	}
	/**
	 * Add entity type source in the list of entity type sources 
	 * if the entity type source is not in the list
	 * @param entityTypeSource the entity type source to be added
	 */
	public void addEntityTypeSource(EntityTypeSource entityTypeSource) {
		// Duplicates here are decided by the (entity type ID, source system ID) pair, not by
		// equals. Two distinct objects with the same pair are treated as one.
		if (null != entityTypeSource && !isEntityTypeSourcesContains(entityTypeSource)) {
			entityTypeSources.add(entityTypeSource);
		}
	}
	/**
	 * Check if an entity type source exists
	 * @param etsIn the entity type source to be checked
	 * @return true if the entity type source exist, false otherwise
	 */
	public boolean isEntityTypeSourcesContains(EntityTypeSource etsIn) {
		if (etsIn != null) {
			for (EntityTypeSource ets : getEntityTypeSources()) {
				// Entries with a null entity type or source system ID never match. An argument
				// with a null ID in either part also never matches, so it can be added more than
				// once.
				if (ets.getEntityTypeId() != null && ets.getSourceSystemId() != null 
					&& ets.getEntityTypeId().equals(etsIn.getEntityTypeId()) &&
					ets.getSourceSystemId().equals(etsIn.getSourceSystemId())) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * Get the instance of EntityTypeSource with the supplied entity type and source system label
	 * @param entityTypeType the type of the EntityType
	 * @param sourceSystemLabel the label of the SourceSystem
	 * @return the object if found, <code>null</code> otherwise
	 */
	public EntityTypeSource getEntityTypeSourceByEntityTypeNSourceSystem(String entityTypeType, String sourceSystemLabel) {
		// Both names are resolved first. If either is unknown, the result is null without scanning
		// the sources.
		EntityType et = getEntityTypeByType(entityTypeType);
		SourceSystem ss = getSourceSystem(sourceSystemLabel);
		if (et != null && ss != null) {
			for (EntityTypeSource ets : getEntityTypeSources()) {
				// Unlike isEntityTypeSourcesContains, there is no null guard here, so an entry
				// with a null ID throws.
				if (ets.getEntityTypeId().equals(et.getId()) &&
					ets.getSourceSystemId().equals(ss.getId())) {
					return ets;
				}
			}					
		}
		return null;
	}
	/**
	 * Get the instance of EntityTypeSource with the supplied entity type id and source system id
	 * @param entityTypeId the id of the EntityType
	 * @param sourceSystemId the id of the SourceSystem
	 * @return the object if found, <code>null</code> otherwise
	 */
	public EntityTypeSource getEntityTypeSourceByEntityTypeIdNSourceSystemId(Integer entityTypeId, Integer sourceSystemId) {
		// Null in either ID returns null immediately.
		if (entityTypeId != null && sourceSystemId != null) {
			for (EntityTypeSource ets : getEntityTypeSources()) {
				if (ets.getEntityTypeId().equals(entityTypeId) &&
					ets.getSourceSystemId().equals(sourceSystemId)) {
					return ets;
				}
			}
		}
		return null;
	}

}
