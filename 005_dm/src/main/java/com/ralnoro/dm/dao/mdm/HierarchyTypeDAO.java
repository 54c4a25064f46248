/*
 * Stores and loads hierarchy types together with their ordered chain of levels. save persists a
 * type through the base class, then saveLevels deletes that type's stored level rows with SQL and
 * adds the current chain again through a DMServer job, using RelationshipTypeDAO to name each
 * level's relationship type. list loads types through the base class, reads every level row and
 * links the levels into parent-to-child chains hung off each type. DMServer and
 * RelationshipTypeDAO come from setters and must be set before a type with levels is saved.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.mdm.model.HierarchyLevel;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.FieldType;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

/**
 * Data Access Object that supports HierarchyType operations
 */
public class HierarchyTypeDAO
    extends AbstractJdbcDAO<HierarchyType> {
    /**
     * Returned by getPojoPersistor for the base class's type operations.
     */
    private final PojoPersistor<HierarchyType> hierarchyTypePersistor = new PojoPersistor<HierarchyType>(HierarchyType.class );
    private final PojoPersistor<HierarchyLevel> hierarchyLevelPersistor 
        = new PojoPersistor<HierarchyLevel>(HierarchyLevel.class );
    private DMServer dmServer;
    private RelationshipTypeDAO relationshipTypeDAO;

    /**
     * Job file that inserts the level rows built by saveLevels.
     */
    private static final String ADD_HIER_LEVELS = "add_hierarchylevels.ddf";

    /**
     * Column name, type and size of each add-levels job input, in the order saveLevels fills each
     * row; MDM_REVERSE_REL_DIRECTION holds one character.
     */
    private enum FIELDS {
        MDM_HIERARCHY_TYPE( "MDM_HIERARCHY_TYPE", FieldType.STRING, 50 ),
        MDM_REL_TYPE( "MDM_REL_TYPE", FieldType.STRING, 50 ),
        MDM_REVERSE_REL_DIRECTION( "MDM_REVERSE_REL_DIRECTION", FieldType.STRING, 1 ),
        MDM_HIER_LEVEL( "MDM_HIER_LEVEL", FieldType.INTEGER, 0 );

        private final String field;
        private final FieldType type;
        private final int size;

        private FIELDS( String field, FieldType type, int size ) {
            this.field = field;
            this.type = type;
            this.size = size;
        }

        public String getField() {
            return field.toUpperCase();
        }

        public FieldType getType() {
            return type;
        }

        public int getSize() {
            return size;
        }

        public FieldDefinition asFieldDefinition() {
            return new FieldDefinition( getField(), getType(), getSize() );
        }
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#save(com.ralnoro.dm.model.impl.DfxPrincipal, com.ralnoro.dm.model.ModelObject, java.lang.String)
     */
    @Override
    public HierarchyType save( DfxPrincipal user, HierarchyType hierarchyType, String locale )
        throws OptimisticLockException, DataAccessException, IllegalArgumentException,
                IllegalAccessException, InvocationTargetException, DMServerException {

        // An unchanged type that already has an id is returned as is. A type with a null id always
        // goes on to one of the branches below, even when it is not dirty.
        if( !hierarchyType.isDirty() && null != hierarchyType.getId() ) {
            // NOT DIRTY, AND NOT A NEW RECORD
            return hierarchyType;
        }
        else if( hierarchyType.getRetirementPending() ) {
            // RETIREMENT PENDING
            super.retire( user, hierarchyType, null, locale );
            // Retiring leaves the stored levels as they are. The flag is cleared only after retire
            // returns, so a later save of the same object does not retire it again.
            hierarchyType.setRetirementPending( false );
        }
        else {
            // JUST A NORMAL SAVE
            hierarchyType = super.save( user, hierarchyType, locale );
            // Uses the object returned by super.save, because saveLevels reads its id.
            saveLevels( user, hierarchyType, locale );
        }
        return hierarchyType;
    }

    /**
     * Replaces the stored levels of a hierarchy type with its current chain of levels.
     *
     * @param user the principal running the save
     * @param hierarchyType the saved hierarchy type
     * @param locale the locale used to look up relationship types
     */
    private void saveLevels(
        DfxPrincipal user,
        HierarchyType hierarchyType,
        String locale ) throws OptimisticLockException, DataAccessException,
        IllegalArgumentException, IllegalAccessException, InvocationTargetException,
        DMServerException {
        Integer hierarchyTypeId = hierarchyType.getId();
        Map<String,Integer> params = new HashMap<String,Integer>();
        // Named parameter bound into the delete below.
        params.put( "hierarchyTypeId", hierarchyTypeId );

        // DELETE ALL LEVELS
        getJdbcTemplate().update(
            "delete from MDM_HIERARCHY_LEVELS where MDM_HIERARCHY_TYPE_ID=:hierarchyTypeId",params );
        // Every stored level of the type is removed first. A type with no child therefore ends up
        // with no levels, and a chain is always rewritten whole, never merged.
        if( hierarchyType.getChild() != null ){
            Integer parentId = null;
            // Levels are numbered from 1 down the chain, so a type -> A -> B -> C chain sends rows
            // numbered 1, 2 and 3.
            Integer levelId = 1;
            HierarchyLevel level = hierarchyType.getChild();
            // INSERT ALL LEVELS
            List<DataRow> inputs = new ArrayList<DataRow>();
            while( level != null ){
                level.setHierarchyTypeId( hierarchyTypeId );
                // A relationship type id that finds nothing gives an empty relationship name
                // rather than an exception.
                RelationshipType relType = relationshipTypeDAO.getRelationshipTypeById( level.getRelTypeId(), locale );
                inputs.add( new DataRow( Arrays.asList( new String[] { 
                    hierarchyType.getHierarchyType(),
                    (relType != null) ? relType.getRelationshipType() : "",
                    level.getReverseRelDirection(),
                    Integer.toString( levelId )
                } ) ) );
                parentId = level.getId();
                level = level.getChild();
                levelId++;
            }
            // All levels go to the job in a single call, one DataRow per level.
            dmServer.runService(
                user, 
                ADD_HIER_LEVELS,
                Arrays.asList( new FieldDefinition[] { FIELDS.MDM_HIERARCHY_TYPE.asFieldDefinition(),
                                                      FIELDS.MDM_REL_TYPE.asFieldDefinition(),
                                                      FIELDS.MDM_REVERSE_REL_DIRECTION.asFieldDefinition(),
                                                      FIELDS.MDM_HIER_LEVEL.asFieldDefinition() } ),
                inputs );
        }
    }

    /**
     * Returns the base class's page of types, with each type's level chain attached through
     * setChild. Level rows of every type are read, but only types in that page receive chains.
     */
    @Override
    public List<HierarchyType> list( 
        boolean activeOnly,
        final int startIndex,
        final int count,
        final String sortProperty,
        final boolean isAscending,
        final String locale ) throws InvocationTargetException {

        List<HierarchyType> hierarchyTypes = super.list(
            activeOnly,
            startIndex,
            count,
            sortProperty,
            isAscending,
            locale );

        // Used to find the type that owns each top level.
        Map<Integer,HierarchyType> matchesByTypeId = new HashMap<Integer,HierarchyType>();
        for( HierarchyType ht : hierarchyTypes ) {
            matchesByTypeId.put( ht.getId(), ht );
        }

        Map<String,?> params = Collections.emptyMap();
        // Maps a parent level id to its child level. A parent can hold only one child here, so a
        // second child of the same parent replaces the first.
        final Map<Integer,HierarchyLevel> matchesByParentId = new HashMap<Integer,HierarchyLevel>();
        getJdbcTemplate().query(
            "select * from MDM_HIERARCHY_LEVELS order by MDM_HIERARCHY_TYPE_ID", 
            params,
            new RowMapper<HierarchyLevel>() {
                // Used only for its side effects: each row fills the maps, and the method returns
                // null.
                public HierarchyLevel mapRow(ResultSet rs, int rowNum) throws SQLException {
                    HierarchyLevel level = new HierarchyLevel();

                    Integer parentId   = rs.getInt( "MDM_PARENT_LEVEL_ID" );
                    int HierarchyTypeId = rs.getInt( "MDM_HIERARCHY_TYPE_ID" );

                    // A parent id of 0, which is also what getInt returns for SQL NULL, marks a
                    // top level.
                    if( rs.wasNull() || parentId == 0)
                        parentId = null;

                    level.setParentId( parentId );
                    level.setId( rs.getInt( "MDM_HIERARCHY_LEVEL_ID" ));
                    level.setHierarchyTypeId( rs.getInt( "MDM_HIERARCHY_TYPE_ID" ) );
                    level.setRelTypeId( rs.getInt( "MDM_REL_TYPE_ID" ) );
                    level.setReverseRelDirection( rs.getString( "MDM_REVERSE_REL_DIRECTION" ) );

                    // PLACE AT EDGE OF HIERARCHY
                    if( parentId == null ) {
                        // A top level whose type is not in the listed page is dropped.
                        if( matchesByTypeId.get( HierarchyTypeId ) != null )
                            matchesByTypeId.get( HierarchyTypeId ).setChild( level );                         
                    }
                    else {
                        matchesByParentId.put( parentId, level );
                    }

                    return( null );
                }
            }
        );
        
        /*
         * Build the chain of HierarchyLevels from the parentId/parentLevel
         * relationship.
         */
        for( HierarchyLevel l : matchesByParentId.values() ) {            
            // Links each non-top level to the level whose parent it is. Levels 10 (top), 11
            // (parent 10) and 12 (parent 11) give the map {10->11, 11->12}, so here 11 gets child
            // 12 and 12 gets none.
            if( l.getParentId() != null) {
                l.setChild( matchesByParentId.get( l.getId() ));
            }
        }

        // Top levels are not among the map's values, so each type's first level is linked here. In
        // the example, level 10 gets child 11, which completes type -> 10 -> 11 -> 12.
        for( HierarchyType ht : matchesByTypeId.values() ) {
            if(ht.getChild() != null) {
                if ( matchesByParentId.get(ht.getChild().getId()) != null ) {
                    ht.getChild().setChild( matchesByParentId.get(ht.getChild().getId()) );
                }
            }
        }

        // The listed objects are the same instances held in matchesByTypeId, so the chains set
        // above show in the returned list.
        return hierarchyTypes;
    }
    
	/* (non-Javadoc)
	 * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoPersistor()
	 */	
	@Override
	protected PojoPersistor<HierarchyType> getPojoPersistor() {
		return hierarchyTypePersistor;
	}

    /* (non-Javadoc)
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportProperties()
     */
    @Override
    public String[] getExportProperties() {
        // A single empty property here and a single empty title below, so this DAO defines no real
        // export column.
        return new String[] { "" };
    }

    /* (non-Javadoc)
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportFields(java.lang.String)
     */
    @Override
    public String[] getExportFields(String defaultLocale) {
        return new String[] { "" };
    }
    
	/* (non-Javadoc)
	 * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoClass()
	 */
	@Override
	public Class<HierarchyType> getPojoClass() {
		return HierarchyType.class;
	}

    /**
     * @param dmServer the dmServer to set
     */
    public void setDmServer(DMServer dmServer) {
        this.dmServer = dmServer;
    }

    /**
     * @param relationshipTypeDao Sets the RelationshipTypeDAO to the specified
     * instance.
     */
    public void setRelationshipTypeDAO(
        RelationshipTypeDAO relationshipTypeDao ) {
        this.relationshipTypeDAO = relationshipTypeDao;
    }
}
