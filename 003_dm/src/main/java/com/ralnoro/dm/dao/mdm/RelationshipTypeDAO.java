/*
 * Reads and writes relationship types together with their match conditions, attribute types and
 * attribute profiles. It also builds a localized tabular export, publishes a type through the data
 * management server, and retires types. Listing takes the base DAO's rows and keys them by ID,
 * then attaches condition rows and attribute types to the objects in that map. Saving stores the
 * type row first, rewrites its condition rows, and then saves each attribute type with a profile
 * resolved against the existing profiles. Publish and retire both end by clearing and reloading
 * the attributes of the one type they handled.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.database.QueryBundle;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.RelAttributeType;
import com.ralnoro.dm.mdm.model.RelProfile;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.RelationshipTypeMatch;
import com.ralnoro.dm.mdm.model.Retireable;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.ObjectUtils;
import com.ralnoro.dm.model.util.StringUtils;
import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.FieldType;
import com.ralnoro.svcs.dmserver.client.RunDataJobResponse;

import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;

public class RelationshipTypeDAO extends AbstractJdbcDAO<RelationshipType>
{

   /**
    * For example, -1000 and -1003 are cleared to null before saving, while -999 and -1 are kept as
    * real IDs.
    */
   private static final int TEMPORARY_ID_BASE = -1000; // IDs at or below this are temporary

   /**
    * Injected through the setters at the end of the class and null until set; only asStringArray
    * uses it, to turn source and target IDs into entity type codes.
    */
   private EntityTypeDAO entityTypeDao;
   /**
    * Used only by publish, to run the go-live service and read dates out of its response rows.
    */
   private DMServer dmServer;
   /**
    * Used only by save, to retire attribute types that are flagged for retirement.
    */
   private RelAttributeTypeDAO attributeTypeDAO;

   /**
    * Each persistor is shared by every call on this DAO, and setLocale changes its state, so each
    * listing sets the locale right before it reads.
    */
   private final MDMPersistor<RelationshipType> relationshipTypePersistor =
         new MDMPersistor<>(RelationshipType.class);
   private final MDMPersistor<RelAttributeType> attrTypePersistor =
         new MDMPersistor<>(RelAttributeType.class);
   private final MDMPersistor<RelProfile> profilePersistor = new MDMPersistor<>(
         RelProfile.class);

   /**
    * activeOnly filters only the relationship types; attribute types are always loaded with
    * activeOnly false, so retired attributes are attached as well.
    */
   @Override
   public List<RelationshipType> list(boolean activeOnly, int startIndex,
         int count, String sortProperty, boolean isAscending, String locale)
         throws InvocationTargetException
   {
      Map<Integer, RelationshipType> relTypesById = getRelationshipTypes(activeOnly,
            startIndex, count, sortProperty, isAscending, locale);
      attachMatchConditions(relTypesById);
      attachAttributeTypes(false, locale, relTypesById);

      return new ArrayList<RelationshipType>(relTypesById.values());
   }

   private Map<Integer, RelationshipType> getRelationshipTypes(boolean activeOnly,
         int start, int count, String sortProperty, boolean ascending, String locale)
         throws InvocationTargetException
   {
      // Keyed by ID for attaching conditions and attributes; a LinkedHashMap keeps the order of
      // the sorted list from the base DAO.
      Map<Integer, RelationshipType> relTypes = new LinkedHashMap<>();
      for (RelationshipType aRelType : super.list(activeOnly, start, count, sortProperty, ascending,
            locale))
      {
         // If an ID repeats, the later object replaces the earlier one but keeps the earlier
         // position, because LinkedHashMap keeps the first insertion order.
         relTypes.put(aRelType.getId(), aRelType);
      }
      return relTypes;
   }

   /**
    * Add Attribute types to the &lt;Integer,RelationshipType&gt; map. The keys in the supplied map must be the relationship type database ID.
    */
   private Map<Integer, RelAttributeType> attachAttributeTypes(boolean activeOnly,
         String locale, Map<Integer, RelationshipType> relTypesById)
         throws InvocationTargetException
   {
      // Only active profiles are loaded, so an attribute whose profile is not in this map gets a
      // null profile.
      Map<Integer, RelProfile> profiles = getProfiles(locale);
      // A TreeMap attaches attributes to each type in ascending attribute ID order.
      Map<Integer, RelAttributeType> attributesById = new TreeMap<>();
      attrTypePersistor.setLocale(locale);
      // Every attribute type of every relationship type is read, and the membership check below
      // drops those whose type is not in relTypesById.
      for (RelAttributeType attrType : doList(activeOnly, attrTypePersistor))
      {
         attrType.setProfile(profiles.get(attrType.getProfileId()));
         attrType.setDataTypeId(attrType.getDataTypeId());
         attributesById.put(attrType.getId(), attrType);
      }
      for (RelAttributeType attrType : attributesById.values())
      {
         RelationshipType relType = relTypesById.get(attrType.getRelTypeId());
         // A skipped attribute still goes into the returned map; callers in this class ignore the
         // return value.
         if (null == relType) continue;
         attrType.setRelTypeId(relType.getId());
         relType.addAttribute(attrType);
      }
      return attributesById;
   }

   /**
    * Returns active profiles keyed by ID; save uses this map to resolve the profile for each
    * attribute.
    */
   private Map<Integer, RelProfile> getProfiles(String locale)
         throws InvocationTargetException
   {
      profilePersistor.setLocale(locale);
      Map<Integer, RelProfile> profiles = new HashMap<>();
      for (RelProfile profile : doList(true, profilePersistor))
      {
         profiles.put(profile.getId(), profile);
      }
      return profiles;
   }

   /**
    * Helper method for {@link #save(DfxPrincipal,RelationshipType,String)}
    */
   private RelProfile saveProfile(Map<Integer, RelProfile> existingProfiles,
         RelProfile aProfile, String locale) throws OptimisticLockException,
         DataAccessException, IllegalArgumentException, IllegalAccessException,
         InvocationTargetException
   {
      // Since && binds tighter than ||, this returns null for a missing profile or for a new
      // profile with a blank label.
      if (null == aProfile || null == aProfile.getId() && StringUtils.isBlank(aProfile.getLabel()))
      {
         return null;
      }
      String profileLabel = aProfile.getLabel();
      RelProfile idMatchProfile = null;
      // A label match on any existing profile wins at once, even over an ID match. For example, an
      // incoming profile with ID 9 and label "Primary" returns existing profile 4 labelled
      // "Primary", and nothing is saved.
      for (RelProfile testProfile : existingProfiles.values())
      {
         if (StringUtils.isNotBlank(profileLabel) && 
               StringUtils.equals(profileLabel, testProfile.getLabel()))
         {
            // Matching label
            return testProfile;
         }
         // An ID match is only recorded here; the loop keeps going in case a later profile matches
         // by label.
         if (null != aProfile.getId())
         {
            if (ObjectUtils.equals(testProfile.getId(), aProfile.getId()))
            {
               idMatchProfile = testProfile;
            }
         }
      }
      // An ID-matched profile with a blank label takes the incoming label and is saved as dirty.
      // Otherwise the ID is cleared so a new profile row is saved.
      if (null != idMatchProfile)
      {
         if (StringUtils.isBlank(idMatchProfile.getLabel()))
         {
            idMatchProfile.setLabel(aProfile.getLabel());
            idMatchProfile.setDirty(true);
            aProfile = idMatchProfile;
         }
         else if (StringUtils.equals(idMatchProfile.getLabel(), aProfile.getLabel()))
         {
            // label match to existing profile
            aProfile = idMatchProfile;
         }
         else
         {
            aProfile.setId(null);
         }
      }
      else
      {
         // No existing profile has this ID, so it is saved as a new profile.
         aProfile.setId(null);
      }
      doSave(aProfile, profilePersistor, locale);
      // Recording the saved profile means later attribute types in the same save call match it by
      // label and do not create a duplicate.
      existingProfiles.put(aProfile.getId(), aProfile);
      return aProfile;
   }

   /**
    * Reads every condition row in one query, groups the rows by relationship type ID, and sets a
    * list sorted by condition ID on each type in the map.
    */
   @SuppressWarnings("serial")
   private void attachMatchConditions(Map<Integer, RelationshipType> relTypesById)
   {
      // The row mapper fills this map as a side effect and returns null for each row.
      final Map<Integer, List<RelationshipTypeMatch>> matchesByTypeId = new HashMap<>();
      Map<String, ?> params = Collections.emptyMap();
      final Comparator<RelationshipTypeMatch> matchComparator = new Comparator<RelationshipTypeMatch>()
      {
         @Override
         public int compare(RelationshipTypeMatch o1, RelationshipTypeMatch o2)
         {
            return o1.getConditionId().compareTo(o2.getConditionId());
         }
      };
      getJdbcTemplate().query(
            "select * from mdm_entity_rel_conditions order by mdm_entity_rel_type_id,mdm_entity_rel_condition_id",
            params, new RowMapper<RelationshipTypeMatch>()
            {
               @Override
               public RelationshipTypeMatch mapRow(ResultSet rs, int rowNum) throws SQLException
               {
                  // getInt returns 0 for SQL NULL, so a missing attribute or condition column
                  // becomes 0 here, not null.
                  Integer relTypeId = rs.getInt("mdm_entity_rel_type_id");
                  Integer condId = rs.getInt("mdm_entity_rel_condition_id");
                  Integer fromAttrId = rs.getInt("mdm_from_attr_id");
                  Integer toAttrId = rs.getInt("mdm_to_attr_id");
                  List<RelationshipTypeMatch> matches = matchesByTypeId.get(relTypeId);
                  if (null == matches)
                  {
                     matches = new ArrayList<RelationshipTypeMatch>();
                     matchesByTypeId.put(relTypeId, matches);
                  }
                  matches.add(new RelationshipTypeMatch(condId, fromAttrId, toAttrId));
                  return null;
               }
            });
      for (RelationshipType aType : relTypesById.values())
      {
         // Types with no condition rows are left as they are; setMatches is not called for them.
         List<RelationshipTypeMatch> matches = matchesByTypeId.get(aType.getId());
         if (null==matches ||matches.isEmpty()){
        	 continue;
         }
         Collections.sort(matches,matchComparator);
         Integer lastConditionId = null;
         List<RelationshipTypeMatch> orderedMatches = new ArrayList<RelationshipTypeMatch>();
         for (RelationshipTypeMatch aMatch : matches){
        	 if (ObjectUtils.notEquals(aMatch.getConditionId(), lastConditionId) && null != lastConditionId){
        		 lastConditionId = aMatch.getConditionId();
        	 }
        	 orderedMatches.add(aMatch);
         }
         aType.setMatches(orderedMatches);
      }
   }

   @Override
   public RelationshipType save(final DfxPrincipal principal, RelationshipType obj, String locale)
         throws OptimisticLockException, DataAccessException,
         IllegalArgumentException, IllegalAccessException,
         InvocationTargetException, DMServerException
   {
      // A clean type that is already stored is returned as it is, without touching its conditions
      // or attributes.
      if (!obj.isDirty() && null != obj.getId()) return obj;
      if (null != obj.getId() && TEMPORARY_ID_BASE >= obj.getId())
      {
         // Temporary id, let the database assign one
         obj.setId(null);
      }
      // The base save runs first because the condition rows and unlinked attribute types below use
      // obj.getId().
      super.save(principal,obj, locale);
      saveMatches(obj.getId(), obj.getMatches());

      // Profiles are loaded once, and saveProfile adds new ones to this map, so every attribute in
      // this save sees them.
      Map<Integer, RelProfile> profiles = getProfiles(locale);
      for (RelAttributeType attrType : obj.getAttributeTypes())
      {
         // An attribute ID of 0 counts as unsaved; the type link is cleared too, so the attribute
         // is attached to this type below.
         if (null != attrType.getId() && 0 == attrType.getId())
         {
            attrType.setId(null);
            attrType.setRelTypeId(null);
         }

         // Skips attributes that are stored, linked to a type and clean. For example, ID 12,
         // relTypeId 3 and not dirty is skipped.
         if (null != attrType.getId() && TEMPORARY_ID_BASE < attrType.getId() &&
               null != attrType.getRelTypeId() && 0 != attrType.getRelTypeId() &&
               !attrType.isDirty())
         {
            continue;
         }
         if (null != attrType.getId() && TEMPORARY_ID_BASE >= attrType.getId())
         {
            // Temporary id, let the database assign one
            attrType.setId(null);
         }
         // A missing or 0 type link is filled with this type's ID. An attribute already linked to
         // a type but with no stored ID is dropped when its retirement is pending.
         if (null == attrType.getRelTypeId() || 0 == attrType.getRelTypeId())
         {
            attrType.setRelTypeId(obj.getId());
         }
         else if ((null == attrType.getId() || TEMPORARY_ID_BASE >= attrType.getId()))
         {
            if (attrType.getRetirementPending())continue;
         }
         // Retirement goes through attributeTypeDAO, and the attribute is marked clean instead of
         // being saved.
         if (attrType.getRetirementPending())
         {
            attributeTypeDAO.retire(principal, attrType, null, locale);
            attrType.setDirty(false);
            continue;
         }

         RelProfile p = saveProfile(profiles, attrType.getProfile(), locale);
         attrType.setProfile(p);
         // A null profile leaves the attribute's existing profileId as it was.
         if (null != p)
         {
            attrType.setProfileId(p.getId());
         }
         doSave(attrType, attrTypePersistor, locale);
      }
      return obj;
   }

   /**
    * Replaces all stored conditions of one type: it deletes every row for relTypeId, then
    * batch-inserts the matches that are not or-conditions.
    */
   private void saveMatches(
		   Integer relTypeId,
		   List<RelationshipTypeMatch> matches)
   {
      final List<RelationshipTypeMatch> filteredMatches = new ArrayList<RelationshipTypeMatch>();

      // Used to number matches with incomplete attributes; for example, two such matches get -1
      // and then -2.
      int tempCondtionId = -1;
      for (RelationshipTypeMatch aMatch : matches){
    	  // A match with a null or 0 source or target attribute gets a negative temporary condition
    	  // ID counting down from -1, e.g. -1, -2, -3, and both attribute IDs are cleared to null.
    	  if (null == aMatch.getSrcAttributeType() || null == aMatch.getTgtAttributeType()
    			  || aMatch.getSrcAttributeType()==0 || aMatch.getTgtAttributeType()==0){
    		  aMatch.setConditionId(tempCondtionId--);
    		  aMatch.setSrcAttributeType(null);
    		  aMatch.setTgtAttributeType(null);
    	  }
      }

      // Filter out or conditions
      for (RelationshipTypeMatch aMatch : matches){
    	  // Or-conditions are not written as rows.
    	  if (aMatch.isOrCondition()){
    		  continue;
    	  }
    	  filteredMatches.add(aMatch);
      }

      // The delete runs before the insert, so afterwards the stored rows are exactly
      // filteredMatches; an empty list leaves the type with no condition rows.
      getJdbcTemplate().getJdbcOperations().execute("delete from MDM_ENTITY_REL_CONDITIONS where mdm_ENTITY_REL_TYPE_ID="+relTypeId);

      // relTypeId is placed into the SQL text, and each batch entry binds the condition ID, the
      // source attribute and the target attribute to parameters 1 to 3.
      getJdbcTemplate().getJdbcOperations().batchUpdate(
    		  "insert into mdm_entity_rel_conditions (mdm_entity_rel_type_id,mdm_entity_rel_condition_id,mdm_from_attr_id,mdm_to_attr_id) values ("+relTypeId+",?,?,?)",
    		  new BatchPreparedStatementSetter()
    		  {
    			  @Override
    			  public int getBatchSize()
    			  {
    				  return filteredMatches.size();
    			  }
    			  @Override
    			  public void setValues(PreparedStatement ps, int idx) throws SQLException{
    				  RelationshipTypeMatch aMatch = filteredMatches.get(idx);
    				  ps.setInt(1, aMatch.getConditionId());
    				  ps.setInt(2, aMatch.getSrcAttributeType());
    				  ps.setInt(3, aMatch.getTgtAttributeType());
    			  }

    		  });
   }

   /**
    * Column definitions (name, field type, size) for the input of a data job; publish uses only
    * MDM_REL_TYPE and MDM_OPSEQ, and the date columns use size 0.
    */
   private static enum FIELDS
   {
      MDM_REL_TYPE("MDM_REL_TYPE", FieldType.STRING, 23), MDM_OPSEQ("MDM_OPSEQ",
            FieldType.INTEGER, 15), MESSAGE("MESSAGE", FieldType.STRING, 1000), MDM_VALID_TO_DTTM(
            "MDM_VALID_TO_DTTM", FieldType.DATE, 0),
            MDM_LAST_MOD_DTTM("MDM_LAST_MOD_DTTM", FieldType.DATE, 0),;

      private final String field;
      private final FieldType type;
      private final int size;

      private FIELDS(String field, FieldType type, int size)
      {
         this.field = field;
         this.type = type;
         this.size = size;
      }

      public String getField()
      {
         return field;
      }

      public FieldType getType()
      {
         return type;
      }

      public int getSize()
      {
         return size;
      }

      public FieldDefinition asFieldDefinition()
      {
         return new FieldDefinition(getField(), getType(), getSize());
      }
   }

   /**
    * Name of the service that publish runs on the data management server.
    */
   static final String PUBLISH_REL_TYPE = "mdm_reltype_golive.ddf";

   /**
    * Sends one row holding the type code and opSeq, copies the returned pubdate, valid-from and
    * last-modified dates onto aRelType, and then reloads its attributes.
    */
   public RelationshipType publish(final DfxPrincipal user,RelationshipType aRelType, String locale)
         throws DMServerException, InvocationTargetException
   {
      RunDataJobResponse response = dmServer.runService(user, PUBLISH_REL_TYPE,
              Arrays.asList(FIELDS.MDM_REL_TYPE.asFieldDefinition(), FIELDS.MDM_OPSEQ.asFieldDefinition()),
              Arrays.asList(new DataRow(Arrays.asList(aRelType.getRelationshipType(),
                      Integer.toString(aRelType.getOpSeq())))));

      // A null response leaves the dates unchanged. Column names are matched case-insensitively,
      // and if there are several rows, the values from the last row win.
      if (null != response){
         List<FieldDefinition> fields = response.getOutputFieldDefinitions();
         List<DataRow> rows = response.getOutputDataRows();
         RelationshipType impl = aRelType;
         for (int i=0;i<rows.size();i++)
         {
            for (int j=0;j<fields.size();j++)
            {
               if ("pubdate".equalsIgnoreCase(fields.get(j).getName())){
                  impl.setGoLive(dmServer.getDateValue(rows.get(i), j));
               }else if ("mdm_valid_from_dttm".equalsIgnoreCase(fields.get(j).getName())){
                  impl.setValidFrom(dmServer.getDateValue(rows.get(i), j));
               }else if ("mdm_last_mod_dttm".equalsIgnoreCase(fields.get(j).getName())){
                  impl.setLastModification(dmServer.getDateValue(rows.get(i), j));
               }
            }
         }
      }
      // Attributes are cleared and read again, retired ones included, so the returned object
      // matches what is stored.
      aRelType.clearAttributes();
      Map<Integer, RelationshipType> relTypesById = new HashMap<>();
      relTypesById.put(aRelType.getId(), aRelType);
      attachAttributeTypes(false, locale, relTypesById);
      return aRelType;
   }
   
   /**
    * The base DAO uses this persistor for the relationship type rows themselves.
    */
   @Override
   protected MDMPersistor<RelationshipType> getPojoPersistor()
   {
      return relationshipTypePersistor;
   }
   
   /**
    * Eleven bean property names; each sits at the same position as its localized header in
    * getExportFields.
    */
   @Override
   public String[] getExportProperties()
   {
      return new String[] {
            "RelationshipType",
            "relationshipTypeLabel",
            "Description",
            "SourceId",
            "TargetId",
            "GoLive",
            "ValidFrom",
            "ValidTo",
            "InverseRelationshipTypeLabel",
            "SortOrder",
            "InverseSortOrder"
      };
   }

   /**
    * Headers in the same order as getExportProperties; asStringArray picks each cell by comparing
    * against these labels.
    */
   @Override
   public String[] getExportFields(String defaultLocale)
   {
      return new String[] {
            Messages.colType(defaultLocale),
            Messages.colDisplayName(defaultLocale),
            Messages.colDescription(defaultLocale),
            Messages.colFromEntityType(defaultLocale),
            Messages.colToEntityType(defaultLocale),
            Messages.colLastPublished(defaultLocale),
            Messages.colValidFrom(defaultLocale),
            Messages.colValidTo(defaultLocale),
            Messages.colInverseDisplayName(defaultLocale),
            Messages.colSortOrder(defaultLocale),
            Messages.colInverseSortOrder(defaultLocale)
      };
   }

	@Override
	public Class<RelationshipType> getPojoClass() {
		return RelationshipType.class;
	}

	/**
	 * Builds a header row plus one row per type, choosing each cell by case-insensitive comparison
	 * of the header with the localized labels. Missing values become empty strings.
	 */
	@Override
	public String[][] asStringArray(List<RelationshipType> exportList, String type, String defaultLocale, Collection<String> userGroups)
			throws InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		
		// Only entity types visible to userGroups are mapped, so a source or target outside them
		// is exported as an empty string.
		List<EntityTypeDTO> entityTypes = entityTypeDao.getEntityTypes(defaultLocale, userGroups);
		Map<Integer, EntityTypeDTO> entityTypesMap = new HashMap<>();
		for (EntityTypeDTO impl : entityTypes) {
			entityTypesMap.put(impl.getId(), impl);
		}
		
		// Only the first element is checked: an empty list, or a first type with a null code,
		// gives an empty array with no header row.
		String aRelationshipType = exportList.isEmpty() ? null : exportList.get(0).getRelationshipType();
		if (null == aRelationshipType) {
			return new String[0][];
		}
		
		List<String[]> rows = new ArrayList<String[]>();
		String[] headers = getExportFields(defaultLocale);
		rows.add(headers);
		for (RelationshipType r : exportList) {
			String[] row = new String[headers.length];
			for (int idx = 0; idx < headers.length; ++idx) {
				// The type column is tested on its own, and the entity type columns in a third
				// chain, so each header still fills at most one cell.
				if (Messages.colType(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = r.getRelationshipType() != null ? r.getRelationshipType() : "";
				}
				if (Messages.colDisplayName(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = r.getLabel() != null ? r.getLabel() : "";
				} else if (Messages.colDescription(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = r.getDescription() != null ? r.getDescription() : "";
				} else if (Messages.colLastPublished(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = r.getGoLive() != null ? r.getGoLive().toString() : "";
				} else if (Messages.colValidFrom(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = r.getValidFrom() != null ? r.getValidFrom().toString() : "";
				} else if (Messages.colValidTo(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = r.getValidTo() != null ? r.getValidTo().toString() : "";
				} else if (Messages.colInverseDisplayName(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = r.getInverseLabel() != null ? r.getInverseLabel() : "";
				} else if (Messages.colSortOrder(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = r.getSortOrder() != null ? r.getSortOrder().toString() : "";
				} else if (Messages.colInverseSortOrder(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = r.getInverseSortOrder() != null ? r.getInverseSortOrder().toString() : "";
				}
				if (Messages.colFromEntityType(defaultLocale).equalsIgnoreCase(headers[idx])) {
					// The cell holds the entity type code from getType, not its label.
					EntityTypeDTO source = entityTypesMap.get(r.getSourceId());
					row[idx] = source != null ? source.getType() : "";
				} else if (Messages.colToEntityType(defaultLocale).equalsIgnoreCase(headers[idx])) {
					EntityTypeDTO target = entityTypesMap.get(r.getTargetId());
					row[idx] = target != null ? target.getType() : "";
				}
			}
			rows.add(row);
		}
		return rows.toArray(new String[rows.size()][]);
	}

    /**
     * Loads every type, active or retired, with its conditions and attributes, and scans for the
     * ID; a null ID or no match returns null.
     */
    public RelationshipType getRelationshipTypeById(Integer id, String locale)
    		throws InvocationTargetException {
    	if (id == null) {
    		return null;
    	}
        List<RelationshipType> relTypeModels = this.list(false, 0, Integer.MAX_VALUE, null, true, locale);
        for (RelationshipType relType : relTypeModels) {
        	if (relType.getId().equals(id)) {
        		return relType;
        	}
        }
    	return null;
	}

	@Override
	public void retire(DfxPrincipal principal, RelationshipType obj, Date effective, String locale)
			throws OptimisticLockException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, DMServerException {
		// A null obj does nothing.
		if (obj != null) {
        	Integer relationshipTypeId = obj.getId();
        	// The database's current-time function is written into the SQL, so a hierarchy type
        	// counts as current when its valid-to is null or later than the database's present
        	// time.
        	String dateFunction = getDbServerType().getDateTimeFunction();
        	Map<String, Object> params = new HashMap<String, Object>();
        	params.put("RelTypeId", relationshipTypeId);
        	StringBuffer buff = new StringBuffer("select count(1) from mdm_entity_rel_types rt");
        	buff.append(" inner join mdm_hierarchy_levels hl on rt.mdm_rel_type_id = hl.mdm_rel_type_id ");
        	buff.append(" inner join mdm_hierarchy_types ht on hl.mdm_hierarchy_type_id=ht.mdm_hierarchy_type_id ");
        	buff.append(" and (ht.mdm_valid_to_dttm is null or ht.mdm_valid_to_dttm > "+dateFunction+") ");
        	buff.append(" where rt.mdm_rel_type_id =:RelTypeId");
        	Integer hierCount = getJdbcTemplate().queryForObject(buff.toString(), params, Integer.class);
        	// A type used by any level of a current hierarchy type cannot be retired; the
        	// exception carries the number of such uses.
        	if (hierCount>0){
	        	String message = "Relationship Type is in used in "+hierCount+" hierarchy/hierarchies.";
	        	throw new DMServerException(message);
        	}

            // Each attribute is retired with no effective date, then read back so its validTo is
            // the value the database stored.
            for (RelAttributeType rat : obj.getAttributes()) {
                QueryBundle query = attrTypePersistor.getRetireQuery(rat, null, getDbServerType().getDateTimeFunction());
                getJdbcTemplate().update(query.getSql(), query.getParams());
                query = attrTypePersistor.getPostRetireQuery(rat);
                RelAttributeType returned = getJdbcTemplate().queryForObject(
                		query.getSql(), query.getParams(), attrTypePersistor);
                ((Retireable) rat).setValidTo(((Retireable) returned).getValidTo());
            }
            // The type row is retired only after all its attributes, and its attributes are then
            // reloaded to show the retired state.
            super.retire(principal, obj, effective, locale);
            obj.clearAttributes();
			Map<Integer, RelationshipType> relTypesById = new HashMap<>();
			relTypesById.put(obj.getId(), obj);
	        attachAttributeTypes(false, locale, relTypesById);
		}
	}

	/**
	 * Setter injection for the entity type DAO that asStringArray needs.
	 */
	public void setEntityTypeDAO(EntityTypeDAO entityTypeDao) {
		this.entityTypeDao = entityTypeDao;
	}
	
	/**
	 * Setter injection for the server client that publish needs.
	 */
	public void setDmServer(DMServer dmServer) {
		this.dmServer = dmServer;
	}
	
	/**
	 * Setter injection for the DAO that save uses to retire attribute types.
	 */
	public void setAttributeTypeDAO(RelAttributeTypeDAO attributeTypeDAO) {
		this.attributeTypeDAO = attributeTypeDAO;
	}
	
}
