/*
 * Serializable holder for the admin metadata lists of data types, entity types, relationship
 * types, source systems, languages and hierarchy types, each starting empty. Setters replace a
 * list outright, and the add methods append only values the list does not already contain. Each
 * single-item finder scans its list in order and returns the first match or null. Name and label
 * finders compare case-insensitively, while id finders use equals. getRelationshipTypesByEntity
 * chains an entity-type lookup with a scan of relationship source ids.
 */
package com.ralnoro.dm.mdm.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AdminMetadata implements Serializable
{
	private static final long serialVersionUID= 1L;
	private List<DataType> dataTypes= new ArrayList<DataType>();
	private List<EntityType> entityTypes= new ArrayList<EntityType>();
	private List<RelationshipType> relationshipTypes= new ArrayList<RelationshipType>();
	private List<SourceSystem> sourceSystems= new ArrayList<SourceSystem>();
	private List<Language> languages= new ArrayList<Language>();
	private List<HierarchyType> hierarchyTypes= new ArrayList<HierarchyType>();

	public List<DataType> getDataTypes ()
	{
		// Returns the held list itself, so any change a caller makes to it changes this metadata.
		return dataTypes;
	}

	public void setDataTypes (List<DataType> dataTypes)
	{
		// Keeps the caller's list rather than a copy; later finders and add calls work on that
		// same list.
		this.dataTypes= dataTypes;
	}
	
	public DataType getDataType(Integer id)
	{
		for ( DataType datatype : getDataTypes() )
		{
			// The element's id is compared with equals, so two distinct Integer objects holding 5
			// match, and a null argument matches nothing.
			if ( datatype.getId().equals( id ) )
			{
				return datatype; 
			}
		}
		return null;
	}

	public List<EntityType> getEntityTypes ()
	{
		return entityTypes;
	}

	public void setEntityTypes (List<EntityType> entityTypes)
	{
		this.entityTypes= entityTypes;
	}

	public void addEntityType (EntityType entityType)
	{
		// Duplicates are judged by EntityType's equals through contains, and a null argument is
		// ignored.
		if (null!=entityType && !entityTypes.contains( entityType ))
		{
			entityTypes.add( entityType );
		}
	}


	/**
	 * Retrieve an EntityType by Name.
	 * 
	 * @param type a String name that should match the EntityType.type member for a retrieved EntityType.
	 *  
	 * @return An EntityType that matches by type, or null if not found.
	 */
	public EntityType getEntityTypeByType(String type)
	{
		for (EntityType entityType : getEntityTypes())
		{
			// The comparison ignores case, so "customer" finds a type stored as "Customer"; among
			// types differing only by case, the earliest in the list is returned.
			if(entityType.getType().equalsIgnoreCase(type))
			{
				return entityType;
			}
		}
		return null;
	}
	
	public List<RelationshipType> getRelationshipTypes ()
	{
		return relationshipTypes;
	}

	public void setRelationshipTypes (List<RelationshipType> relationshipTypes)
	{
		this.relationshipTypes= relationshipTypes;
	}

	/**
	 * Finds a relationship type by name, ignoring case; getRelationshipTypeByType runs the same
	 * comparison.
	 */
	public RelationshipType getRelationshipType (String type)
	{
		for (RelationshipType relationshipType : getRelationshipTypes())
		{
			if(relationshipType.getRelationshipType().equalsIgnoreCase(type))
			{
				return relationshipType;
			}
		}
		return null;
	}

	public RelationshipType getRelationshipTypeById (Integer id)
	{
		for (RelationshipType relationshipType : getRelationshipTypes())
		{
			if(relationshipType.getId().equals(id))
			{
				return relationshipType;
			}
		}
		return null;
	}

	public RelationshipType getRelationshipTypeByType (String type)
	{
		for (RelationshipType relationshipType : getRelationshipTypes())
		{
			if(relationshipType.getRelationshipType().equalsIgnoreCase(type))
			{
				return relationshipType;
			}
		}
		return null;
	}

	public List<RelationshipType> getRelationshipTypesByEntity (String type)
	{
		List<RelationshipType> list= new ArrayList<RelationshipType>();
		
		// The entity type is found by name first, and an unknown name yields an empty list rather
		// than null.
		EntityType entityType= getEntityTypeByType(type);
		
		if (entityType!=null)
		{
			for (RelationshipType relationshipType : getRelationshipTypes())
			{
				// Only relationships whose source id equals the entity type's id are collected, so
				// ones where the entity appears only as the target are left out; a null id on
				// either side skips the entry.
				if ((relationshipType.getSourceId()!=null) && 
					(entityType.getId()!= null) && 
					(relationshipType.getSourceId().equals(entityType.getId())))
				{
					list.add(relationshipType);
				}				
			}
		}
		
		return list;
	}

	public void addRelationshipType (RelationshipType type)
	{
		// Duplicates are judged through contains, so RelationshipType's equals decides what counts
		// as already present.
		if (null!=relationshipTypes && !relationshipTypes.contains( type ))
		{
			relationshipTypes.add( type );
		}
	}

	public List<SourceSystem> getSourceSystems ()
	{
		return sourceSystems;
	}

	public void setSourceSystems (List<SourceSystem> sourceSystems)
	{
		this.sourceSystems= sourceSystems;
	}
	
	public void addSourceSystem(SourceSystem sourceSystem)
	{
		if (null!=sourceSystem && !sourceSystems.contains( sourceSystem ))
		{
			sourceSystems.add( sourceSystem );
		}
	}
	
	
	/**
	 * Retrieve a SourceSystem by label.
	 */
	public SourceSystem getSourceSystem(String label)
	{
		for (SourceSystem sourceSystem: getSourceSystems())
		{
			// Labels match ignoring case, and the first source system in list order with that
			// label is returned.
			if (sourceSystem.getLabel().equalsIgnoreCase(label))
			{
				return sourceSystem;
			}
		}
		return null;
	}

	/**
	 * @return the languages
	 */
	public List<Language> getLanguages ()
	{
		return languages;
	}

	public void setLanguages (List<Language> languages)
	{
		this.languages= languages;
	}

	public void addLanguage (Language language)
	{
		if (null != language && !languages.contains( language ))
		{
			languages.add( language );
		}
	}

	public Language getLanguage (Integer id)
	{
		for (Language language : getLanguages())
		{
			if (language.getId().equals( id ))
			{
				return language;
			}
		}
		return null;
	}

	public Language getLanguage (String label)
	{
		for (Language language : getLanguages())
		{
			if (language.getLabel().equalsIgnoreCase( label ))
			{
				return language;
			}
		}
		return null;
	}

	public List<HierarchyType> getHierarchyTypes()
	{
		return hierarchyTypes;
	}

	public void setHierarchyTypes(List<HierarchyType> hierarchyTypes)
	{
		this.hierarchyTypes= hierarchyTypes;
	}

	public void addHierarchyType(HierarchyType hierarchyType)
	{
		if ( null != hierarchyType && !hierarchyTypes.contains( hierarchyType ) )
		{
			hierarchyTypes.add( hierarchyType );
		}
	}

	public HierarchyType getHierarchyTypeByType(String type)
	{
		for (HierarchyType hierarchyType : getHierarchyTypes())
		{
			// Matches the hierarchy type name ignoring case; getHierarchyTypeById below matches by
			// id instead.
			if (hierarchyType.getHierarchyType().equalsIgnoreCase( type ))
			{
				return hierarchyType;
			}
		}
		return null;
	}

	public HierarchyType getHierarchyTypeById(Integer id)
	{
		for(HierarchyType hierarchyType : getHierarchyTypes())
		{
			if(hierarchyType.getId().equals(id))
			{
				return hierarchyType;
			}
		}
		return null;
	}	
}
