/*
 * Saves hierarchy types together with their ordered chain of levels, and loads them back with that
 * chain rebuilt. A save either retires the type or stores it through the base class and then
 * replaces all its level rows. Replacing means a SQL delete followed by one
 * add_hierarchylevels.ddf data job that takes a row per level. Listing reads all level rows and
 * links them by parent id into a single-child chain below each listed type. dmServer and
 * relationshipTypeDAO must be injected before save is called.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.i18n.mdm.Messages;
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
 * Contains the business logic used to manipulate hierarchy types on the
 * database.
 * 
 */
public class HierarchyTypeDAO extends AbstractJdbcDAO<HierarchyType> {

    private final MDMPersistor<HierarchyType> hierarchyTypePersistor = new MDMPersistor<HierarchyType>(HierarchyType.class);
    private DMServer dmServer;
    private RelationshipTypeDAO relationshipTypeDAO;

    /**
     * Data job that inserts level rows. It receives the type and relationship names rather than
     * their ids.
     */
    private static final String ADD_HIER_LEVELS = "add_hierarchylevels.ddf"; //$NON-NLS-1$

    /**
     * Column definitions for the add_hierarchylevels.ddf input rows. Their order must match the
     * value order in saveLevels.
     */
    private enum FIELDS {

        MDM_HIERARCHY_TYPE("MDM_HIERARCHY_TYPE", FieldType.STRING, 50), //$NON-NLS-1$
        MDM_REL_TYPE("MDM_REL_TYPE", FieldType.STRING, 50), //$NON-NLS-1$
        MDM_REVERSE_REL_DIRECTION("MDM_REVERSE_REL_DIRECTION", FieldType.STRING, 1), //$NON-NLS-1$
        MDM_HIER_LEVEL("MDM_HIER_LEVEL", FieldType.INTEGER, 0); //$NON-NLS-1$

        private final String field;

        private final FieldType type;

        private final int size;

        private FIELDS(String field, FieldType type, int size) {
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
            return new FieldDefinition(getField(), getType(), getSize());
        }
    }

    /**
     * Saves a hierarchy type
     * 
     * @param hierarchyType
     *            The hierarchy type to save
     * @param locale
     *            The locale of the data to return
     * @return The hierarchy type saved
     */
    @Override
    public HierarchyType save(DfxPrincipal principal, HierarchyType hierarchyType, String locale)
            throws OptimisticLockException, DataAccessException, IllegalArgumentException, IllegalAccessException, 
            InvocationTargetException, DMServerException {

        // An unchanged object that already has an id is returned untouched. A new object with a
        // null id is always saved.
        if (!hierarchyType.isDirty() && null != hierarchyType.getId()) {
            // No change
            return hierarchyType;
        }

        // Retiring skips saveLevels, so the existing level rows stay as they are.
        if (hierarchyType.getRetirementPending()) {
            super.retire(principal, hierarchyType, null, locale);
            hierarchyType.setRetirementPending(false);

        } else {
            // The object returned by the base save is used from here on, so saveLevels sees its id
            // even for a type that was just inserted.
            hierarchyType = super.save(principal, hierarchyType, locale);
            saveLevels(principal, hierarchyType, locale);
        }
        return hierarchyType;
    }

    /**
     * Saves the hierarchy levels for a hierarchy
     * 
     * @param hierarchyType
     *            The hierarchy type for which the hierarchy levels are saved
     * @param locale
     *            The locale of the data
     * @throws DMServerException 
     */
    private void saveLevels(DfxPrincipal principal, HierarchyType hierarchyType, String locale)
            throws DataAccessException, IllegalArgumentException, InvocationTargetException, DMServerException {

        Integer hierarchyTypeId = hierarchyType.getId();
        Map<String, Integer> params = new HashMap<String, Integer>();
        params.put("hierarchyTypeId", hierarchyTypeId); //$NON-NLS-1$

        // All existing levels for the type are deleted first, so a save fully replaces them. A
        // type with no child ends up with no levels.
        getJdbcTemplate().update("delete from MDM_HIERARCHY_LEVELS where" //$NON-NLS-1$
                + " MDM_HIERARCHY_TYPE_ID=:hierarchyTypeId", params); //$NON-NLS-1$

        // Levels are numbered by their depth in the chain, starting at 1. For a chain A to B, this
        // gives two rows: (type, name of A's relationship, A's direction, "1") and (type, name of
        // B's relationship, B's direction, "2").
        if (hierarchyType.getChild() != null) {
            
            // collect one input row per hierarchy level, then call add_hierarchylevels.ddf once
        	Integer levelId = 1;
        	HierarchyLevel level = hierarchyType.getChild();
        	List<DataRow> inputs = new ArrayList<DataRow>();
        	while(level != null) {
            	level.setHierarchyTypeId(hierarchyTypeId);
            	// If no relationship type is found for the level's id, an empty name is sent.
            	RelationshipType relType = relationshipTypeDAO.getRelationshipTypeById(level.getRelTypeId(), locale);
            	inputs.add(new DataRow(Arrays.asList(hierarchyType.getHierarchyType(), 
            			relType != null ? relType.getRelationshipType() : "", 
            					level.getReverseRelDirection(), Integer.toString(levelId))) );
            	levelId++;
            	level = level.getChild();
        	}
            // A single data job call inserts all collected rows, and no macros are passed.
            dmServer.runService(principal, ADD_HIER_LEVELS, Arrays.asList(
            		FIELDS.MDM_HIERARCHY_TYPE.asFieldDefinition(),
            		FIELDS.MDM_REL_TYPE.asFieldDefinition(),
            		FIELDS.MDM_REVERSE_REL_DIRECTION.asFieldDefinition(),
					FIELDS.MDM_HIER_LEVEL.asFieldDefinition()), inputs);
        }

    }

   
    @Override
    public List<HierarchyType> list(boolean activeOnly, int startIndex, int count,
            String sortProperty, boolean isAscending, String locale) throws InvocationTargetException {

        // Only the requested page of types is loaded, but the level query below reads the levels
        // of every type. Levels whose type is not in the page are never attached to a type.
        List<HierarchyType> hierarchyTypes = super.list(activeOnly, startIndex, count, sortProperty,
                isAscending, locale);

        Map<Integer, HierarchyType> matchesByTypeId = new HashMap<Integer, HierarchyType>();
        for (HierarchyType ht : hierarchyTypes) {
            matchesByTypeId.put(ht.getId(), ht);
        }

        Map<String, ?> params = Collections.emptyMap();
        Map<Integer, HierarchyLevel> matchesByParentId = new HashMap<Integer, HierarchyLevel>();
        // The mapper works only through side effects and returns null, so the list returned by
        // query is ignored. A top-level level is attached straight to its type, and every other
        // level is stored under its parent's id.
        getJdbcTemplate().query(
                "select * from MDM_HIERARCHY_LEVELS order by MDM_HIERARCHY_TYPE_ID", //$NON-NLS-1$
                params, new RowMapper<HierarchyLevel>() {
                    @Override
                    public HierarchyLevel mapRow(ResultSet rs, int rowNum) throws SQLException {
                        HierarchyLevel level = new HierarchyLevel();
                        Integer parentId = rs.getInt("MDM_PARENT_LEVEL_ID"); //$NON-NLS-1$
                        int HierarchyTypeId = rs.getInt("MDM_HIERARCHY_TYPE_ID"); //$NON-NLS-1$
                        // A parent id that is null or 0 marks the top level of a hierarchy.
                        if (rs.wasNull() || parentId.intValue() == 0) {
                            parentId = null;
                        }
                        level.setParentId(parentId);
                        level.setId(rs.getInt("MDM_HIERARCHY_LEVEL_ID")); //$NON-NLS-1$
                        level.setHierarchyTypeId(rs.getInt("MDM_HIERARCHY_TYPE_ID")); //$NON-NLS-1$
                        level.setRelTypeId(rs.getInt("MDM_REL_TYPE_ID")); //$NON-NLS-1$
                        level.setReverseRelDirection(rs.getString("MDM_REVERSE_REL_DIRECTION")); //$NON-NLS-1$

                        if (parentId == null) {
                            if (matchesByTypeId.get(HierarchyTypeId) != null) {
                                matchesByTypeId.get(HierarchyTypeId).setChild(level);
                            }
                        } else {
                            // Each parent id keeps one level. A later row with the same parent
                            // replaces the earlier one.
                            matchesByParentId.put(parentId, level);
                        }

                        return null;
                    }
                });

        // Links each non-top level to the level whose parent id equals its own id, which forms the
        // chain below the second level.
        for (HierarchyLevel l : matchesByParentId.values()) {
            if (l.getParentId() != null) {
                l.setChild(matchesByParentId.get(l.getId()));
            }
        }

        // Top levels were not put in matchesByParentId, so each type's first level gets its next
        // level here. For a chain 10, 11 (parent 10), 12 (parent 11): level 11 gets 12 in the loop
        // above, and level 10 gets 11 here.
        for (HierarchyType ht : matchesByTypeId.values()) {
            if (ht.getChild() != null && matchesByParentId.get(ht.getChild().getId()) != null) {
                ht.getChild().setChild(matchesByParentId.get(ht.getChild().getId()));
            }
        }

        return hierarchyTypes;
    }

    /**
     * Sets the DM server property.
     * 
     * @param dmServer
     *            The Data Jobs service
     */
    public void setDmServer(DMServer dmServer) {
        this.dmServer = dmServer;
    }

    /**
     * Sets the RelationshipTypeDAO property
     * 
     * @param relationshipTypeDao
     *            The relationship type DAO
     */
    public void setRelationshipTypeDAO(RelationshipTypeDAO relationshipTypeDao) {
        this.relationshipTypeDAO = relationshipTypeDao;
    }

    @Override
    protected MDMPersistor<HierarchyType> getPojoPersistor() {
        return this.hierarchyTypePersistor;
    }

    @Override
    public String[] getExportProperties() {
        // Pairs by position with the five localized headers from getExportFields.
        return new String[] { "HierarchyType", "Label", "Description", "ValidFrom", "ValidTo" }; //$NON-NLS-1$
    }

    @Override
    public String[] getExportFields(String defaultLocale) {
        return new String[] { Messages.colType(defaultLocale), Messages.colDisplayName(defaultLocale),
                Messages.colDescription(defaultLocale), Messages.colValidFrom(defaultLocale),
                Messages.colValidTo(defaultLocale) };
    }

    @Override
    public Class<HierarchyType> getPojoClass() {
        return HierarchyType.class;
    }

}
