package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.database.QueryBundle;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AttributePresentation;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.AttributeTypeGroup;
import com.ralnoro.dm.mdm.model.ClusterCondition;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.EntityTypeGroup;
import com.ralnoro.dm.mdm.model.GroupAssociation;
import com.ralnoro.dm.mdm.model.Profile;
import com.ralnoro.dm.mdm.model.Retireable;
import com.ralnoro.dm.mdm.model.Tool;
import com.ralnoro.dm.mdm.model.ToolGroup;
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

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.RowMapper;

public class EntityTypeDAO extends AbstractJdbcDAO<EntityType> {

   private static final int TEMPORARY_ID_BASE = -1000;
   private DMServer dmServer;
   private ClusterConditionDAO clusterConditionDAO;
   private AttributeTypeDAO attributeTypeDAO;

   private final PojoPersistor<EntityType> entityTypePersistor = new PojoPersistor<EntityType>(EntityType.class);

   @Override
   protected PojoPersistor<EntityType> getPojoPersistor() {
      return entityTypePersistor;
   }

   private final PojoPersistor<AttributeType> attrTypePersistor = new PojoPersistor<AttributeType>(AttributeType.class);
   private final PojoPersistor<EntityTypeGroup> entityTypeRolesPersistor = new PojoPersistor<EntityTypeGroup>(
            EntityTypeGroup.class);
   private final PojoPersistor<AttributeTypeGroup> attrTypeRolesPersistor = new PojoPersistor<AttributeTypeGroup>(
            AttributeTypeGroup.class);
   private final PojoPersistor<Profile> profilePersistor = new PojoPersistor<Profile>(Profile.class);

   private final PojoPersistor<Tool> toolPersistor = new PojoPersistor<Tool>(Tool.class);
   private final PojoPersistor<ToolGroup> toolGroupPersistor = new PojoPersistor<ToolGroup>(ToolGroup.class);

   static final String PUBLISH_ENTITY_TYPE = "mrm_goLive_entityType.ddf";
   static final String RETIRE_ENTITY_TYPE = "mrm_retire_entityType.ddf";

   /**
    * Queries the database to retrieve a list of all defined entity types and all attribute types for each entity type
    * from all time.
    *
    * @param activeOnly
    *           true for active entity types only, false for all entity types
    * @param locale
    *           Used for localizations
    * @return A list of entity types and their attributes.
    */
   @Override
   public List<EntityType> list(boolean activeOnly, int start, int count, String sortProperty, boolean ascending,
            String locale) throws InvocationTargetException {
      Map<Integer, EntityType> entityTypesById = getEntityTypes(activeOnly, start, count, sortProperty, ascending,
               locale);
      Map<Integer, AttributeType> attributesById = attachAttributeTypes(false, locale, entityTypesById);
      attachClusterConditions(entityTypesById, attributesById, locale);
      attachTools(entityTypesById, locale);
      return new ArrayList<EntityType>(entityTypesById.values());
   }

   /**
    * Builds a map keyed by id. Parent links resolve only to types on the same page, so a parent
    * outside start and count stays null.
    */
   private Map<Integer, EntityType> getEntityTypes(boolean activeOnly, int start, int count, String sortProperty,
            boolean ascending, String locale) throws InvocationTargetException {
      // First create the entity type objects and set the parent / child relationships
      Map<Integer, EntityType> entityTypesById = new HashMap<Integer, EntityType>();
      for (final EntityType anEntityType : super.list(activeOnly, start, count, sortProperty, ascending, locale)) {
         entityTypesById.put(anEntityType.getId(), anEntityType);
      }
      for (EntityType entityType : entityTypesById.values()) {
         entityType.setParent(entityTypesById.get(entityType.getParentId()));
      }
      // Attach group associations to each entity type
      for (EntityTypeGroup entityTypeRole : doList(activeOnly, entityTypeRolesPersistor)) {
         EntityType associated = entityTypesById.get(entityTypeRole.getAssociatedId());
         if (null != associated) {
            associated.addGroupAssociation(entityTypeRole);
         }
      }
      return entityTypesById;
   }

   /**
    * Loads every attribute type and links each one to the entity types in the map. Attributes
    * whose entity type is absent from the map are skipped. Flux attributes hang under their parent
    * attribute instead of directly under the entity type.
    */
   private Map<Integer, AttributeType> attachAttributeTypes(boolean activeOnly, String locale, Map<Integer, EntityType> entityTypesById)
            throws InvocationTargetException {
      // Create a quick look-up map of the profiles
      Map<Integer, Profile> profiles = getProfiles(locale);

      // A TreeMap iterates in id order. This is what lets the loop below find a flux attribute's
      // parent already present when linking it.
      Map<Integer, AttributeType> attributesById = new TreeMap<Integer, AttributeType>();
      attrTypePersistor.setLocale(locale);
      // Now, attach all the attributes
      for (AttributeType attrType : doList(activeOnly, attrTypePersistor)) {
         attrType.setProfile(profiles.get(attrType.getProfileId()));
         attrType.setDataTypeId(attrType.getDataTypeId());
         attributesById.put(attrType.getId(), attrType);
      }
      // Apply attribute presentation information
      Map<Integer, List<AttributePresentation>> attrPresentations = getAttributePresentation();
      for (Integer entityTypeId : attrPresentations.keySet()) {
         for (AttributePresentation attrPres : attrPresentations.get(entityTypeId)) {
            AttributeType aType = attributesById.get(attrPres.getAttributeTypeId());
            // aType is dereferenced without a null check. This assumes every presentation row
            // refers to an attribute that doList returned; since activeOnly is false here, that
            // includes retired ones.
            if (aType.getEntityTypeId().equals(entityTypeId)) {
               aType.setSearchDisplayOrder(attrPres.getSearchDisplayOrder());
               aType.setTableDisplayOrder(attrPres.getTableDisplayOrder());
               aType.setClusterDisplayOrder(attrPres.getClusterDisplayOrder());
               aType.setFormDisplayOrder(attrPres.getFormDisplayOrder());
               aType.setPreviewDisplayOrder(attrPres.getPreviewDisplayOrder());
            } else {
               // The presentation info is for an attribute of a different entity type
               EntityType et = entityTypesById.get(entityTypeId);
               if (null != et) {
                  et.getAttributeTypeOverrides().add(attrPres);
               }
            }
         }
      }
      // Attach group associations for the attributes
      for (AttributeTypeGroup attributeTypeRole : doList(activeOnly, attrTypeRolesPersistor)) {
         EntityType entityType = entityTypesById.get(attributeTypeRole.getContextId());
         if (null == entityType) {
            // This attribute is for an entity type that is inactive
            continue;
         }
         entityType.addAttributeTypeGroupAssociation(attributeTypeRole);
      }
      // Attach the attribute types to the appropriate entity type
      for (AttributeType attrType : attributesById.values()) {
         EntityType entityType = entityTypesById.get(attrType.getEntityTypeId());
         if (null == entityType) {
            // This attribute is for an entity type that is inactive
            continue;
         }
         attrType.setEntityTypeId(entityType.getId());
         if (!attrType.isFluxAttribute()) {
            entityType.addAttribute(attrType);
         } else {
            // The parent is looked up among all attributes, not only those of this entity type. A
            // missing parent would fail on the next line.
            attrType.setParent(attributesById.get(attrType.getParentId()));
            attrType.getParent().getChildren().add(attrType);
         }
      }
      for (EntityType anEntityType : entityTypesById.values()) {
         if (null != anEntityType.getAttrLabelId()) {
            anEntityType.setLabelAttributeType(attributesById.get(anEntityType.getAttrLabelId()));
         }
      }
      return attributesById;
   }

   /**
    * Rebuilds cluster conditions from flat rows, one per condition and attribute. The first row
    * for a condition creates it, and each row then adds one attribute to it.
    */
   private void attachClusterConditions(Map<Integer, EntityType> entityTypesById, Map<Integer, AttributeType> attributesById,
            String locale) throws InvocationTargetException {
      // Get the cluster criteria list and attach to entity types as hydrated, fully defined objects
      List<ClusterCriteriaTransferObject> clusterCriteria = clusterConditionDAO.list();
      Map<Integer, ClusterCondition> clusterConditions = new HashMap<Integer, ClusterCondition>();
      for (ClusterCriteriaTransferObject criteria : clusterCriteria) {
         ClusterCondition clusterCondition = clusterConditions.get(criteria.clusterConditionId);
         EntityType entityType = entityTypesById.get(criteria.entityTypeId);
         if (null == entityType) {
            continue;
         }
         // Validity, entity type and sort order are taken from the first row seen for each
         // condition id. Later rows only contribute attributes.
         if (null == clusterCondition) {
            clusterCondition = new ClusterCondition();
            clusterCondition.setId(criteria.clusterConditionId);
            clusterCondition.setValidFrom(criteria.validFrom);
            clusterCondition.setValidTo(criteria.validTo);
            clusterConditions.put(criteria.clusterConditionId, clusterCondition);
            clusterCondition.setEntityTypeId(criteria.entityTypeId);
            entityType.addClusterCriteria(clusterCondition);
            clusterCondition.setSortOrder(criteria.sortOrder);
         }
         AttributeType attr = attributesById.get(criteria.attrId);
         clusterCondition.addAttributeType(attr);
      }
   }

   private void attachTools(Map<Integer, EntityType> entityTypesById, String locale) throws InvocationTargetException {
      toolPersistor.setLocale(locale);
      Map<Integer, Tool> toolsById = new HashMap<Integer, Tool>();
      for (Tool tool : doList(true, toolPersistor)) {
         EntityType entityType = entityTypesById.get(tool.getEntityTypeId());
         if (null != entityType) {
            toolsById.put(tool.getId(), tool);
            entityType.getTools().add(tool);
         }
      }
      // A tool group is attached only if its tool was kept above and its context entity type is in
      // the map.
      for (ToolGroup toolGroup : doList(true, toolGroupPersistor)) {
         Tool tool = toolsById.get(toolGroup.getAssociatedId());
         if (null != tool) {
            EntityType entityType = entityTypesById.get(toolGroup.getContextId());
            if (null != entityType) {
               entityType.addToolGroupAssociation(toolGroup);
            }
         }
      }
   }

   /**
    * Groups display rows by entity type id. The RowMapper fills the map as a side effect; the list
    * that query returns is discarded.
    */
   private Map<Integer, List<AttributePresentation>> getAttributePresentation() {
      Map<String, ?> params = Collections.emptyMap();
      final Map<Integer, List<AttributePresentation>> attrPres = new HashMap<Integer, List<AttributePresentation>>();
      getJdbcTemplate().query("select * from mdm_attr_display", params, new RowMapper<AttributePresentation>() {

         @Override
         public AttributePresentation mapRow(ResultSet rs, int rowNum) throws SQLException {
            Integer entityTypeId = rs.getInt("mdm_entity_type_id");
            Integer attrId = rs.getInt("mdm_attr_id");
            Integer searchOrder = getIntValue(rs, "mdm_search_display_order");
            Integer tableOrder = getIntValue(rs, "mdm_table_display_order");
            Integer clusterOrder = getIntValue(rs, "mdm_cluster_display_order");
            Integer formOrder = getIntValue(rs, "mdm_form_display_order");
            Integer previewOrder = getIntValue(rs, "mdm_preview_display_order");
            AttributePresentation transObj = new AttributePresentation(attrId, searchOrder, tableOrder, clusterOrder,
                     formOrder, previewOrder);
            List<AttributePresentation> overrides = attrPres.get(entityTypeId);
            if (null == overrides) {
               overrides = new ArrayList<AttributePresentation>();
               attrPres.put(entityTypeId, overrides);
            }
            overrides.add(transObj);
            return transObj;
         }
      });
      return attrPres;
   }

   /**
    * getInt returns 0 for SQL NULL. wasNull tells the two apart, so an unset order comes back as
    * null rather than 0.
    */
   private Integer getIntValue(ResultSet rs, String columnName) throws SQLException {
      Integer value = rs.getInt(columnName);
      return rs.wasNull() ? null : value;
   }

   /**
    * Replaces the display row with delete-then-insert. When all five orders are null, no row is
    * inserted, so the row is effectively removed.
    */
   private void saveAttributePresentation(Integer entityTypeId, Integer attrId, Integer searchOrder, Integer tableOrder,
            Integer clusterOrder, Integer formOrder, Integer previewOrder) {
      Map<String, Integer> params = new HashMap<String, Integer>();
      params.put("entityTypeId", entityTypeId);
      params.put("attrId", attrId);
      getJdbcTemplate().update(
               "delete from mdm_attr_display where MDM_ENTITY_TYPE_ID=:entityTypeId and MDM_ATTR_ID=:attrId", params);
      if (null != searchOrder || null != tableOrder || null != clusterOrder || null != formOrder || null != previewOrder) {
         params.put("searchOrder", searchOrder);
         params.put("tableOrder", tableOrder);
         params.put("clusterOrder", clusterOrder);
         params.put("formOrder", formOrder);
         params.put("previewOrder", previewOrder);

         getJdbcTemplate()
                  .update("insert into mdm_attr_display (MDM_ENTITY_TYPE_ID,MDM_ATTR_ID,MDM_SEARCH_DISPLAY_ORDER,MDM_TABLE_DISPLAY_ORDER,"
                           + "MDM_CLUSTER_DISPLAY_ORDER,MDM_FORM_DISPLAY_ORDER,MDM_PREVIEW_DISPLAY_ORDER) "
                           + " values (:entityTypeId,:attrId,:searchOrder,:tableOrder,:clusterOrder,:formOrder,:previewOrder)",
                           params);
      }
   }

   private Map<Integer, Profile> getProfiles(String locale) throws InvocationTargetException {
      profilePersistor.setLocale(locale);
      Map<Integer, Profile> profiles = new HashMap<Integer, Profile>();
      for (Profile profile : doList(true, profilePersistor)) {
         profiles.put(profile.getId(), profile);
      }
      return profiles;
   }

   private Profile saveProfile(Map<Integer, Profile> existingProfiles, Profile aProfile, String locale)
            throws OptimisticLockException, DataAccessException, IllegalArgumentException,
            IllegalAccessException, InvocationTargetException {
      // Returns null when there is no profile, or when the profile has neither an id nor a
      // non-blank label, so the attribute ends up with no profile.
      if (null == aProfile || null == aProfile.getId() && StringUtils.isBlank(aProfile.getLabel())) {
         return null;
      }
      String profileLabel = aProfile.getLabel();
      Profile idMatchProfile = null;
      for (Profile testProfile : existingProfiles.values()) {
         // A non-blank label that matches an existing profile wins over any id match. No new row
         // is written in that case.
         if (StringUtils.isNotBlank(profileLabel) && StringUtils.equals(profileLabel, testProfile.getLabel())) {
            // They typed the label of an existing profile, use that one
            return testProfile;
         }
         if (null != aProfile.getId() && ObjectUtils.equals(testProfile.getId(), aProfile.getId())) {
            idMatchProfile = testProfile;
         }
      }
      // Useful information for the below conditional block.
      // We could do this without IDs, but we'd have to test values of all attributes
      if (null != idMatchProfile) {
         // Three cases. With an id match and a blank stored label, the stored label is filled in.
         // With the same label or no label, the existing profile is reused. With a different label, a new
         // profile is inserted.
         if (StringUtils.isBlank(idMatchProfile.getLabel())) {
            // They typed the ID of a profile and didn't put a label, assume they're adding a label
            // and change the name of the existing profile
            idMatchProfile.setLabel(aProfile.getLabel());
            idMatchProfile.setDirty(true);
            aProfile = idMatchProfile;
         } else if (StringUtils.isBlank(aProfile.getLabel())
                  || StringUtils.equals(idMatchProfile.getLabel(), aProfile.getLabel())) {
            // They're passing a profile with ID match and a matching or blank label, we don't have to do anything
            aProfile = idMatchProfile;
         } else {
            // They're passing an ID, followed by different non-blank label, so reset the Id to force an insert
            aProfile.setId(null);
         }
      } else {
         aProfile.setId(null);
      }
      doSave(aProfile, profilePersistor, locale);
      // Registers the result so that later attributes in the same save can reuse this profile by
      // label instead of inserting a duplicate.
      existingProfiles.put(aProfile.getId(), aProfile);
      return aProfile;
   }

   private void deleteUnusedProfiles() {
      Map<String, Integer> params = new HashMap<String, Integer>();
      getJdbcTemplate()
               .update("delete from mdm_attr_profiles where mdm_attr_profile_id not in (select distinct mdm_attr_profile_id "
                        + "from mdm_attrs where mdm_attr_profile_id is not null)", params);
   }

   /**
    * The assumption here is that a user can make changes to an entity type and associated objects in one unit of work
    * (from the user's perspective). So, it makes sense to use the Optimistic Locking to determine if changes should be
    * saved. The trick here, then, is to get the children objects to correctly set up their association IDs to the
    * parents. First, we give the parent object an ID. Then, we give the old, "local" ID to the child so we can use it
    * later for establishing old<->new ID mappings. At the end, we scan through all of the children again and write out
    * the new IDs.
    */
   @Override
   public EntityType save(DfxPrincipal principal, EntityType obj, String locale) throws OptimisticLockException,
            DataAccessException, IllegalArgumentException, IllegalAccessException, InvocationTargetException,
            DMServerException {
      // An id of -1 marks a new entity type. Its parent id is cleared before the first save so
      // that children can take the generated id.
      if (null != obj.getId() && -1 == obj.getId().intValue()) {
         // We have to clear this up so that the children can get the new ID.
         obj.setParentId(null);
      }
      // A label id of 0 is treated the same as having no label and is stored as null.
      if (null == obj.getAttrLabelId() || 0 == obj.getAttrLabelId().intValue()) {
         obj.setAttrLabelId(null);
      }
      // The entity type must be saved first so that obj.getId() is the real id before any child
      // row references it.
      super.save(principal, obj, locale);
      Map<String, Integer> attrIdsByName = new HashMap<String, Integer>();
      List<AttributeType> allAttrs = new ArrayList<AttributeType>();
      for (AttributeType attrType : obj.getAttributes()) {
         // An id of 0 means an unsaved attribute. Clearing both its id and its entity type id
         // makes the loop below insert it under this entity type.
         if (null != attrType.getId() && 0 == attrType.getId().intValue()) {
            attrType.setId(null);
            attrType.setEntityTypeId(null);
         }
         allAttrs.add(attrType);
         for (AttributeType childAttr : attrType.getChildren()) {
            if (null != childAttr.getId() && 0 == childAttr.getId().intValue()) {
               childAttr.setId(null);
               childAttr.setEntityTypeId(null);
            }
            // An entity type id of 0 is treated the same as having none and is stored as null.
            if (null != childAttr.getEntityTypeId() && 0 == childAttr.getEntityTypeId().intValue()) {
               childAttr.setEntityTypeId(null);
            }
            allAttrs.add(childAttr);
         }
      }
      Map<Integer, Profile> profiles = getProfiles(locale);
      List<AttributeType> fluxAttrs = new ArrayList<AttributeType>();
      for (AttributeType attrType : allAttrs) {
         if (attrType.isFluxAttribute()) {
            fluxAttrs.add(attrType);
            continue;
         } else if (null != attrType.getId() && TEMPORARY_ID_BASE < attrType.getId().intValue()
                  && null != attrType.getEntityTypeId() && 0 != attrType.getEntityTypeId().intValue()
                  && !attrType.isDirty()) {
            // We've got an existing attribute that hasn't been touched, do nothing
         } else {
            Integer tempId = null;
            // Ids at or below TEMPORARY_ID_BASE (-1000) are client-side placeholders. The id is
            // nulled to force an insert, and the placeholder is kept in tempId so that group
            // associations pointing at it can be re-pointed at the new id afterwards.
            if (null != attrType.getId() && TEMPORARY_ID_BASE >= attrType.getId().intValue()) {
               tempId = attrType.getId();
               attrType.setId(null);
            }
            if (null != attrType.getEntityTypeId() && 0 != attrType.getEntityTypeId().intValue()) {
               // Attribute is already associated with an entity type, as is the case when an top-level entity type
               // changes
               if ((null == attrType.getId() || TEMPORARY_ID_BASE >= attrType.getId().intValue())
                        && attrType.getRetirementPending()) {
                  // We're trying to retire an attribute but it hasn't been saved yet
                  continue;
               }
            } else {
               attrType.setEntityTypeId(obj.getId());
            }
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
               saveAttributePresentation(attrType.getEntityTypeId(), attrType.getId(), attrType.getSearchDisplayOrder(),
                        attrType.getTableDisplayOrder(), attrType.getClusterDisplayOrder(),
                        attrType.getFormDisplayOrder(), attrType.getPreviewDisplayOrder());
            }
            if (tempId != null) {
               for (AttributeTypeGroup attrTypeAssoc : obj.getAttributeTypeGroupAssociationById(tempId)) {
                  attrTypeAssoc.setAssociatedId(attrType.getId());
               }
            }
         }
         attrIdsByName.put(attrType.getName(), attrType.getId());
      }
      // Flux attributes are saved in a second pass so that their parents, saved in the first pass,
      // already have real ids. The parent id is resolved by name through attrIdsByName, which
      // assumes attribute names are unique within this entity type.
      for (AttributeType attrType : fluxAttrs) {
         if (null == attrType.getId() || null == attrType.getEntityTypeId()
                  || attrType.getEntityTypeId().equals(obj.getId())) {
            // Either we have a new attribute (null id) or this is an edit of an attribute for this entity type
            Integer tempId = null;
            // Unlike the first pass, any id at or below zero counts as temporary here, not only
            // ids at or below -1000.
            if (null != attrType.getId() && 0 >= attrType.getId().intValue()) {
               tempId = attrType.getId();
               attrType.setId(null);
            }
            if (attrType.getEntityTypeId() == null) {
               // If the attribute doesn't have an entityTypeId set, assume this is a new entity type we're adding
               attrType.setEntityTypeId(obj.getId());
            } else if ((null == attrType.getId() || 0 >= attrType.getId().intValue())
                     && attrType.getRetirementPending()) {
               // We're trying to retire an attribute but it hasn't been saved yet
               continue;
            }
            if (attrType.getRetirementPending()) {
               attributeTypeDAO.retire(principal, attrType, null, locale);
               attrType.setDirty(false);
            } else {
               attrType.setParentId(attrIdsByName.get(attrType.getParent().getName()));
               Profile p = saveProfile(profiles, attrType.getProfile(), locale);
               attrType.setProfile(p);
               if (null != p) {
                  attrType.setProfileId(p.getId());
               }
               doSave(attrType, attrTypePersistor, locale);
               saveAttributePresentation(attrType.getEntityTypeId(), attrType.getId(), attrType.getSearchDisplayOrder(),
                        attrType.getTableDisplayOrder(), attrType.getClusterDisplayOrder(),
                        attrType.getFormDisplayOrder(), attrType.getPreviewDisplayOrder());
            }
            if (tempId != null) {
               for (AttributeTypeGroup attrTypeAssoc : obj.getAttributeTypeGroupAssociationById(tempId)) {
                  attrTypeAssoc.setAssociatedId(attrType.getId());
               }
            }
         }
         attrIdsByName.put(attrType.getName(), attrType.getId());
      }
      // The label attribute may only have received its id during this save, so the entity type is
      // saved a second time with the resolved id. Its dirty flag is set so that this second save
      // is not skipped.
      if (null != obj.getLabelAttributeType()) {
         obj.setAttrLabelId(attrIdsByName.get(obj.getLabelAttributeType().getName()));
         obj.setDirty(true);
         super.save(principal, obj, locale);
      }
      // Attribute type overrides
      for (AttributePresentation pres : obj.getAttributeTypeOverrides()) {
         saveAttributePresentation(obj.getId(), pres.getAttributeTypeId(), pres.getSearchDisplayOrder(),
                  pres.getTableDisplayOrder(), pres.getClusterDisplayOrder(), pres.getFormDisplayOrder(),
                  pres.getPreviewDisplayOrder());
      }
      // Attribute type rule associations
      for (AttributeTypeGroup attrRole : obj.getAttributeTypeGroupAssociations()) {
         if (null != attrRole.getId() && 0 >= attrRole.getId().intValue()) {
            attrRole.setId(null);
         }
         if (null == attrRole.getContextId()
               || null != attrRole.getContextId() && 0 == attrRole.getContextId().intValue()) {
            attrRole.setContextId(obj.getId());
         }
         // Associations whose context is another entity type are skipped. Only rows that belong to
         // this entity type are written.
         if (!attrRole.getContextId().equals(obj.getId())) {
            // We expect them to be sending over the full list of attribute rules for the complete object tree.
            // We'll handle a partial set of attribute rules when this use case arises.
            continue;
         }
         doSave(attrRole, attrTypeRolesPersistor, locale);
      }
      // Runs after all attributes are saved, so it only removes profiles that no attribute row
      // references anymore.
      deleteUnusedProfiles();

      // Cluster conditions
      for (ClusterCondition aCondition : obj.getClusterCriteria()) {
         if (null != aCondition.getId() && 0 == aCondition.getId().intValue()) {
            aCondition.setId(null);
         }
         if (null != aCondition.getEntityTypeId() && 0 != aCondition.getEntityTypeId().intValue()) {
            if (!aCondition.getEntityTypeId().equals(obj.getId())) {
               // Not the entity type we're interested in, so skip it
               continue;
            } else if (null == aCondition.getId() || 0 == aCondition.getId().intValue()) {
               if (aCondition.getRetirementPending()) {
                  // We're trying to retire an condition but it hasn't been saved yet
                  continue;
               }
            }
         } else {
            aCondition.setEntityTypeId(obj.getId());
         }
         // Attributes that still carry a missing or temporary ID get their saved ID, looked up by name.
         for (AttributeType anAttr : aCondition.getAttributeTypes()) {
            // Cluster conditions may reference attributes created during this save. Their missing,
            // zero or temporary ids are replaced with the saved id looked up by name; that lookup
            // yields null if no attribute of that name was saved.
            if (null == anAttr.getId() || 0 == anAttr.getId().intValue()
                     || TEMPORARY_ID_BASE >= anAttr.getId().intValue()) {
               anAttr.setId(attrIdsByName.get(anAttr.getName()));
            }
         }
         // If we're sending back retired conditions, the entity type DAO will have to retire them individually
         // via a call to the cluster condition DAO.
         if (aCondition.getRetirementPending()) {
            clusterConditionDAO.retire(principal, aCondition, null, locale);
            aCondition.setDirty(false);
         } else {
            clusterConditionDAO.save(principal, aCondition, locale);
         }
      }
      // Entity type rule (aka "role") associations
      for (GroupAssociation entRole : obj.getGroupAssociations()) {
         EntityTypeGroup entRoleImpl = (EntityTypeGroup) entRole;
         if (null != entRole.getId() && 0 == entRole.getId().intValue()) {
            entRole.setId(null);
         }
         if (entRoleImpl.getAssociatedId() == null) {
            entRoleImpl.setAssociatedId(obj.getId());
         } else if (!entRoleImpl.getAssociatedId().equals(obj.getId())) {
            // We expect them to be sending over the full list of entity type associations. We'll handle a partial
            // set of rules when this use case arises.
            continue;
         }
         doSave(entRoleImpl, entityTypeRolesPersistor, locale);
      }

      for (Tool tool : obj.getTools()) {
         Integer tempId = null;
         if (null != tool.getId() && TEMPORARY_ID_BASE >= tool.getId().intValue()) {
            tempId = tool.getId();
            tool.setId(null);
         }
         if (null != tool.getEntityTypeId() && 0 != tool.getEntityTypeId().intValue()) {
            if (!tool.getEntityTypeId().equals(obj.getId())) {
               // Not the entity type we're interested in, so skip it
               continue;
            } else if ((null == tool.getId() || TEMPORARY_ID_BASE >= tool.getId().intValue()) && tool.getRetirementPending()) {
               // We're trying to retire an tool but it hasn't been saved yet
               continue;
            }
         } else {
            tool.setEntityTypeId(obj.getId());
         }
         if (tool.getRetirementPending()) {
            // Retired tools are end-dated with a direct SQL update. The row is then read back so
            // that the in-memory valid-to matches what the database stored.
            QueryBundle query = toolPersistor.getRetireQuery(tool, null, getDbServerType().getDateTimeFunction());
            getJdbcTemplate().update(query.getSql(), query.getParams());
            query = toolPersistor.getPostRetireQuery(tool);
            Tool returned = (Tool) getJdbcTemplate().queryForObject(query.getSql(), query.getParams(), toolPersistor);
            ((Retireable) tool).setValidTo(((Retireable) returned).getValidTo());
            tool.setDirty(false);
         } else {
            doSave(tool, toolPersistor, locale);
         }
         // Re-points the tool group associations that referenced the tool's temporary id, before
         // the association loop below saves them.
         if (tempId != null) {
            for (ToolGroup toolAssoc : obj.getToolGroupAssociationById(tempId)) {
               toolAssoc.setAssociatedId(tool.getId());
            }
         }
      }

      // Tool group associations
      for (ToolGroup toolAssoc : obj.getToolGroupAssociations()) {
         if (null != toolAssoc.getId() && 0 == toolAssoc.getId().intValue()) {
            toolAssoc.setId(null);
         }
         if (null != toolAssoc.getContextId() && 0 != toolAssoc.getContextId().intValue()) {
            if (!toolAssoc.getContextId().equals(obj.getId())) {
               // Not the entity type we're interested in, so skip it
               continue;
            }
         } else {
            toolAssoc.setContextId(obj.getId());
         }
         doSave(toolAssoc, toolGroupPersistor, locale);
      }
      return obj;
   }

   /**
    * Retires the entity type through the data management server, then reloads its attributes and cluster conditions.
    *
    * @param obj
    *           The entity type to retire.
    * @param effective
    *           The date/time to use for retirement
    * @param locale
    *           Used for localizations
    */
   @Override
   public void retire(DfxPrincipal principal, EntityType obj, Date effective, String locale)
            throws OptimisticLockException, IllegalArgumentException, IllegalAccessException, InvocationTargetException,
            DMServerException {
      RunDataJobResponse response = dmServer.runService(principal, RETIRE_ENTITY_TYPE,
               Arrays.asList(FIELDS.MDM_ENTITY_TYPE_ID.asFieldDefinition()),
               Arrays.asList(new DataRow(Arrays.asList(Integer.toString(obj.getId())))));
      if (null != response && 0 < response.getOutputDataRows().size()) {
         List<FieldDefinition> fields = response.getOutputFieldDefinitions();
         List<DataRow> rows = response.getOutputDataRows();
         Map<String, Integer> fieldMap = dmServer.getFieldMap(fields);
         Integer msgIdx = fieldMap.get(FIELDS.MESSAGE.getField().toLowerCase());
         if (null != msgIdx) {
            String message = rows.get(0).getValue(msgIdx);
            if (!StringUtils.isBlank(message)) {
               // Procedure failed, toss exception with message returned from program
               throw new DMServerException(message);
            }
         }
         // The following information is strictly to return the entity type to a state that the application
         // is consistent with what's in the database
         Integer validToIdx = fieldMap.get(FIELDS.MDM_VALID_TO_DTTM.getField().toLowerCase());
         Integer lastModIdx = fieldMap.get(FIELDS.MDM_LAST_MOD_DTTM.getField().toLowerCase());
         if (null != validToIdx) {
            obj.setValidTo(dmServer.getDateValue(rows.get(0), validToIdx));
         }
         if (null != lastModIdx) {
            obj.setLastModification(dmServer.getDateValue(rows.get(0), lastModIdx));
         }
      }
      // Attributes and cluster conditions are reloaded after the job so that the object reflects
      // their retired state. Only this entity type is in the map, so overrides and associations of
      // other types are ignored.
      obj.clearAttributes();
      Map<Integer, EntityType> entityTypesById = new HashMap<Integer, EntityType>();
      entityTypesById.put(obj.getId(), obj);
      Map<Integer, AttributeType> attributesById = attachAttributeTypes(false, locale, entityTypesById);
      obj.clearClusterCriteria();
      attachClusterConditions(entityTypesById, attributesById, locale);
   }

   /**
    * Publishes through a service job, passing the id and opSeq. Returned dates are matched by
    * column name in every output row, so when several rows come back the last row wins.
    */
   public EntityType publish(DfxPrincipal user, EntityType anEntityType, String locale) throws DMServerException, InvocationTargetException {
      // Using the Data Jobs Service
      RunDataJobResponse response = dmServer.runService(user, PUBLISH_ENTITY_TYPE, Arrays.asList(
               FIELDS.MDM_ENTITY_TYPE_ID.asFieldDefinition(), FIELDS.MDM_OPSEQ.asFieldDefinition()),
               Arrays.asList(new DataRow(Arrays.asList(Integer.toString(anEntityType.getId()), Integer
                        .toString(anEntityType.getOpSeq())))));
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
      Map<Integer, EntityType> entityTypesById = new HashMap<Integer, EntityType>();
      entityTypesById.put(anEntityType.getId(), anEntityType);
      attachAttributeTypes(false, locale, entityTypesById);
      return anEntityType;
   }

   /**
    * Field definitions sent to, and read from, the data management service. Names are compared
    * lowercased against the server's field map.
    */
   private static enum FIELDS {
      MDM_ENTITY_TYPE_ID("MDM_ENTITY_TYPE_ID", FieldType.INTEGER, 0), MDM_ABSTRACT("MDM_ABSTRACT", FieldType.STRING, 1), MDM_OPSEQ(
               "MDM_OPSEQ", FieldType.INTEGER, 15), MESSAGE("MESSAGE", FieldType.STRING, 1000), MDM_VALID_TO_DTTM(
               "MDM_VALID_TO_DTTM", FieldType.DATE, 0), MDM_LAST_MOD_DTTM("MDM_LAST_MOD_DTTM", FieldType.DATE, 0);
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
    * Loads and converts every entity type just to find a single one by id. Returns null if it is
    * not found.
    */
   public EntityTypeDTO getEntityTypeById(Integer entityTypeId, String locale, Collection<String> userGroups)
            throws InvocationTargetException {
      for (EntityTypeDTO entityType : getEntityTypes(locale, userGroups)) {
         if (entityType.getId().equals(entityTypeId)) {
            return entityType;
         }
      }
      return null;
   }

   public List<EntityTypeDTO> getEntityTypes(String locale, Collection<String> userGroups) throws InvocationTargetException {
      final EntityTypeDTO.Factory etypef = new EntityTypeDTO.Factory();
      final AttributeTypeDTO.Factory attrf = new AttributeTypeDTO.Factory();

      final Collection<String> userGroupsFinal = userGroups;

      // Integer.MAX_VALUE as the count fetches all entity types in one page.
      return (List<EntityTypeDTO>) CollectionUtils.forEach(new ArrayList<EntityTypeDTO>(),
               list(false, 0, Integer.MAX_VALUE, null, true, locale), new Function<EntityTypeDTO, EntityType>() {
                  @Override
                  public EntityTypeDTO eval(EntityType et) {
                     return etypef.build(et, attrf, userGroupsFinal);
                  }
               });
   }

   public EntityTypeDTO getEntityType(EntityType type, Collection<String> userGroups) {
      return new EntityTypeDTO.Factory().build(type, new AttributeTypeDTO.Factory(), userGroups);
   }

   public EntityType getEntityTypeModel(String type, String locale) throws InvocationTargetException {
      if (type == null)
         return null;

      List<EntityType> entityTypeModels = list(false, 0, Integer.MAX_VALUE, null, true, locale);
      for (EntityType entityType : entityTypeModels) {
         // Matches on the exact type string. This assumes every entity type has a non-null type.
         if (entityType.getType().equals(type))
            return entityType;
      }

      return null;
   }

   public List<EntityType> subsetEntityTypesBasedOnGroups(List<EntityType> types, Collection<String> userGroups) {
      Iterator<EntityType> i = types.iterator();

      while (i.hasNext()) {
         EntityType et = i.next();

         // never grant access to retired or unpublished content
         if (userLacksAccess(et, userGroups) || et.isRetired() || null == et.getGoLive()) {
            i.remove();
            continue;
         }

         // Keeps only the associations that name one of the user's groups. The set removes
         // duplicates across inherited and own associations.
         Set<GroupAssociation> filteredRoles = new HashSet<GroupAssociation>();
         for (GroupAssociation aRole : et.getAllGroupAssociations()) {
            if (userGroups.contains(aRole.getGroup())) {
               filteredRoles.add(aRole);
            }
         }

         List<GroupAssociation> filteredGroups = new ArrayList<GroupAssociation>();
         filteredGroups.addAll(filteredRoles);
         et.setGroupAssociations(filteredGroups);

         // A type whose label attribute the user cannot see is removed, since its records could
         // not be labelled.
         if (!isLabelAttributeAccessible(et, userGroups)) {
            i.remove();
         }
      }

      List<EntityType> toBeRemoved = new ArrayList<EntityType>();
      for (EntityType aType : types) {
         // Walks the entire ancestor chain, so a type is dropped when any ancestor, not only its
         // direct parent, was filtered out above. The removal happens after the loop so that the
         // checks all run against the same filtered list.
         for (EntityType parent = aType.getParent(); null != parent; parent = parent.getParent()) {
            if (!types.contains(parent)) {
               toBeRemoved.add(aType);
               break;
            }
         }
      }
      types.removeAll(toBeRemoved);
      return types;
   }

   private boolean isLabelAttributeAccessible(EntityType et, Collection<String> userGroups) {
      Integer etLabelId = et.findAttrLabelId();

      for (AttributeType attr : et.getAttributes()) {
         if (null != etLabelId && etLabelId.equals(attr.getId()) && userLacksAttributeAccess(et, attr, userGroups)) {
            return false;
         }
      }

      return true;
   }

   private boolean userLacksAccess(EntityType type, Collection<String> userGroups) {
      boolean hasExplicitGrant = false;
      boolean hasAnotherGrant = false;
      for (GroupAssociation ra : type.getAllGroupAssociations()) {
         if (ra.getIsActive() != 'Y')
            continue;
         boolean isUserRole = userGroups.contains(ra.getGroup());
         hasExplicitGrant = hasExplicitGrant || isUserRole;
         hasAnotherGrant = hasAnotherGrant || !isUserRole;
      }

      // Denies access only when some active association exists and none of them names one of the
      // user's groups. With no active associations at all, the entity type is open to everyone.
      return !hasExplicitGrant && hasAnotherGrant;
   }

   private boolean userLacksAttributeAccess(EntityType entityType, AttributeType type, Collection<String> userGroups) {
      boolean hasExplicitGrant = false;
      boolean hasAnotherGrant = false;
      for (GroupAssociation ra : entityType.getAttributeTypeGroupAssociationById(type.getId())) {
         if (ra.getIsActive() != 'Y')
            continue;
         // The cast assumes every association returned for an attribute is an AttributeTypeGroup.
         if (!ruleAppliesTo(entityType, (AttributeTypeGroup) ra))
            continue;
         boolean isUserRole = userGroups.contains(ra.getGroup());
         hasExplicitGrant = hasExplicitGrant || isUserRole;
         hasAnotherGrant = hasAnotherGrant || !isUserRole;
      }

      return !hasExplicitGrant && hasAnotherGrant;
   }

   /**
    * Attribute rules are scoped to a context entity type. A rule applies when its context is this
    * type or any of its ancestors, which covers inherited attributes.
    */
   private boolean ruleAppliesTo(EntityType et, AttributeTypeGroup atg) {
      // make sure the rule in the context of the given entity type
      // actually applies to the entity type.
      // since we might inherit some attributes from parents.
      // this means the rules might deviate...

      while (null != et) {
         if (et.getId().equals(atg.getContextId()))
            return true;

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

   @Override
   public String[] getExportProperties() {
      return new String[] { "Type", "Label", "Description", "SortOrder", "Parent", "IsAbstract" };
   }

   @Override
   public String[] getExportFields(String defaultLocale) {
      return new String[] { Messages.colType(defaultLocale), Messages.colLabel(defaultLocale),
               Messages.colDescription(defaultLocale), Messages.colEntityTypeSortorder(defaultLocale),
               Messages.colEntityTypeParent(defaultLocale), Messages.colEntityTypeIsAbstract(defaultLocale) };
   }

   @Override
   public Class<EntityType> getPojoClass() {
      return EntityType.class;
   }
}
