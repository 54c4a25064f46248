/*
 * Stores cluster conditions together with the attribute types that form their criteria, and reads
 * condition–criterion pairs back as flat transfer objects. save lets the base class store the
 * condition and then rewrites its rows in mdm_cluster_criteria. The generic paged list is
 * disabled, so reads go through the no-argument list, which joins the two tables in one query.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.ClusterCondition;
import com.ralnoro.dm.mdm.model.impl.ClusterCriteriaTransferObject;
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
 * The ClusterConditionDAO Class
 * 
 * Provides the data access methods associated with MDM ClusterCondition
 *
 */
public class ClusterConditionDAO extends AbstractJdbcDAO<ClusterCondition> {

    private final PojoPersistor<ClusterCondition> conditionPersistor = new PojoPersistor<ClusterCondition>(ClusterCondition.class);

    @Override
    public ClusterCondition save(DfxPrincipal principal, ClusterCondition obj, String locale)
            throws OptimisticLockException, DataAccessException, IllegalArgumentException, IllegalAccessException,
            InvocationTargetException, DMServerException {

        // A condition that has an id and no unsaved changes is returned as is, and neither table
        // is touched. A new or dirty condition goes through the base save and then has its
        // criteria rewritten.
        if (!obj.isDirty() && null != obj.getId()) {
            return obj;
        }

        super.save(principal, obj, locale);
        // Runs after super.save and uses whatever id the condition carries once that save returns.
        saveCriteria(obj.getId(), obj.getAttributeTypes());

        return obj;
    }

    private void saveCriteria(final Integer conditionId, final List<AttributeType> attrs) {

        // Deleting first makes the insert below replace the condition's criteria instead of adding
        // to them. An empty attribute list therefore leaves the condition with no criteria rows.
        getJdbcTemplate().getJdbcOperations().execute(
                "delete from mdm_cluster_criteria where mdm_cluster_condition_id=" + conditionId);

        // The condition id is written into the SQL text once, and only the attribute id is bound
        // per batch entry. The batch has one insert per element of attrs, taken at index idx.
        getJdbcTemplate()
                .getJdbcOperations()
                .batchUpdate(
                        "insert into mdm_cluster_criteria (MDM_CLUSTER_CONDITION_ID,MDM_ATTR_ID) values ("
                                + conditionId + ",?)",
                        new BatchPreparedStatementSetter() {

                            @Override
                            public int getBatchSize() {
                                return attrs.size();
                            }

                            @Override
                            public void setValues(PreparedStatement ps, int idx) throws SQLException {
                                ps.setInt(1, attrs.get(idx).getId());
                            }
                        });

    }

    @Override
    public List<ClusterCondition> list(boolean activeOnly, int startIndex, int count, String sortProperty,
            boolean isAscending, String locale) throws InvocationTargetException {

        // Always throws; callers must use the no-argument list instead.
        throw new IllegalStateException("Can't call list on ClusterConditionDAO");

    }

    /**
     * An inner join, so a condition with no criteria rows is left out. Rows are ordered by entity
     * type and then by sort order.
     */
    String listClusterCriteriaSql =
            "select ccond.mdm_cluster_condition_id,ccond.mdm_valid_from_dttm,ccond.mdm_valid_to_dttm,ccond.mdm_sort_order,ccond.mdm_entity_type_id,ccri.mdm_attr_id from "
                    + "mdm_cluster_conditions ccond, " + "mdm_cluster_criteria ccri "
                    + "where ccond.mdm_cluster_condition_id = ccri.mdm_cluster_condition_id "
                    + "order by ccond.mdm_entity_type_id,ccond.mdm_sort_order";

    /**
     * Returns one transfer object per condition and attribute pair, so a condition with three
     * criteria appears three times.
     */
    public java.util.List<ClusterCriteriaTransferObject> list() throws InvocationTargetException {

        final Map<String, ?> params = Collections.emptyMap();
        final List<ClusterCriteriaTransferObject> conditions = new ArrayList<ClusterCriteriaTransferObject>();

        // The mapper adds each object to conditions itself, and that list is what this method
        // returns rather than the one query returns.
        getJdbcTemplate().query(listClusterCriteriaSql, params, new RowMapper<ClusterCriteriaTransferObject>() {

            @Override
            public ClusterCriteriaTransferObject mapRow(ResultSet rs, int rowNum) throws SQLException {

                // getInt yields 0 for SQL NULL, so these integers are never null.
                final Integer clusterConditionId = rs.getInt("mdm_cluster_condition_id");
                final Integer sortOrder = rs.getInt("mdm_sort_order");
                final Integer entityTypeId = rs.getInt("mdm_entity_type_id");
                final Integer attrId = rs.getInt("mdm_attr_id");
                // Each timestamp is set to null explicitly when its column was SQL NULL.
                Date validFrom = rs.getTimestamp("mdm_valid_from_dttm");
                if (rs.wasNull()) {
                    validFrom = null;
                }
                Date validTo = rs.getTimestamp("mdm_valid_to_dttm");
                if (rs.wasNull()) {
                    validTo = null;
                }

                final ClusterCriteriaTransferObject transObj = new ClusterCriteriaTransferObject(clusterConditionId,
                        sortOrder, entityTypeId, validFrom, validTo, attrId);
                conditions.add(transObj);

                return transObj;
            }
        });

        return conditions;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoPersistor()
     */
    @Override
    protected PojoPersistor<ClusterCondition> getPojoPersistor() {
        return this.conditionPersistor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportProperties()
     */
    @Override
    public String[] getExportProperties() {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportFields()
     */
    @Override
    public String[] getExportFields(String defaultLocale) {
        return null;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoClass()
     */
    @Override
    public Class<ClusterCondition> getPojoClass() {
        return ClusterCondition.class;
    }
}
