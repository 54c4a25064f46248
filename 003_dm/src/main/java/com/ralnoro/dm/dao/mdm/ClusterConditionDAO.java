/*
 * Stores cluster conditions through the base JDBC DAO and keeps their rows in mdm_cluster_criteria
 * in step with each save. The attribute clauses of a condition are flattened into transfer
 * objects, one for each attribute, carrying its clause id and its 1-based position within the
 * clause. They are written by deleting the condition's old criteria rows and batch-inserting the
 * new ones. Reading works the other way: the no-argument list joins conditions with criteria and
 * returns one transfer object per criteria row, while the paged list inherited from the base DAO
 * is disabled.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.ClusterCondition;
import com.ralnoro.dm.mdm.model.impl.ClusterCriteriaTransferObject;
import com.ralnoro.dm.mdm.tools.AttributeTypeClause;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.lang.reflect.InvocationTargetException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.BatchPreparedStatementSetter;
import org.springframework.jdbc.core.RowMapper;

/**
 * An implementation of DAO for cluster conditions contains the logic
 * needed to CRUD.
 *
 */
public class ClusterConditionDAO extends AbstractJdbcDAO<ClusterCondition> {
    /**
     * The persistor bound to ClusterCondition, which the base DAO uses for the condition row
     * itself.
     */
    private final MDMPersistor<ClusterCondition> conditionPersistor = new MDMPersistor<ClusterCondition>(ClusterCondition.class);
    /**
     * An inner join, so a condition with no criteria rows is not returned. Ordering by entity
     * type, condition sort order, clause and attribute position keeps the attributes of each
     * clause together and in order.
     */
    String listClusterCriteriaSql = "select ccond.mdm_cluster_condition_id,"+
    "ccond.mdm_valid_from_dttm,ccond.mdm_valid_to_dttm,ccond.mdm_sort_order,ccond.mdm_entity_type_id,"+
    "ccri.mdm_attr_id,ccri.mdm_clause_id,ccri.mdm_clause_attr_order from mdm_cluster_conditions ccond,"+
    " mdm_cluster_criteria ccri where ccond.mdm_cluster_condition_id = ccri.mdm_cluster_condition_id "+    
    "order by ccond.mdm_entity_type_id,ccond.mdm_sort_order,ccri.mdm_clause_id,ccri.mdm_clause_attr_order";

    @Override
    public ClusterCondition save(DfxPrincipal principal, ClusterCondition obj, String locale) throws OptimisticLockException, DataAccessException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, DMServerException {
        // A condition that already has an id and is not dirty is returned untouched, with neither
        // the condition nor its criteria written. A condition with no id is always saved.
        if (!obj.isDirty() && null != obj.getId()) {
            return obj;
        }
        // The condition row is written first; the criteria then use the id read from obj after
        // this call returns.
        super.save(principal, obj, locale);
        saveCriteria(obj.getId(), obj);
        return obj;
    }

    /**
     * Save the cluster criteria
     */
    private void saveCriteria(Integer conditionId, ClusterCondition obj) {
        // Flattens the clauses into one row per attribute. An empty list leaves the condition with
        // no criteria once the delete has run.
        final List<ClusterCriteriaTransferObject> criteriaObjs = this.asClusterCriteriaTransferObjects(obj);
        // replace any existing criteria of this condition
        this.getJdbcTemplate().getJdbcOperations().execute("delete from mdm_cluster_criteria where mdm_cluster_condition_id="+conditionId);
        // The condition id is placed in the SQL text, and each batch entry binds the attribute id,
        // the clause id and the position, in that order.
        this.getJdbcTemplate().getJdbcOperations().batchUpdate("insert into mdm_cluster_criteria (MDM_CLUSTER_CONDITION_ID,MDM_ATTR_ID,MDM_CLAUSE_ID,MDM_CLAUSE_ATTR_ORDER) values ("+conditionId+",?,?,?)", new BatchPreparedStatementSetter() {
            @Override
            public int getBatchSize() {
                // One batch entry for each transfer object.
                return criteriaObjs.size();
            }

            @Override
            public void setValues(PreparedStatement ps, int idx) throws SQLException {
                ClusterCriteriaTransferObject obj = criteriaObjs.get(idx);
                ps.setInt(1, obj.attrId);
                ps.setInt(2, obj.clauseId);
                ps.setInt(3, obj.clauseAttrOrder);
            }
        });
    }

    @Override
    public List<ClusterCondition> list(boolean activeOnly, int startIndex, int count, String sortProperty, boolean isAscending, String locale) throws InvocationTargetException {
        // Conditions can only be read as criteria rows, through the no-argument list.
        throw new IllegalStateException("Can't call list on ClusterConditionDAO");
    }
    
    /**
     * Get a list of cluster criteria transfer objects.
     */
    public List<ClusterCriteriaTransferObject> list() throws InvocationTargetException {
        // The query has no named parameters, so an empty map is passed.
        final Map<String, ?> params = Collections.emptyMap();
        final List<ClusterCriteriaTransferObject> conditions = new ArrayList<ClusterCriteriaTransferObject>();
        // The row mapper also adds each object to conditions, and that list is what the method
        // returns.
        this.getJdbcTemplate().query(listClusterCriteriaSql, params, new RowMapper<ClusterCriteriaTransferObject>() {
            @Override
            public ClusterCriteriaTransferObject mapRow(ResultSet rs, int rowNum) throws SQLException {
                // getInt returns 0 for a SQL NULL in these id columns.
                Integer clusterConditionId = rs.getInt("mdm_cluster_condition_id");    
                Integer sortOrder = rs.getInt("mdm_sort_order");
                Integer entityTypeId = rs.getInt("mdm_entity_type_id");
                Integer attrId = rs.getInt("mdm_attr_id");
                Integer clauseId = rs.getInt("mdm_clause_id");
                Integer clauseAttrOrder = rs.getInt("mdm_clause_attr_order");
                // wasNull refers to the column read just before it, so a NULL clause attribute
                // order becomes 1, the first position.
                if(rs.wasNull()){
                    clauseAttrOrder = 1;
                }
                // getTimestamp returns null for a NULL column, so unset validity dates stay null.
                Date validFrom = rs.getTimestamp("mdm_valid_from_dttm");
                if (rs.wasNull()) {
                    validFrom = null;
                }
                Date validTo = rs.getTimestamp("mdm_valid_to_dttm");
                if (rs.wasNull()) {
                    validTo = null;
                }
                final ClusterCriteriaTransferObject transObj = new ClusterCriteriaTransferObject(clusterConditionId, sortOrder, entityTypeId, 
                                validFrom, validTo, attrId, clauseId, clauseAttrOrder);
                conditions.add(transObj);
                return transObj;
            }
        });
        return conditions;
    }
    protected List<ClusterCriteriaTransferObject> asClusterCriteriaTransferObjects(ClusterCondition condition) {
        // For example, clause c1 with attributes A and B and clause c2 with attribute C give (A,
        // c1, 1), (B, c1, 2) and (C, c2, 1); the position restarts at 1 for each clause.
        final List<AttributeTypeClause> attrClauses = AttributeTypeClause.createAttributeTypeClauses(condition);
        final List<ClusterCriteriaTransferObject> criteriaObjs = new ArrayList<ClusterCriteriaTransferObject>();
        for (AttributeTypeClause anAttrClause : attrClauses) {
            int clauseAttrOrder = 1;
            for (AttributeType anAttr : anAttrClause.getAttributeTypes()) {
                // Each object also copies the condition's id, sort order, entity type and validity
                // dates, although the insert in saveCriteria binds only the attribute, clause and
                // position.
                criteriaObjs.add(new ClusterCriteriaTransferObject(condition.getId(), condition.getSortOrder(), condition.getEntityTypeId(), 
                                condition.getValidFrom(), condition.getValidTo(), anAttr.getId(), 
                                anAttrClause.getClauseId(), clauseAttrOrder++));
            }
        }
        return criteriaObjs;
    }
    @Override
    protected MDMPersistor<ClusterCondition> getPojoPersistor() {
        return this.conditionPersistor;
    }

    @Override
    public String[] getExportProperties() {
        // No export columns are defined for conditions, so both export methods return null.
        return null;
    }
    @Override
    public String[] getExportFields(String defaultLocale) {
        return null;
    }

    @Override
    public Class<ClusterCondition> getPojoClass() {
        return ClusterCondition.class;
    }


}
