package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.mdm.model.RelationshipTypeMatch;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.ObjectUtils;

import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;

/**
 * Data access handler for relationship types.
 */
public class RelationshipTypeDAO extends AbstractJdbcDAO<RelationshipType> {
  
  /** Ids at or below this value are temporary and are cleared before saving. */
  private static final int TEMPORARY_ID_BASE = -1000;
  
  private EntityTypeDAO entityTypeDao;

  /** The persistor that this dao uses. */
  private final PojoPersistor<RelationshipType> relationshipTypePersistor = 
    new PojoPersistor<RelationshipType>(RelationshipType.class);
  
  /** 
   * Constructor
   */
  public RelationshipTypeDAO() {
    super();
  }

  /**
   * Save the specified relationship type
   * @param obj relationship type object to be persisted
   * @return the saved relationship type
   * @exception OptimisticLockException if optimistic locking is used and the object has been modified
   * @exception DataAccessException when SQL error occurs
   */
  @Override
  public RelationshipType save(DfxPrincipal principal, RelationshipType obj, String locale) 
      throws OptimisticLockException, DataAccessException, IllegalArgumentException, IllegalAccessException, 
      InvocationTargetException, DMServerException {
    // Only dirty or new objects are written; a clean object with an id is returned as is, and its
    // matches are left untouched.
    if (obj.isDirty() || null == obj.getId()) {
      //a temporary id is cleared so that a new id gets assigned on save
      if (null != obj.getId() && TEMPORARY_ID_BASE >= obj.getId()) obj.setId(null);
      // The id must be cleared before this call so the base save assigns a fresh one; the matches
      // below are keyed by the id it leaves on the object.
      super.save(principal, obj, locale);
      
      //now, save the matches...
      saveMatches(obj.getId(), obj.getMatches());
    }
    
    return obj;
  }
  
  /**
   * Replaces the stored matches of the given relationship type with the provided ones.
   * 
   */
  private void saveMatches(Integer relTypeId, List<RelationshipTypeMatch> matches) {
    // Condition ids start at -1 and count down, so with three incomplete matches they get -1, -2
    // and -3, and these cannot clash with each other.
    final List<RelationshipTypeMatch> filteredMatches = new ArrayList<RelationshipTypeMatch>();
    int tempCondtionId = -1;
    
    for (RelationshipTypeMatch aMatch : matches) {
      //a match missing an attribute on either side gets a temporary negative
      //condition id and loses its attribute ids
      if (null == aMatch.getSrcAttributeType() || null == aMatch.getTgtAttributeType()
          || 0 == aMatch.getSrcAttributeType() || 0 == aMatch.getTgtAttributeType()) {
        // A null or zero attribute id on either side is treated as missing.
        aMatch.setConditionId(tempCondtionId--);
        aMatch.setSrcAttributeType(null);
        aMatch.setTgtAttributeType(null);
      }
    }
    
    // This pass runs after the first, so a match that was given a temporary condition id is still
    // inserted unless it is an OR condition.
    for (RelationshipTypeMatch aMatch : matches) {
      //ignore OR matches...
      if (aMatch.isOrCondition()) continue;
      
      // Each kept match must have non-null condition and attribute ids, because setValues unboxes
      // them with setInt; a match nulled in the first loop fails there.
      filteredMatches.add(aMatch);
    }
    
    //clear out the old
    getJdbcTemplate().getJdbcOperations().execute(
        "delete from MDM_ENTITY_REL_CONDITIONS where mdm_ENTITY_REL_TYPE_ID=" + relTypeId);
        
    // The delete and the inserts are separate statements; if the batch fails after the delete, the
    // type keeps no stored matches unless a surrounding transaction rolls back.
    getJdbcTemplate().getJdbcOperations().batchUpdate(
        "insert into mdm_entity_rel_conditions (mdm_entity_rel_type_id," +
        "mdm_entity_rel_condition_id,mdm_from_attr_id,mdm_to_attr_id) values " +
        "("+relTypeId+",?,?,?)",
        new BatchPreparedStatementSetter() {
          @Override
          public int getBatchSize() {
            return filteredMatches.size();
          }
  
          @Override
          public void setValues(PreparedStatement ps, int idx) throws SQLException {
            RelationshipTypeMatch aMatch = filteredMatches.get(idx);
            // The parameter order follows the column list: condition id, then source attribute,
            // then target attribute.
            ps.setInt(1, aMatch.getConditionId());
            ps.setInt(2, aMatch.getSrcAttributeType());
            ps.setInt(3, aMatch.getTgtAttributeType());
          }
        });
  }

  /** 
   * Returns a list of relationship types, each with its matches loaded and sorted by condition id.
   * @param activeOnly if only active Relationship types are desired this will be true.
   * @return the relationship types
   * @exception InvocationTargetException reflection fail
   */
  @Override
  public List<RelationshipType> list(boolean activeOnly, int startIndex, int count, 
                                     String sortProperty, boolean isAscending, String locale)
      throws InvocationTargetException {
    // Matches are loaded for every relationship type in the table, not only for the page returned
    // here, so the query cost does not shrink with count.
    List<RelationshipType> relTypes = super.list(activeOnly, startIndex, count, 
                                 sortProperty, isAscending, locale);
    
    final Map<Integer, List<RelationshipTypeMatch>> matchesByTypeId = 
        new HashMap<Integer, List<RelationshipTypeMatch>>();
    
    getJdbcTemplate().query("select * from mdm_entity_rel_conditions order by " +
            "mdm_entity_rel_type_id,mdm_entity_rel_condition_id", 
        Collections.<String, Object>emptyMap(), new RowMapper<RelationshipTypeMatch>() {
          @Override
          public RelationshipTypeMatch mapRow(ResultSet rs, int rowNum) 
              throws SQLException {
            // getInt returns 0 for a SQL NULL, so a stored null attribute comes back as 0, not
            // null.
            Integer relTypeId = rs.getInt("mdm_entity_rel_type_id");
            Integer condId = rs.getInt("mdm_entity_rel_condition_id");
            Integer fromAttrId = rs.getInt("mdm_from_attr_id");
            Integer toAttrId = rs.getInt("mdm_to_attr_id");
            
            List<RelationshipTypeMatch> matches = matchesByTypeId.get(relTypeId);
            if (null == matches) {
              matches = new ArrayList<RelationshipTypeMatch>();
              matchesByTypeId.put(relTypeId, matches);
            }
            matches.add(new RelationshipTypeMatch(condId, fromAttrId, toAttrId));
            // The rows are collected into the map as a side effect; the returned list of nulls is
            // ignored.
            return null;
          }
        });
    
    Comparator<RelationshipTypeMatch> matchComparator = new Comparator<RelationshipTypeMatch>() {
      public int compare(RelationshipTypeMatch o1, RelationshipTypeMatch o2) {
        return o1.getConditionId().compareTo(o2.getConditionId());
      }
    };
    
    for (RelationshipType aType : relTypes) {
      // A type with no stored conditions keeps whatever matches it already had.
      List<RelationshipTypeMatch> matches = matchesByTypeId.get(aType.getId());
      if (null != matches && !matches.isEmpty()) {
        //sort the matches
        Collections.sort(matches, matchComparator);

        //build simple conditions
        Integer lastConditionId = null;
        // lastConditionId starts null and is only reassigned when it is non-null, so it stays null
        // and every sorted match is copied in order.
        List<RelationshipTypeMatch> orderedMatches = new ArrayList<RelationshipTypeMatch>();
        for (RelationshipTypeMatch aMatch : matches ) {
          if (ObjectUtils.notEquals(aMatch.getConditionId(), lastConditionId) && null != lastConditionId) {
            lastConditionId = aMatch.getConditionId();
          }
          orderedMatches.add(aMatch);
        }
        
        aType.setMatches(orderedMatches);
      }
    }
    return relTypes;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  protected PojoPersistor<RelationshipType> getPojoPersistor() {
    return this.relationshipTypePersistor;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getExportProperties() {
    return new String[] {
      "RelationshipType", 
      "relationshipTypeLabel", 
      "Description", 
      "InverseRelationshipTypeLabel",
      "SortOrder",
      "InverseSortOrder",
      "SourceId",
      "TargetId"
    };
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getExportFields(String defaultLocale) {
    return new String[] {
        Messages.colRelationshipType(defaultLocale),
        Messages.colLabel(defaultLocale),
        Messages.colDescription(defaultLocale),
        Messages.colInverseLabel(defaultLocale),
        Messages.colSortOrder(defaultLocale),
        Messages.colInverseSortOrder(defaultLocale),
        Messages.colFromEntityType(defaultLocale),
        Messages.colToEntityType(defaultLocale)
      };
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Class<RelationshipType> getPojoClass() {
    return RelationshipType.class;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[][] asStringArray(List<RelationshipType> exportList, String type,
                                  String defaultLocale, Collection<String> userGroups) 
                                      throws InvocationTargetException, IllegalArgumentException, IllegalAccessException  {
    //entity types are loaded to turn source and target ids into names
    List<EntityTypeDTO> entityTypes = entityTypeDao.getEntityTypes(defaultLocale, userGroups);
    
    // A later entity type with the same id replaces an earlier one in this map.
    final Map<Integer, EntityTypeDTO> entityTypesMap = new HashMap<Integer, EntityTypeDTO>();
    for (EntityTypeDTO impl : entityTypes) {
      entityTypesMap.put(impl.getId(), impl);
    }
    
    //nothing to export if the list is empty or its first entry has no relationship type
    String aRelationshipType = (exportList.isEmpty()) 
        ? null : exportList.get(0).getRelationshipType();
    if (null == aRelationshipType) {
      return new String[0][];
    }
    
    List<String[]> rows = new ArrayList<String[]>();
    String[] headers = getExportFields(defaultLocale);
    rows.add(headers);  
    int goodCount = 0;
    for (ModelObject model : exportList) {
      RelationshipType r = (RelationshipType) model;
      String[] row = new String[headers.length];   

      for (int idx = 0; idx < headers.length; idx++) {
        
        // This test is an if rather than else-if, so a header that equals both this label and a
        // later one takes the later value.
        if (Messages.colRelationshipType(defaultLocale).equalsIgnoreCase(headers[idx]))
        {
          row[idx] = r.getRelationshipType();
        }
        if (Messages.colLabel(defaultLocale).equalsIgnoreCase(headers[idx]))
        {
          row[idx] = r.getLabel();
        }
        else if (Messages.colDescription(defaultLocale).equalsIgnoreCase(headers[idx]))
        {
          row[idx] = r.getDescription();
        }
        else if (Messages.colInverseLabel(defaultLocale).equalsIgnoreCase(headers[idx]))
        {
          row[idx] = r.getInverseLabel();
        }
        else if (Messages.colSortOrder(defaultLocale).equalsIgnoreCase(headers[idx]))
        {
          // Sort orders are unboxed by toString, so a null sort order throws.
          row[idx] = r.getSortOrder().toString();
        }
        else if (Messages.colInverseSortOrder(defaultLocale).equalsIgnoreCase(headers[idx]))
        {
          row[idx] = r.getInverseSortOrder().toString();
        }
        
        if (Messages.colFromEntityType(defaultLocale).equalsIgnoreCase(headers[idx]))
        {
          // An id with no visible entity type leaves the cell empty.
          EntityTypeDTO srcType = entityTypesMap.get(r.getSourceId());
          row[idx] = (null == srcType) ? null : srcType.getType();
        }
        else if (Messages.colToEntityType(defaultLocale).equalsIgnoreCase(headers[idx]))
        {
          EntityTypeDTO tgtType = entityTypesMap.get(r.getTargetId());
          row[idx] = (null == tgtType) ? null : tgtType.getType();
        }
      }
      
      rows.add(row);
      goodCount++;
    }
    // The array is sized to the data rows only; toArray grows it to fit the header row as well.
    String[][] out = new String[goodCount][];
    return rows.toArray(out);
  }  
  
  /**
   * Sets the entity type DAO used when exporting.
   */
  public void setEntityTypeDAO(EntityTypeDAO entityTypeDao) {
    this.entityTypeDao = entityTypeDao;
  }
  
  /**
   * @param id The ID of the type to look for.
   * @return A relationship type def with the corresponding ID, if one exists.
   * @exception InvocationTargetException if listing the relationship types fails
   */
  public RelationshipType getRelationshipTypeById(Integer id, String locale) 
      throws InvocationTargetException {
    // A null id returns null without loading any types.
    if (null == id) return null;
    List<RelationshipType> relTypeModels = 
        list(false, 0, Integer.MAX_VALUE, null, true, locale);
    for (RelationshipType relType : relTypeModels) {
      if (relType.getId().equals(id)) return relType;
    }
    return null;
  }
  
  @Override
  public void retire(
  	  DfxPrincipal principal,
  	  RelationshipType obj,
  	  Date effective,
  	  String locale) 
  	    throws OptimisticLockException, IllegalArgumentException, IllegalAccessException, 
		    InvocationTargetException, DMServerException {

    // A null object is ignored, with no error.
    if (null != obj) {

      Integer relationshipTypeId = obj.getId();
      Map<String, Integer> params = new HashMap<String, Integer>();
      params.put("RelTypeId", relationshipTypeId);
      
      Calendar calendar = Calendar.getInstance();
      // The cutoff is the current time, not the effective date passed in, and it is written into
      // the SQL as text.
      java.sql.Date sqlDate = new java.sql.Date(calendar.getTime().getTime());
      
      StringBuffer buff = new StringBuffer("select "); 
      buff.append("count(1) from mdm_entity_rel_types rt");
      buff.append(" inner join mdm_hierarchy_levels hl on rt.mdm_rel_type_id = hl.mdm_rel_type_id ");
      buff.append(" inner join mdm_hierarchy_types ht on hl.mdm_hierarchy_type_id=ht.mdm_hierarchy_type_id ");
      buff.append(" and (ht.mdm_valid_to_dttm is null or ht.mdm_valid_to_dttm > '" + sqlDate + "') ");
      buff.append(" where rt.mdm_rel_type_id =:RelTypeId");
      // Only hierarchy types still valid after now count; a type used only by ended hierarchies
      // can be retired.
      Integer hierCount = getJdbcTemplate().queryForInt(buff.toString(), params);
      if (hierCount.intValue() > 0) {
        // The message is fixed English text, not taken from the locale.
        String message = "Relationship Type is in use in hierarchy";
        throw new DMServerException(message);
      }
      else {
        super.retire(principal, obj, effective, locale);
      }
    }
  }
}
