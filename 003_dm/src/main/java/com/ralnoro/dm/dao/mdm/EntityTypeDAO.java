/*
 * Reads and writes entity type definitions and the records hung off them: attribute types,
 * profiles, display orders, group associations, cluster conditions, tools, sources and remediation
 * attributes. Reading starts from the inherited list of entity types, keys them by id, and then
 * runs a chain of attach methods that load each related table once and link each row to the loaded
 * object it belongs to. Saving goes the other way: it writes the entity type first so new children
 * can take its id, and then writes the children in an order that lets temporary client ids and
 * attribute names be resolved to saved ids. Retiring and publishing run a job on the server held
 * in dmServer and then reload the attached attributes and sources. The remaining public methods
 * build DTOs and filter entity types by the caller's groups.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.database.QueryBundle;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AttributePresentation;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.AttributeTypeClauseSeparator;
import com.ralnoro.dm.mdm.model.AttributeTypeGroup;
import com.ralnoro.dm.mdm.model.ClusterCondition;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.EntityTypeGroup;
import com.ralnoro.dm.mdm.model.EntityTypeRemediationAttributes;
import com.ralnoro.dm.mdm.model.EntityTypeSource;
import com.ralnoro.dm.mdm.model.EntityTypeTool;
import com.ralnoro.dm.mdm.model.EntityTypeToolGroup;
import com.ralnoro.dm.mdm.model.GroupAssociation;
import com.ralnoro.dm.mdm.model.Profile;
import com.ralnoro.dm.mdm.model.Retireable;
import com.ralnoro.dm.mdm.model.SourceTool;
import com.ralnoro.dm.mdm.model.SourceToolGroup;
import com.ralnoro.dm.mdm.model.impl.ClusterCriteriaTransferObject;
import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.Function;
import com.ralnoro.dm.model.util.ObjectUtils;
import com.ralnoro.dm.model.util.StringUtils;
import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.FieldType;
import com.ralnoro.svcs.dmserver.client.RunDataJobResponse;

import java.lang.reflect.InvocationTargetException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

/**
 * Each MDMPersistor field below handles one related model class and is handed to the inherited
 * doList and doSave helpers. The three collaborator fields are set only through their setters and
 * stay null until then: list needs clusterConditionDAO, save also needs attributeTypeDAO, and
 * retire and publish need dmServer.
 */
public class EntityTypeDAO extends AbstractJdbcDAO<EntityType> {

    /**
     * Ids at or below this value are temporary ids for objects not yet saved. For example, an
     * attribute with id -1003 is saved as a new row, and any group association that pointed at
     * -1003 is moved to the new id.
     */
    private static final int TEMPORARY_ID_BASE=-1000;
    private DMServer dmServer;
    private ClusterConditionDAO clusterConditionDAO;
    private AttributeTypeDAO attributeTypeDAO;
    /**
     * Persistor for the entity type rows themselves; getPojoPersistor hands it to the base class,
     * so the inherited list and save go through it.
     */
    private final MDMPersistor<EntityType> entityTypePersistor = new MDMPersistor(EntityType.class);

    protected MDMPersistor<EntityType> getPojoPersistor() {
        return entityTypePersistor;
    }
    /**
     * The persistors keep a locale once it is set, so each attach method sets the locale before it
     * lists rows through them.
     */
    private final MDMPersistor<AttributeType> attrTypePersistor = new MDMPersistor(AttributeType.class);
    private final MDMPersistor<EntityTypeGroup> entityTypeRolesPersistor = new MDMPersistor(EntityTypeGroup.class);
    private final MDMPersistor<AttributeTypeGroup> attrTypeRolesPersistor = new MDMPersistor(AttributeTypeGroup.class);
    private final MDMPersistor<Profile> profilePersistor = new MDMPersistor(Profile.class);
    private final MDMPersistor<EntityTypeTool> toolPersistor = new MDMPersistor(EntityTypeTool.class);
    private final MDMPersistor<EntityTypeToolGroup> toolGroupPersistor = new MDMPersistor(EntityTypeToolGroup.class);
    private final MDMPersistor<EntityTypeSource> etsPersistor = new MDMPersistor(EntityTypeSource.class);
    private final MDMPersistor<SourceTool> sourceToolPersistor = new MDMPersistor(SourceTool.class);
    private final MDMPersistor<SourceToolGroup> sourceToolGroupPersistor = new MDMPersistor(SourceToolGroup.class);
    /**
     * Job names passed to dmServer.runService by publish and by retire.
     */
    static final String PUBLISH_ENTITY_TYPE = "mrm_goLive_entityType.ddf";
    static final String RETIRE_ENTITY_TYPE = "mrm_retire_entityType.ddf";

    /**
     * The attach steps must run in this order: cluster conditions take the attribute map built by
     * attachAttributeTypes, and remediation attributes are resolved through the attributes already
     * placed on each entity type.
     */
    @Override
    public List<EntityType> list(boolean activeOnly, int start, int count, String sortProperty, boolean ascending, String locale) throws InvocationTargetException {
        Map<Integer, EntityType> entityTypesById = getEntityTypes(activeOnly, start, count, sortProperty, ascending, locale);

        // Attributes are always read with activeOnly false, whatever the caller asked for, so
        // retired attributes still show up on the entity types.
        Map<Integer, AttributeType> attributesById = attachAttributeTypes(false, locale, entityTypesById);

        attachClusterConditions(entityTypesById, attributesById, locale);

        attachTools(entityTypesById, locale);

        attachEntityTypeSources(entityTypesById, locale);

        attachRemediationAttributes(entityTypesById, locale);

        return new ArrayList<>(entityTypesById.values());
    }

    /**
     * Builds the id-keyed map that every later attach step fills in, links each entity type to its
     * parent object and attaches the entity type group rows.
     */
    private Map<Integer, EntityType> getEntityTypes(boolean activeOnly, int start, int count, String sortProperty, boolean ascending, String locale) throws InvocationTargetException {
        Map<Integer, EntityType> entityTypesById = new HashMap<>();
        for (EntityType anEntityType : super.list(activeOnly, start, count, sortProperty, ascending, locale)) {
            entityTypesById.put(anEntityType.getId(), anEntityType);
        }
        for (EntityType entityType : entityTypesById.values()) {
            // A parent that is not in this result (for example outside the start/count window, or
            // filtered out by activeOnly) ends up as a null parent. A null parent id also gives
            // null, because HashMap accepts null keys.
            entityType.setParent(entityTypesById.get(entityType.getParentId()));
        }


        /*
         Retrieve all EntityTypeGroups and connect them with their EntityTypes
         */
        List<EntityTypeGroup> entityTypeRoles = doList(activeOnly, entityTypeRolesPersistor);
        // Group rows whose associated entity type was not loaded are dropped.
        for (EntityTypeGroup entityTypeRole : entityTypeRoles) {
            EntityType et = entityTypesById.get(entityTypeRole.getAssociatedId());
            if (null != et) {
                entityTypesById.get(entityTypeRole.getAssociatedId()).addGroupAssociation(entityTypeRole);
            }
        }
        return entityTypesById;
    }

    /**
     * Links attribute types to profiles, display orders, group rows, entity types and parent
     * attributes. It returns every attribute read, including those of entity types not in the map,
     * so callers can resolve ids such as cluster condition attributes.
     */
    private Map<Integer, AttributeType> attachAttributeTypes(boolean activeOnly, String locale, Map<Integer, EntityType> entityTypesById) throws InvocationTargetException {
        Map<Integer, Profile> profiles = getProfiles(locale);
        // A TreeMap keeps the attributes in ascending id order, so the last loop adds them to
        // their entity types in that order.
        Map<Integer, AttributeType> attributesById = new TreeMap<>();
        /*
         Retrieve all attributes, and connect them with profiles, then connect the attributes with their EntityTypes
         */
        attrTypePersistor.setLocale(locale);
        for (AttributeType attrType : doList(activeOnly, attrTypePersistor)) {
            // An attribute whose profile id matches no active profile gets a null profile.
            attrType.setProfile(profiles.get(attrType.getProfileId()));
            //re-apply the data type id through its setter
            attrType.setDataTypeId(attrType.getDataTypeId());
            attributesById.put(attrType.getId(), attrType);
        }
        Map<Integer, List<AttributePresentation>> attrPresentations = getAttributePresentation();
        for (Integer entityTypeId : attrPresentations.keySet()) {
            for (AttributePresentation attrPres : attrPresentations.get(entityTypeId)) {
                AttributeType aType = attributesById.get(attrPres.getAttributeTypeId());
                // A display row for the attribute's own entity type sets the orders on the
                // attribute itself. A row filed under another entity type becomes an override on
                // that type, if it was loaded. For example, attribute 7 owned by type 2 with a row
                // (type 5, attr 7) is added to type 5's overrides and leaves attribute 7's own
                // orders alone.
                if (aType.getEntityTypeId().equals(entityTypeId)) {
                    aType.setSearchDisplayOrder(attrPres.getSearchDisplayOrder());
                    aType.setTableDisplayOrder(attrPres.getTableDisplayOrder());
                    aType.setClusterDisplayOrder(attrPres.getClusterDisplayOrder());
                    aType.setFormDisplayOrder(attrPres.getFormDisplayOrder());
                    aType.setPreviewDisplayOrder(attrPres.getPreviewDisplayOrder());
                } else {
                    EntityType et = entityTypesById.get(entityTypeId);
                    if (null != et) {
                        et.getAttributeTypeOverrides().add(attrPres);
                    }
                }
            }
        }

        /*
         Retrieve all AttributeTypeGroups and connect them with their EntityTypes
         */
        List<AttributeTypeGroup> attributeTypeRoles = doList(activeOnly, attrTypeRolesPersistor);
        // Attribute group rows are filed under their context entity type and skipped when that
        // type is not loaded.
        for (AttributeTypeGroup attributeTypeRole : attributeTypeRoles) {
            EntityType entityType = entityTypesById.get(attributeTypeRole.getContextId());
            if (null == entityType) {
                continue;
            }
            entityType.addAttributeTypeGroupAssociation(attributeTypeRole);
        }

        // Attributes of entity types that were not loaded are left out. Flux attributes are not
        // added to the entity type directly; they hang under their parent attribute's children and
        // are reached through it.
        for (AttributeType attrType : attributesById.values()) {
            EntityType entityType = entityTypesById.get(attrType.getEntityTypeId());
            if (null == entityType) {
                continue;
            }
            attrType.setEntityTypeId(entityType.getId());
            if (!attrType.isFluxAttribute()) {
                entityType.addAttribute(attrType);
            } else {
                attrType.setParent(attributesById.get(attrType.getParentId()));
                attrType.getParent().getChildren().add(attrType);
            }
        }
        /*
         * Iterate through all entityTypes and set the labelAttributeType based on the attrLabelId
         */
        for (EntityType anEntityType : entityTypesById.values()) {
            if (null != anEntityType.getAttrLabelId()) {
                anEntityType.setLabelAttributeType(attributesById.get(anEntityType.getAttrLabelId()));
            }
        }
        return attributesById;
    }

    /**
     * The rows from clusterConditionDAO.list() have one attribute per row and are merged into one
     * ClusterCondition per condition id, which is kept in clusterConditions. A clause separator is
     * added each time a row's clause id is higher than the last clause id seen for that condition.
     * Its position is the count of attributes plus separators so far. For example, rows (clause 1,
     * A), (clause 1, B), (clause 2, C) give A, B, then a separator at position 2, then C.
     */
    private void attachClusterConditions(Map<Integer, EntityType> entityTypesById, Map<Integer, AttributeType> attributesById, String locale) throws InvocationTargetException {
        /*
         Retrieve all cluster condition details and put them with their EntityTypes and AttributeTypes
         */
        List<ClusterCriteriaTransferObject> clusterCriteria = clusterConditionDAO.list();
        Map<Integer, ClusterCondition> clusterConditions = new HashMap<>();
        Map<Integer, Integer> clusterConditionClauseMap = new HashMap<>();
        for (ClusterCriteriaTransferObject i : clusterCriteria) {
            ClusterCondition a = clusterConditions.get(i.clusterConditionId);
            EntityType entId = entityTypesById.get(i.entityTypeId);
            // Rows for entity types that were not loaded are ignored completely, so no condition
            // object is created for them.
            if (null != entId) {
                if (null == a) {
                    a = new ClusterCondition();
                    a.setId(i.clusterConditionId);
                    a.setValidFrom(i.validFrom);
                    a.setValidTo(i.validTo);
                    clusterConditions.put(i.clusterConditionId, a);
                    a.setEntityTypeId(i.entityTypeId);
                    entId.addClusterCriteria(a);
                    a.setSortOrder(i.sortOrder);
                    clusterConditionClauseMap.put(i.clusterConditionId, i.clauseId);
                }
                // This works only if the rows come in ascending clause order. A lower clause id
                // arriving after a higher one adds no separator.
                if (clusterConditionClauseMap.get(a.getId()) < i.clauseId) {
                    clusterConditionClauseMap.put(a.getId(), i.clauseId);
                    a.addClauseSeparator(new AttributeTypeClauseSeparator(a.getAttributeTypes().size() + a.getClauseSeparators().size()));
                }
                AttributeType attr = attributesById.get(i.attrId);
                a.addAttributeType(attr);
            }
        }
    }

    /**
     * Only active tools are read. toolsById holds just the tools of loaded entity types, so a tool
     * group row is attached only when its tool was kept and its context entity type is loaded.
     */
    private void attachTools(Map<Integer, EntityType> entityTypesById, String locale) throws InvocationTargetException {
        /*
         Retrive all tools, connect them with their entity types
         */
        toolPersistor.setLocale(locale);
        Map<Integer, EntityTypeTool> toolsById = new HashMap<>();
        for (EntityTypeTool i : doList(true, toolPersistor)) {
            EntityType entId = entityTypesById.get(i.getEntityTypeId());
            if (null != entId) {
                toolsById.put(i.getId(), i);
                entId.getTools().add(i);
            }
        }

        /*
         Map toolgroups to their tools
         */
        for (EntityTypeToolGroup i : doList(true, toolGroupPersistor)) {
            EntityTypeTool tool = toolsById.get(i.getAssociatedId());
            if (null != tool) {
                EntityType entId = entityTypesById.get(i.getContextId());
                if (null != entId) {
                    entId.addToolGroupAssociation(i);
                }
            }
        }

    }

    /**
     * Only active sources are read. The sources kept here, keyed by id, are passed on so their
     * tools can be attached in the same way.
     */
    private void attachEntityTypeSources(Map<Integer, EntityType> entityTypesById, String locale) throws InvocationTargetException {
        /*
         Retrive all entity type sources, connect them with their entity types
         */
        etsPersistor.setLocale(locale);
        Map<Integer, EntityTypeSource> etsById = new HashMap<>();
        for (EntityTypeSource i : doList(true, etsPersistor)) {
            EntityType entId = entityTypesById.get(i.getEntityTypeId());
            if (null != entId) {
                etsById.put(i.getId(), i);
                entId.getEntityTypeSources().add(i);
            }
        }

        attachETSTools(etsById, locale);

    }

    /**
     * Runs a RowMapper only for what it sets on the entity types; the list that query returns is
     * discarded. Rows for entity types not in the map return null and change nothing.
     */
    private void attachRemediationAttributes(Map<Integer, EntityType> entityTypesById, String locale) {
        Map<String, ?> params = Collections.emptyMap();
        getJdbcTemplate().query("select * from MDM_REMEDIATION_ATTRS", params, new RowMapper<EntityTypeRemediationAttributes>() {
            @Override
            public EntityTypeRemediationAttributes mapRow(ResultSet rs, int rowNum) throws SQLException {
                Integer entityTypeId = rs.getInt("mdm_entity_type_id");
                // getInt gives 0 for a SQL NULL, so wasNull is checked right after each read to
                // turn a missing attribute into null instead of id 0.
                Integer attr1Id = rs.getInt("mdm_attr1");
                if (rs.wasNull()) {
                    attr1Id = null;
                }
                Integer attr2Id = rs.getInt("mdm_attr2");
                if (rs.wasNull()) {
                    attr2Id = null;
                }
                Integer attr3Id = rs.getInt("mdm_attr3");
                if (rs.wasNull()) {
                    attr3Id = null;
                }

                EntityType et = entityTypesById.get(entityTypeId);
                if (null == et) {
                    return null;
                }

                EntityTypeRemediationAttributes transObj = new EntityTypeRemediationAttributes();
                transObj.setId(entityTypeId);
                if (null != attr1Id) {
                    // getAttributeTypeById looks only at the attributes already attached to this
                    // entity type, so attachAttributeTypes must have run first.
                    transObj.setAttr1(et.getAttributeTypeById(attr1Id));
                }
                if (null != attr2Id) {
                    transObj.setAttr2(et.getAttributeTypeById(attr2Id));
                }
                if (null != attr3Id) {
                    transObj.setAttr3(et.getAttributeTypeById(attr3Id));
                }
                et.setRemediationAttributes(transObj);
                return transObj;
            }
        });
    }

    /**
     * Only active source tools and source tool groups are read. A tool is kept only if its source
     * was loaded, and a tool group finds its source through that tool's entity type source id, not
     * through a context id of its own.
     */
    private void attachETSTools(Map<Integer, EntityTypeSource> entityTypeSourceById, String locale) throws InvocationTargetException {
        /*
         * Retrive all entity type source tools, connect them with their entity type sources.
         */
        sourceToolPersistor.setLocale(locale);
        Map<Integer, SourceTool> toolsById = new HashMap<>();
        for (SourceTool i : doList(true, sourceToolPersistor)) {
            EntityTypeSource entSrcId = entityTypeSourceById.get(i.getEntityTypeSrcId());
            if (null != entSrcId) {
                toolsById.put(i.getId(), i);
                entSrcId.getTools().add(i);
            }
        }

        /*
         * Connect source tool groups with the entity type sources of their tools.
         */
        for (SourceToolGroup i : doList(true, sourceToolGroupPersistor)) {
            SourceTool tool = toolsById.get(i.getAssociatedId());
            if (null != tool) {
                EntityTypeSource entSrcId = entityTypeSourceById.get(tool.getEntityTypeSrcId());
                if (null != entSrcId) {
                    entSrcId.addToolGroupAssociation(i);
                }
            }
        }
    }

    /**
     * Returns display-order rows grouped into one list per entity type id. The RowMapper fills
     * attrPres as each row is read, and the list the query returns is ignored.
     */
    private Map<Integer, List<AttributePresentation>> getAttributePresentation() {
        Map<String, ?> params = Collections.emptyMap();
        final Map<Integer, List<AttributePresentation>> attrPres = new HashMap<>();

        getJdbcTemplate().query("select * from mdm_attr_display", params, new RowMapper<AttributePresentation>() {

            @Override
            public AttributePresentation mapRow(ResultSet rs, int rowNum) throws SQLException {
                // These two ids are read without a wasNull check, so a NULL column comes back as
                // 0.
                Integer entityTypeId = rs.getInt("mdm_entity_type_id");
                Integer attrId = rs.getInt("mdm_attr_id");
                Integer searchOrder = getIntValue(rs, "mdm_search_display_order");
                Integer tableOrder = getIntValue(rs, "mdm_table_display_order");
                Integer clusterOrder = getIntValue(rs, "mdm_cluster_display_order");
                Integer formOrder = getIntValue(rs, "mdm_form_display_order");
                Integer previewOrder = getIntValue(rs, "mdm_preview_display_order");

                AttributePresentation transObj = new AttributePresentation(attrId, searchOrder, tableOrder, clusterOrder, formOrder, previewOrder);
                List<AttributePresentation> overrides = attrPres.get(entityTypeId);
                if (null == overrides) {
                    overrides = new ArrayList<>();
                    attrPres.put(entityTypeId, overrides);
                }
                overrides.add(transObj);
                return transObj;
            }
        });
        return attrPres;
    }

    /**
     * Turns a SQL NULL into null; plain getInt would give 0 and make it look like a real order
     * value.
     */
    private Integer getIntValue(ResultSet rs, String columnName) throws SQLException {
        Integer value = rs.getInt(columnName);
        return rs.wasNull() ? null : value;
    }

    /**
     * Replaces the display row for one (entity type, attribute) pair. The old row is always
     * deleted first, so a changed order does not leave a duplicate. A new row is written only if
     * at least one of the five orders is non-null, so passing all nulls just removes the row.
     */
    private void saveAttributePresentation(Integer entityTypeId, Integer attrId, Integer searchOrder, Integer tableOrder, Integer clusterOrder, Integer formOrder, Integer previewOrder) {
        Map<String, Integer> params = new HashMap<>();
        params.put("entityTypeId", entityTypeId);
        params.put("attrId", attrId);
        getJdbcTemplate().update("delete from mdm_attr_display where MDM_ENTITY_TYPE_ID=:entityTypeId and MDM_ATTR_ID=:attrId", params);
        if ((null != searchOrder) || (null != tableOrder) || (null != clusterOrder) || (null != formOrder) || (null != previewOrder)) {
            params.put("searchOrder", searchOrder);
            params.put("tableOrder", tableOrder);
            params.put("clusterOrder", clusterOrder);
            params.put("formOrder", formOrder);
            params.put("previewOrder", previewOrder);
            getJdbcTemplate().update("insert into mdm_attr_display (MDM_ENTITY_TYPE_ID,MDM_ATTR_ID,MDM_SEARCH_DISPLAY_ORDER,MDM_TABLE_DISPLAY_ORDER,MDM_CLUSTER_DISPLAY_ORDER,MDM_FORM_DISPLAY_ORDER,MDM_PREVIEW_DISPLAY_ORDER) "
                    + " values (:entityTypeId,:attrId,:searchOrder,:tableOrder,:clusterOrder,:formOrder,:previewOrder)", params);
        }

    }

    /**
     * Active profiles keyed by id. save passes this map to saveProfile, which adds each newly
     * saved profile to it so later attributes in the same save can reuse that profile.
     */
    private Map<Integer, Profile> getProfiles(String locale) throws InvocationTargetException {
        profilePersistor.setLocale(locale);
        Map<Integer, Profile> profiles = new HashMap<>();
        for (Profile profile : doList(true, profilePersistor)) {
            profiles.put(profile.getId(), profile);
        }
        return profiles;
    }

    /**
     * Returns the profile to store on an attribute, reusing one already in existingProfiles where
     * it can. A null profile, or one with no id and a blank label, gives null. Any existing
     * profile with the same non-blank label is returned as is, without saving. For example, with
     * existing {3:"Name"}, an incoming (id 9, "Name") returns profile 3, while (id 3, "Full name")
     * has its id cleared and is saved as a new profile.
     */
    private Profile saveProfile(Map<Integer, Profile> existingProfiles, Profile aProfile, String locale) throws OptimisticLockException, DataAccessException, IllegalArgumentException, IllegalAccessException, InvocationTargetException {
        if ((null == aProfile) || (null == aProfile.getId() && StringUtils.isBlank(aProfile.getLabel()))) {
            return null;
        }
        String profileLabel = aProfile.getLabel();
        Profile idMatchProfile = null;
        for (Profile testProfile : existingProfiles.values()) {
            // The first label match wins and ends the loop, even if another profile matched by id
            // earlier in the scan.
            if (StringUtils.isNotBlank(profileLabel) && StringUtils.equals(profileLabel, testProfile.getLabel())) {
                return testProfile;
            }
            if ((null != aProfile.getId()) && ObjectUtils.equals(testProfile.getId(), aProfile.getId())) {
                idMatchProfile = testProfile;
            }
        }
        if (null != idMatchProfile) {
            // Matched by id: an existing profile with a blank label takes the incoming label and
            // is marked dirty. A blank or equal incoming label reuses the existing profile. A
            // different label clears the id so a separate profile is created.
            if (StringUtils.isBlank(idMatchProfile.getLabel())) {
                idMatchProfile.setLabel(aProfile.getLabel());
                idMatchProfile.setDirty(true);
                aProfile = idMatchProfile;
            } else if (StringUtils.isBlank(aProfile.getLabel())
                    || StringUtils.equals(idMatchProfile.getLabel(), aProfile.getLabel())) {
                aProfile = idMatchProfile;
            } else {
                aProfile.setId(null);
            }
        } else {
            aProfile.setId(null);
        }
        doSave(aProfile, profilePersistor, locale);
        // Adds the saved profile to the shared map, so a later attribute in the same save with the
        // same label finds it by label.
        existingProfiles.put(aProfile.getId(), aProfile);
        return aProfile;
    }

    /**
     * Deletes every profile that no row of mdm_attrs refers to. save calls it after all attributes
     * are written, so profiles dropped by an attribute change are removed.
     */
    private void deleteUnusedProfiles() {
        Map<String, Integer> params = new HashMap<>();
        getJdbcTemplate().update("delete from mdm_attr_profiles where mdm_attr_profile_id not in (select distinct mdm_attr_profile_id from mdm_attrs where mdm_attr_profile_id is not null)", params);
    }

    /**
     * Delete-then-insert for the single remediation row of an entity type. A row is always
     * inserted, with null columns for any missing attribute, so the entity type keeps a row even
     * when all three are null.
     */
    private void saveRemediationAttributes(EntityTypeRemediationAttributes remediationAttributes) {
        Map<String, Integer> params = new HashMap<>();
        params.put("entityTypeId", remediationAttributes.getId());
        getJdbcTemplate().update("delete from MDM_REMEDIATION_ATTRS where MDM_ENTITY_TYPE_ID=:entityTypeId", params);

        params.put("attr1", null != remediationAttributes.getAttr1() ? remediationAttributes.getAttr1().getId() : null);
        params.put("attr2", null != remediationAttributes.getAttr2() ? remediationAttributes.getAttr2().getId() : null);
        params.put("attr3", null != remediationAttributes.getAttr3() ? remediationAttributes.getAttr3().getId() : null);

        getJdbcTemplate().update("insert into MDM_REMEDIATION_ATTRS (MDM_ENTITY_TYPE_ID,MDM_ATTR1,MDM_ATTR2,MDM_ATTR3) "
                + " values (:entityTypeId,:attr1,:attr2,:attr3)", params);
    }

    /**
     * Id rules used throughout: null or 0 means a new object, and ids at or below
     * TEMPORARY_ID_BASE are temporary ids to replace. The entity type is written first so its id
     * exists. Non-flux attributes come next, then flux attributes, then the label id, display
     * overrides and attribute groups. After that come profile cleanup, remediation attributes,
     * cluster conditions, entity groups, tools, tool groups and sources. Each later step uses ids
     * or the name-to-id map produced by an earlier one, so moving steps around breaks the id
     * resolution.
     */
    public EntityType save(DfxPrincipal principal, EntityType obj, String locale) throws    OptimisticLockException, DataAccessException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, DMServerException {

        // Clear the parent id when the entity type id is -1.
        if ((null != obj.getId()) && (-1 == (int) obj.getId())) {
            obj.setParentId(null);
        }

        // Clear the label attribute id when it is zero or a temporary id at or below the temporary id base.
        if ((null == obj.getAttrLabelId()) || (0 == obj.getAttrLabelId()) || ((TEMPORARY_ID_BASE >= obj.getAttrLabelId()))) {
            obj.setAttrLabelId(null);
        }

        // This first save gives a new entity type its id, which the children saved below use as
        // their entity type id.
        super.save(principal, obj, locale);
        Map<String, Integer> attrIdsByName = new HashMap<>();
        List<AttributeType> allAttrs = new ArrayList<>();
        // Flattens top-level attributes and their children into allAttrs. An id of 0 is cleared to
        // null together with the entity type id, so the attribute is saved as new and assigned to
        // this entity type.
        for (AttributeType attrType : obj.getAttributes()) {
            if ((null != attrType.getId()) && (0 == attrType.getId())) {
                attrType.setId(null);
                attrType.setEntityTypeId(null);
            }
            allAttrs.add(attrType);
            for (AttributeType childAttr : attrType.getChildren()) {
                if ((null != childAttr.getId()) && (0 == childAttr.getId())) {
                    childAttr.setId(null);
                    childAttr.setEntityTypeId(null);
                }
                if ((null == childAttr.getEntityTypeId()) || (0 == childAttr.getEntityTypeId())) {
                    childAttr.setEntityTypeId(null);
                }
                allAttrs.add(childAttr);
            }
        }
        // The profile map is read once and shared by every saveProfile call below, so profiles
        // created during this save are reused by label.
        Map<Integer, Profile> profiles = getProfiles(locale);
        List<AttributeType> fluxAttrs = new ArrayList<>();
        for (AttributeType attrType : allAttrs) {
            // Flux attributes wait for the second loop because their parent id is found by the
            // parent's name in attrIdsByName, which is complete only after the non-flux attributes
            // are saved.
            if (attrType.isFluxAttribute()) {
                fluxAttrs.add(attrType);
                continue;
            } else if (((null == attrType.getId()) || (TEMPORARY_ID_BASE >= attrType.getId()))
                    || ((null == attrType.getEntityTypeId()) || (0 == attrType.getEntityTypeId()))
                    || (attrType.isDirty())) {
                Integer tempId = null;
                if ((null != attrType.getId()) && (TEMPORARY_ID_BASE >= attrType.getId())) {
                    tempId = attrType.getId();
                    attrType.setId(null);
                }
                // An attribute that already has an entity type, is new and is pending retirement
                // is skipped with nothing written, since there is no saved row to retire. It also
                // misses the name map. An attribute with no entity type is assigned to this one.
                if ((null != attrType.getEntityTypeId()) && (0 != attrType.getEntityTypeId())) {
                    if (((null == attrType.getId() || TEMPORARY_ID_BASE >= attrType.getId()))
                            && attrType.getRetirementPending()) {
                        continue;
                    }
                } else {
                    attrType.setEntityTypeId(obj.getId());
                }
                // Retirement goes through attributeTypeDAO and clears the dirty flag. No profile
                // or display row is written for a retired attribute.
                if (attrType.getRetirementPending()) {
                    attributeTypeDAO.retire(principal, attrType, null, locale);
                    attrType.setDirty(false);
                } else {
                    Profile p = saveProfile(profiles, attrType.getProfile(), locale);
                    attrType.setProfile(p);
                    if (null != p) {
                        attrType.setProfileId(p.getId());
                    }
                    doSave(attrType, attrTypePersistor, locale);
                    saveAttributePresentation(attrType.getEntityTypeId(), attrType.getId(), attrType.getSearchDisplayOrder(), attrType.getTableDisplayOrder(), attrType.getClusterDisplayOrder(), attrType.getFormDisplayOrder(), attrType.getPreviewDisplayOrder());
                }
                // Group associations that were keyed by the attribute's temporary id are moved to
                // the id it has just received, before the attribute groups are saved further down.
                if (tempId != null) {
                    for (AttributeTypeGroup attrTypeAssoc : obj.getAttributeTypeGroupAssociationById(tempId)) {
                        attrTypeAssoc.setAssociatedId(attrType.getId());
                    }
                }
            }
            // The name-to-id map is keyed by attribute name, so if two attributes share a name the
            // later one wins.
            attrIdsByName.put(attrType.getName(), attrType.getId());
        }
        // Flux attributes are written only when they are new, have no entity type, or belong to
        // this entity type; others just have their id recorded by name. Here any id of 0 or below
        // counts as temporary, not just ids at or below TEMPORARY_ID_BASE, so an id of -5 is
        // cleared here but would not be in the first loop.
        for (AttributeType attrType : fluxAttrs) {
            if (((null == attrType.getId()) || (null == attrType.getEntityTypeId())
                    || attrType.getEntityTypeId().equals(obj.getId()))) {
                Integer tempId = null;
                if (((null != attrType.getId()) && (0 >= attrType.getId()))) {
                    tempId = attrType.getId();
                    attrType.setId(null);
                }
                if (attrType.getEntityTypeId() == null) {
                    attrType.setEntityTypeId(obj.getId());
                } else if (((null == attrType.getId() || 0 >= attrType.getId()))
                        && attrType.getRetirementPending()) {
                    continue;
                }
                if (attrType.getRetirementPending()) {
                    attributeTypeDAO.retire(principal, attrType, null, locale);
                    attrType.setDirty(false);
                } else {
                    // The parent id is taken from attrIdsByName by the parent's name, so getParent
                    // must be set and the parent must have been seen in the first loop.
                    attrType.setParentId(attrIdsByName.get(attrType.getParent().getName()));
                    Profile p = saveProfile(profiles, attrType.getProfile(), locale);
                    attrType.setProfile(p);
                    if (null != p) {
                        attrType.setProfileId(p.getId());
                    }
                    doSave(attrType, attrTypePersistor, locale);
                    saveAttributePresentation(attrType.getEntityTypeId(), attrType.getId(), attrType.getSearchDisplayOrder(), attrType.getTableDisplayOrder(), attrType.getClusterDisplayOrder(), attrType.getFormDisplayOrder(), attrType.getPreviewDisplayOrder());
                }
                if (tempId != null) {
                    for (AttributeTypeGroup attrTypeAssoc : obj.getAttributeTypeGroupAssociationById(tempId)) {
                        attrTypeAssoc.setAssociatedId(attrType.getId());
                    }
                }

            }
            attrIdsByName.put(attrType.getName(), attrType.getId());
        }

        Logger.getLogger(EntityTypeDAO.class).trace("doSave: Setting label attribute type to " + (null == obj.getLabelAttributeType() ? "null" : obj.getLabelAttributeType().toString()));
        // The label attribute is matched by name to the id it was saved under, and the entity type
        // is saved again as dirty so that id is stored. For example, a label attribute "code" with
        // temporary id -1002 that was saved as 57 gives attrLabelId 57.
        if (null != obj.getLabelAttributeType()) {
            Logger.getLogger(EntityTypeDAO.class).trace("doSave: Setting label attribute id to " + attrIdsByName.get(obj.getLabelAttributeType().getName()));
            obj.setAttrLabelId(attrIdsByName.get(obj.getLabelAttributeType().getName()));
            obj.setDirty(true);
            super.save(principal, obj, locale);
        } else if ((obj.getLabelAttributeType() == null) && (obj.getAttrLabelId() != null)) {
            /* No label attribute type is set, so look it up by the label
             * attribute id.
             */
            Logger.getLogger(EntityTypeDAO.class).trace("doSave: No label attribute, but we have an id ");
            // Only an id is known here, so the matching attribute object is looked up among the
            // attributes handled in this save.
            for (AttributeType attrType : allAttrs) {
                // An attribute left unsaved keeps a null id here and matches no label id.
                if (obj.getAttrLabelId().equals(attrType.getId())) {
                    obj.setLabelAttributeType(attrType);
                    Logger.getLogger(EntityTypeDAO.class).trace("doSave: found label attribute type based on id " + attrType.toString());
                }
            }
        }

        // Overrides are display rows this entity type holds for attributes it does not own, and
        // they are always written under this entity type's id.
        for (AttributePresentation pres : obj.getAttributeTypeOverrides()) {
            saveAttributePresentation(obj.getId(), pres.getAttributeTypeId(), pres.getSearchDisplayOrder(), pres.getTableDisplayOrder(),
                    pres.getClusterDisplayOrder(), pres.getFormDisplayOrder(), pres.getPreviewDisplayOrder());
        }

        // Attribute group rows are saved after the attribute loops because the temporary-id
        // remapping above has already put real attribute ids into them. Ids of 0 or below mean
        // new, and a null or 0 context means this entity type. Rows whose context is another
        // entity type are not written.
        for (AttributeTypeGroup attrRole : obj.getAttributeTypeGroupAssociations()) {
            if ((null != attrRole.getId()) && (0 >= attrRole.getId())) {
                attrRole.setId(null);
            }
            if ((null == attrRole.getContextId())
                    || ((null != attrRole.getContextId()) && (0 == attrRole.getContextId()))) {
                attrRole.setContextId(obj.getId());
            }
            if (!attrRole.getContextId().equals(obj.getId())) {
                continue;
            }
            doSave(attrRole, attrTypeRolesPersistor, locale);
        }

        // Runs after every attribute and its profile is saved, so profiles that no attribute uses
        // any more are removed.
        deleteUnusedProfiles();

        EntityTypeRemediationAttributes remediationAttributes = obj.getRemediationAttributes();
        if (null != remediationAttributes) {
            // Takes the entity type's id, which may have been assigned only in this save.
            remediationAttributes.setId(obj.getId());
            AttributeType attr = remediationAttributes.getAttr1();
            // Remediation attributes are re-resolved by name against the saved attributes, so
            // temporary ids are replaced by the saved ids.
            if (null != attr) {
                remediationAttributes.setAttr1(obj.getAttributeTypeByName(attr.getName()));
            }
            attr = remediationAttributes.getAttr2();
            if (null != attr) {
                remediationAttributes.setAttr2(obj.getAttributeTypeByName(attr.getName()));
            }
            attr = remediationAttributes.getAttr3();
            if (null != attr) {
                remediationAttributes.setAttr3(obj.getAttributeTypeByName(attr.getName()));
            }

            saveRemediationAttributes(remediationAttributes);
        }

        // An id of 0 marks a new condition. Conditions of other entity types are skipped, and so
        // are new conditions pending retirement. A condition with no entity type is assigned to
        // this one.
        for (ClusterCondition aCondition : obj.getClusterCriteria()) {
            if ((null != aCondition.getId()) && (0 == aCondition.getId())) {
                aCondition.setId(null);
            }
            if ((null != aCondition.getEntityTypeId()) && (0 != aCondition.getEntityTypeId())) {
                if (!aCondition.getEntityTypeId().equals(obj.getId())) {
                    continue;
                } else if (((null == aCondition.getId() || 0 == aCondition.getId()))
                        && aCondition.getRetirementPending()) {
                    continue;
                }
            } else {
                aCondition.setEntityTypeId(obj.getId());
            }
            for (AttributeType anAttr : aCondition.getAttributeTypes()) {
                // An attribute id that is null, 0 or at or below TEMPORARY_ID_BASE is replaced by
                // the saved id found by name. For example, id -1004 named "city" becomes whatever
                // "city" was saved as, while -3 is kept.
                if (!((null != anAttr.getId()) && (0 != anAttr.getId()) && (TEMPORARY_ID_BASE < anAttr.getId()))) {
                    anAttr.setId(attrIdsByName.get(anAttr.getName()));
                }
            }
            if (aCondition.getRetirementPending()) {
                clusterConditionDAO.retire(principal, aCondition, null, locale);
                aCondition.setDirty(false);
            } else {
                clusterConditionDAO.save(principal, aCondition, locale);
            }
        }

        // The cast works only if every entity group association is an EntityTypeGroup. A null or 0
        // associated id means this entity type, and rows for other entity types are skipped.
        for (GroupAssociation entRole : obj.getGroupAssociations()) {
            EntityTypeGroup entRoleImpl = (EntityTypeGroup) entRole;
            if ((null != entRole.getId()) && (0 == entRole.getId())) {
                entRole.setId(null);
            }
            if ((entRoleImpl.getAssociatedId() != null) && (entRoleImpl.getAssociatedId() != 0)) {
                if (!entRoleImpl.getAssociatedId().equals(obj.getId())) {
                    continue;
                }
            } else {
                entRoleImpl.setAssociatedId(obj.getId());
            }
            doSave(entRoleImpl, entityTypeRolesPersistor, locale);
        }

        // Temporary tool ids are cleared and remembered, so tool group associations filed under
        // them can be moved to the new id after the tool is saved. Tools of other entity types,
        // and new tools pending retirement, are skipped.
        for (EntityTypeTool tool : obj.getTools()) {
            Integer tempId = null;
            if ((null != tool.getId()) && (TEMPORARY_ID_BASE >= tool.getId())) {
                tempId = tool.getId();
                tool.setId(null);
            }
            if ((null != tool.getEntityTypeId()) && (0 != tool.getEntityTypeId())) {
                if (!tool.getEntityTypeId().equals(obj.getId())) {
                    continue;
                } else if (((null == tool.getId() || TEMPORARY_ID_BASE >= tool.getId()))
                        && tool.getRetirementPending()) {
                    continue;
                }
            } else {
                tool.setEntityTypeId(obj.getId());
            }
            if ((tool.getRetirementPending())) {
                // Tools are retired in place: the persistor builds a retire statement using the
                // database's date-time function, and the post-retire query reads back the stored
                // valid-to date. The persistor is passed as the row mapper for that read.
                QueryBundle query = toolPersistor.getRetireQuery(tool, null, getDbServerType().getDateTimeFunction());
                getJdbcTemplate().update(query.getSql(), query.getParams());
                query = toolPersistor.getPostRetireQuery(tool);
                EntityTypeTool returned = getJdbcTemplate().queryForObject(query.getSql(), query.getParams(), toolPersistor);
                ((Retireable) tool).setValidTo(((Retireable) returned).getValidTo());
                tool.setDirty(false);
            } else {
                doSave(tool, toolPersistor, locale);
            }
            if (tempId != null) {
                for (EntityTypeToolGroup toolAssoc : obj.getToolGroupAssociationById(tempId)) {
                    toolAssoc.setAssociatedId(tool.getId());
                }
            }
        }

        // Tool groups are saved after the tools so associations that pointed at temporary tool ids
        // already carry the real ids. An id of 0 means new, and groups of other entity types are
        // skipped.
        for (EntityTypeToolGroup toolAssoc : obj.getToolGroupAssociations()) {
            if ((null != toolAssoc.getId()) && (0 == toolAssoc.getId())) {
                toolAssoc.setId(null);
            }
            if ((null != toolAssoc.getContextId()) && (0 != toolAssoc.getContextId())) {
                if (!toolAssoc.getContextId().equals(obj.getId())) {
                    continue;
                }
            } else {
                toolAssoc.setContextId(obj.getId());
            }
            doSave(toolAssoc, toolGroupPersistor, locale);
        }

        // Every source is saved, with no check of ownership. An id of 0 or below is cleared so it
        // is saved as new, and a null or 0 entity type id is replaced with this one.
        for (EntityTypeSource ets : obj.getEntityTypeSources()) {
            if ((null != ets.getId()) && (0 >= ets.getId())) {
                ets.setId(null);
            }
            if ((null == ets.getEntityTypeId()) || (0 == ets.getEntityTypeId())) {
                ets.setEntityTypeId(obj.getId());
            }
            doSave(ets, etsPersistor, locale);
        }
        // An abstract entity type ends up with no source rows: any rows written just above are
        // deleted again, though the object passed in still holds them.
        if (obj.isAbstractType()) {
            Integer entityTypeId = obj.getId();
            /* clean up entity type sources */
            Map<String, Integer> params = new HashMap<>();
            params.put("entityTypeId", entityTypeId);
            getJdbcTemplate().update("delete from MDM_ENTITY_TYPE_SRC where MDM_ENTITY_TYPE_ID=:entityTypeId", params);
        }
        return obj;
    }

    /**
     * Runs the retire job with a single input row holding the entity type id. If the job returns
     * rows, a non-blank MESSAGE in the first row is raised as a DMServerException. Otherwise the
     * valid-to and last-modified dates are copied from that row where those columns are present.
     * Output columns are looked up by their lower-cased names.
     */
    @Override
    public void retire(DfxPrincipal principal, EntityType obj, Date effective, String locale) throws OptimisticLockException,  IllegalArgumentException, IllegalAccessException, InvocationTargetException, DMServerException {
        RunDataJobResponse response = dmServer.runService(principal, RETIRE_ENTITY_TYPE,
                Arrays.asList((FieldDefinition) FIELDS.MDM_ENTITY_TYPE_ID.asFieldDefinition()),
                Arrays.asList(new DataRow(Arrays.asList(Integer.toString(obj.getId())))));
        if ((null != response && (0 < response.getOutputDataRows().size()))) {
            List<FieldDefinition> fields = response.getOutputFieldDefinitions();
            List<DataRow> rows = response.getOutputDataRows();
            Map<String, Integer> fieldMap = dmServer.getFieldMap(fields);
            Integer msgIdx = fieldMap.get(FIELDS.MESSAGE.getField().toLowerCase());
            if (null != msgIdx) {
                String message = rows.get(0).getValue(msgIdx);
                if (!StringUtils.isBlank(message)) {
                    throw new DMServerException(message);
                }
            }
            Integer validToIdx = fieldMap.get(FIELDS.MDM_VALID_TO_DTTM.getField().toLowerCase());
            Integer lastModIdx = fieldMap.get(FIELDS.MDM_LAST_MOD_DTTM.getField().toLowerCase());
            if (null != validToIdx) {
                obj.setValidTo(dmServer.getDateValue(rows.get(0), validToIdx));
            }
            if (null != lastModIdx) {
                obj.setLastModification(dmServer.getDateValue(rows.get(0), lastModIdx));
            }
        }
        // The attach methods add to the existing collections, so each one is cleared before it is
        // reloaded; skipping the clear would leave every attribute, condition and source twice.
        obj.clearAttributes();
        Map<Integer, EntityType> entityTypesById = new HashMap<>();
        entityTypesById.put(obj.getId(), obj);
        Map<Integer, AttributeType> attributesById = attachAttributeTypes(false, locale, entityTypesById);
        // The label attribute is filled in from the fresh attribute map only when it was null and
        // a label id is set.
        if ((obj.getLabelAttributeType() == null) && (obj.getAttrLabelId() != null)) {
            AttributeType labelAttr = attributesById.get(obj.getAttrLabelId());
            if (labelAttr != null) {
                obj.setLabelAttributeType(labelAttr);
            }
        }
        obj.clearClusterCriteria();
        attachClusterConditions(entityTypesById, attributesById, locale);
        obj.clearEntityTypeSources();
        attachEntityTypeSources(entityTypesById, locale);
    }

    /**
     * Sends the entity type id and its op sequence to the publish job, then copies pubdate,
     * valid-from and last-modified from every output row, so with several rows the last one wins.
     * Columns are matched by name without regard to case. Afterwards the attributes and sources
     * are cleared and reloaded.
     */
    public EntityType publish(DfxPrincipal user, EntityType anEntityType, String locale) throws DMServerException, InvocationTargetException {
        RunDataJobResponse response = dmServer.runService(user, PUBLISH_ENTITY_TYPE,
                Arrays.asList((FieldDefinition) FIELDS.MDM_ENTITY_TYPE_ID.asFieldDefinition(), (FieldDefinition) FIELDS.MDM_OPSEQ.asFieldDefinition()),
                Arrays.asList((DataRow) new DataRow(Arrays.asList(Integer.toString(anEntityType.getId()), Integer.toString(anEntityType.getOpSeq())))));
        if (null != response) {
            List<FieldDefinition> fields = response.getOutputFieldDefinitions();
            List<DataRow> rows = response.getOutputDataRows();
            EntityType impl = anEntityType;
            for (int i = 0; i < rows.size(); i++) {
                for (int j = 0; j < fields.size(); j++) {
                    if ("pubdate".equalsIgnoreCase(fields.get(j).getName())) {
                        impl.setGoLive(dmServer.getDateValue(rows.get(i), j));
                    } else if ("mdm_valid_from_dttm".equalsIgnoreCase(fields.get(j).getName())) {
                        impl.setValidFrom(dmServer.getDateValue(rows.get(i), j));
                    } else if ("mdm_last_mod_dttm".equalsIgnoreCase(fields.get(j).getName())) {
                        impl.setLastModification(dmServer.getDateValue(rows.get(i), j));
                    }
                }
            }
        }
        anEntityType.clearAttributes();
        anEntityType.clearEntityTypeSources();
        Map<Integer, EntityType> entityTypesById = new HashMap<>();
        entityTypesById.put(anEntityType.getId(), anEntityType);
        attachAttributeTypes(false, locale, entityTypesById);
        attachEntityTypeSources(entityTypesById, locale);
        return anEntityType;
    }

    /**
     * Column definitions for the server jobs: name, field type and size, with asFieldDefinition
     * building the definition passed to runService. The same names are used to find output columns
     * in retire.
     */
    private enum FIELDS {

        MDM_ENTITY_TYPE_ID("MDM_ENTITY_TYPE_ID", FieldType.INTEGER, 0),
        MDM_ABSTRACT("MDM_ABSTRACT", FieldType.STRING, 1),
        MDM_OPSEQ("MDM_OPSEQ", FieldType.INTEGER, 15),
        MESSAGE("MESSAGE", FieldType.STRING, 1000),
        MDM_VALID_TO_DTTM("MDM_VALID_TO_DTTM", FieldType.DATE, 0),
        MDM_LAST_MOD_DTTM("MDM_LAST_MOD_DTTM", FieldType.DATE, 0);

        private final String field;
        private final FieldType type;
        private final int size;

        private FIELDS(String field, FieldType type, int size) {
            this.field = field;
            this.type = type;
            this.size = size;
        }

        public String getField() {
            return field;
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
     * Builds the full DTO list for the given groups and scans it by id, so each call loads every
     * entity type. Returns null when no id matches.
     */
    public EntityTypeDTO getEntityTypeById(Integer entityTypeId, String locale, final Collection<String> userGroups) throws InvocationTargetException {
        for (EntityTypeDTO entityType : getEntityTypes(locale, userGroups)) {
            if (entityType.getId().equals(entityTypeId)) {
                return entityType;
            }
        }
        return null;
    }

    /**
     * Loads every entity type (start 0, count Integer.MAX_VALUE, no sort, retired ones included)
     * with all related data attached, and turns each into a DTO through the factory with the given
     * user groups.
     */
    public List<EntityTypeDTO> getEntityTypes(String locale, final Collection<String> userGroups) throws InvocationTargetException {
        final EntityTypeDTO.Factory etypef = new EntityTypeDTO.Factory();
        final AttributeTypeDTO.Factory attrf = new AttributeTypeDTO.Factory();
        final Collection<String> userGroupsFinal = userGroups;
        return (List<EntityTypeDTO>) CollectionUtils.forEach(new ArrayList<EntityTypeDTO>(),
                list(false, 0, Integer.MAX_VALUE, null, true, locale),
                new Function<EntityTypeDTO, EntityType>() {
            @Override
            public EntityTypeDTO eval(EntityType et) {
                return etypef.build(et, attrf, userGroupsFinal);
            }
        });
    }

    public EntityTypeDTO getEntityType(EntityType type, Collection<String> userGroups) {
        return new EntityTypeDTO.Factory().build(type, new AttributeTypeDTO.Factory(), userGroups);
    }

    /**
     * A null type gives null. Otherwise every entity type is loaded and the first whose type
     * string equals the argument is returned, or null if none does.
     */
    public EntityType getEntityTypeModel(String type, String locale)
            throws InvocationTargetException {
        if (type == null) {
            return null;
        }
        List<EntityType> entityTypeModels = list(false, 0, Integer.MAX_VALUE, null, true, locale);
        for (EntityType entityType : entityTypeModels) {
            if (entityType.getType().equals(type)) {
                return entityType;
            }
        }
        return null;
    }

    /**
     * Changes the list passed in and returns that same list. It keeps an entity type only if the
     * groups may access it, it is not retired and it has a go-live date, and its label attribute
     * is also open to the groups. Kept entity types have their group associations cut down to
     * those of the user's groups. A second pass then removes any entity type with an ancestor that
     * is no longer in the list.
     */
    public List<EntityType> subsetEntityTypesBasedOnGroups(List<EntityType> types, Collection<String> userGroups) {
        Iterator<EntityType> i = types.iterator();
        while (i.hasNext()) {
            EntityType et = i.next();
            if (!userLacksAccess(et, userGroups) && !et.isRetired() && (null != et.getGoLive())) {
                // A set is used so an association reached twice through getAllGroupAssociations is
                // kept only once.
                Set<GroupAssociation> filteredRoles = new HashSet<>();
                for (GroupAssociation aRole : et.getAllGroupAssociations()) {
                    if (userGroups.contains(aRole.getGroup())) {
                        filteredRoles.add(aRole);
                    }
                }
                List<GroupAssociation> filteredGroups = new ArrayList<>();
                filteredGroups.addAll(filteredRoles);
                // This replaces the associations on the model object itself, so anything else
                // holding the same object also sees only the user's groups.
                et.setGroupAssociations(filteredGroups);
                if (!isLabelAttributeAccessible(et, userGroups)) {
                    i.remove();
                }
            } else {
                i.remove();
            }
        }
        /*
         Remove subtypes if their parent is inaccesible to the user.
         */
        List<EntityType> toBeRemoved = new ArrayList<>();
        for (EntityType aType : types) {
            EntityType parent = aType.getParent();
            while (null != parent) {
                if (!types.contains(parent)) {
                    toBeRemoved.add(aType);
                    break;
                }
                parent = parent.getParent();
            }
        }
        types.removeAll(toBeRemoved);
        return types;
    }

    /**
     * Gives true when there is no label id, or when the label attribute is not among the entity
     * type's direct attributes. It gives false only when that attribute is found and restricted
     * from the groups.
     */
    private boolean isLabelAttributeAccessible(EntityType et, Collection<String> userGroups) {
        Integer etLabelId = et.findAttrLabelId();
        for (AttributeType attr : et.getAttributes()) {
            if ((null != etLabelId) && etLabelId.equals(attr.getId())) {
                if (userLacksAttributeAccess(et, attr, userGroups)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Association rows whose active flag is not 'Y' are ignored. Access is refused only if some
     * active association exists and none is for the user's groups. For example, with groups {A},
     * associations {B} refuse access, {A, B} allow it, and none at all allow it.
     */
    private boolean userLacksAccess(EntityType type, Collection<String> userGroups) {
        boolean hasExplicitGrant = false;
        boolean hasAnotherGrant = false;
        for (GroupAssociation ra : type.getAllGroupAssociations()) {
            if (ra.getIsActive() != 'Y') {
                continue;
            }
            boolean isUserRole = userGroups.contains(ra.getGroup());
            hasExplicitGrant |= isUserRole;
            hasAnotherGrant |= !isUserRole;
        }
        return !hasExplicitGrant && hasAnotherGrant;
    }

    /**
     * Follows the same rule as userLacksAccess, but counts only attribute group rows whose context
     * is this entity type or one of its ancestors.
     */
    private boolean userLacksAttributeAccess(EntityType entityType, AttributeType type, Collection<String> userGroups) {
        boolean hasExplicitGrant = false;
        boolean hasAnotherGrant = false;
        for (GroupAssociation ra
                : entityType.getAttributeTypeGroupAssociationById(type.getId())) {
            if (ra.getIsActive() != 'Y') {
                continue;
            }
            if (!ruleAppliesTo(entityType, (AttributeTypeGroup) ra)) {
                continue;
            }
            boolean isUserRole = userGroups.contains(ra.getGroup());
            hasExplicitGrant |= isUserRole;
            hasAnotherGrant |= !isUserRole;
        }
        return !hasExplicitGrant && hasAnotherGrant;
    }

    /**
     * Walks up the parent chain from et and gives true if any level's id equals the rule's context
     * id, false once the chain runs out.
     */
    private boolean ruleAppliesTo(EntityType et, AttributeTypeGroup atg) {
        while (null != et) {
            if (et.getId().equals(atg.getContextId())) {
                return true;
            }
            et = et.getParent();
        }
        return false;
    }

    public void setDmServer(DMServer dmServer) {
        this.dmServer = dmServer;
    }

    public void setClusterConditionDAO(ClusterConditionDAO clusterConditionDAO) {
        this.clusterConditionDAO = clusterConditionDAO;
    }

    public void setAttributeTypeDAO(AttributeTypeDAO attributeTypeDAO) {
        this.attributeTypeDAO = attributeTypeDAO;
    }

    /**
     * The property names line up one by one with the localized column headers from
     * getExportFields, so both arrays must keep the same order and length.
     */
    @Override
    public String[] getExportProperties() {
        return new String[]{"Type", "Label", "Description", "GoLive", "ValidFrom", "ValidTo", "SortOrder", "Parent", "IsAbstract"};
    }

    @Override
    public String[] getExportFields(String defaultLocale) {
        return new String[]{
                    Messages.colType(defaultLocale),
                    Messages.colDisplayName(defaultLocale),
                    Messages.colDescription(defaultLocale),
                    Messages.colLastPublished(defaultLocale),
                    Messages.colValidFrom(defaultLocale),
                    Messages.colValidTo(defaultLocale),
                    Messages.colEntityTypeSortorder(defaultLocale),
                    Messages.colEntityTypeParent(defaultLocale),
                    Messages.colEntityTypeIsAbstract(defaultLocale)
                };
    }

    /**
     * Tells the base class which model class these rows map to.
     */
    @Override
    public Class<EntityType> getPojoClass() {
        return EntityType.class;
    }

}
