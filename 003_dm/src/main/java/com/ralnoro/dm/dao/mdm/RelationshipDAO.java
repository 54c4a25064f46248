/*
 * Finds, adds, retires and edits relationships between clustered entities by running named data
 * jobs on a DMServer and converting between job rows and domain objects. Each public method builds
 * positional DataRows of string values, calls dmServer.runService, and reads output columns back
 * by lowercased field name through a name-to-index map from getFieldMap. Job names are either
 * fixed or made by putting a type name into a template and lowercasing it. Query rows become
 * Records through an inner builder that looks up columns in the output map and converts values by
 * attribute data type. Both collaborators come in through setters and must be set before any
 * public call.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.mdm.model.DataType;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.RelationshipSearchCriteria;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;
import com.ralnoro.dm.mdm.model.instance.ClusterPairDTO;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.mdm.model.instance.RelUpdatePairDTO;
import com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.svcs.dmserver.client.DataJobParameters;
import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.FieldType;
import com.ralnoro.svcs.dmserver.client.RunDataJobResponse;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RelationshipDAO {

    /**
     * Used by every public method and, because the builder classes are non-static inner classes,
     * by the record builders too.
     */
    private DMServer dmServer;
    /**
     * Only getRelatedEntities uses this, to find the entity type whose records the query returns.
     */
    private EntityTypeDAO entityTypeDao;

    /**
     * The first two job names are fixed; the rest are templates whose {0} asJobNameFor replaces
     * with a type name, so READ_REL_ATTRS with "Contact" gives "mdm_rel_read_contact.ddf".
     */
    private final static String ADD_RELS       = "mdm_add_relationships.ddf";
    private final static String RETIRE_RELS    = "mdm_retire_relationships.ddf";
    private final static String RELATIONSHIP_Q = "mdm_query_relationship_{0}.ddf";
    private final static String READ_REL_ATTRS = "mdm_rel_read_{0}.ddf";
    private final static String WRITE_REL_ATTRS = "mdm_rel_edit_{0}.ddf";
    private final static String CLEAR_REL_ATTRS = "mdm_rel_clear_{0}.ddf";

    /**
     * Runs the per-entity-type query job for the related side of the criteria's relationship type
     * and turns each output row into a Record. Every failure, runtime errors included, reaches the
     * caller as a DMServerException because the whole body catches Throwable.
     */
    public List<Record> getRelatedEntities(DfxPrincipal principal, RelationshipSearchCriteria criteria, String locale) throws DMServerException {
        try {
            RelationshipTypeDTO relType = criteria.getType();
            // If the criteria is not on the source side, the search runs the relationship
            // backwards, so the records belong to the type's source entity type instead of its
            // target.
            boolean isInverse = !criteria.isSource();
            Integer targetEntityId = isInverse ? relType.getSourceId() : relType.getTargetId();

            List<EntityTypeDTO> allTypes = entityTypeDao.getEntityTypes(locale, principal.getGroups());
            EntityTypeDTO targetType = null;
            // Only the types visible to the principal's groups are searched, so a related type
            // outside those groups counts as not found.
            for (Iterator iterator = allTypes.iterator(); iterator.hasNext();) {
                EntityTypeDTO aType = (EntityTypeDTO) iterator.next();
                if(aType.getId().equals(targetEntityId)) {
                    targetType = aType;
                    break;
                }
            }
            // No matching visible type means no job runs and the result is empty.
            if(null == targetType) {
                return new ArrayList<Record>();
            }

            Map<String,String> macros = new HashMap<String,String>();
            StringBuffer roleClause = new StringBuffer();

            //Add any overrides for the queries.
            /*
             *  Roles - used to determine data inclusion / exclusion in related entities
             */
            boolean bFirst = true;
            // Joins the groups upper-cased with commas, e.g. groups "admin" and "sales" give
            // "ADMIN,SALES", which the job receives as the MDM_USER_ROLES macro.
            for (String aRole : principal.getGroups()) {
                if(!bFirst) { roleClause.append(','); }
                roleClause.append(aRole.toUpperCase());
                bFirst = false;
            }
            macros.put("MDM_USER_ROLES",roleClause.toString());

            String serviceName = asJobNameFor(RELATIONSHIP_Q, targetType.getType());

            // The input layout comes from the server, so the values array below follows the job's
            // own field order; lookups use lowercased names.
            DataJobParameters parmResponse = dmServer.getUnqualifiedDataServiceParameters(principal, serviceName);
            Map<String, Integer> fieldMap = dmServer.getFieldMap(parmResponse.getInputFieldDefinitions());

            // Positions that no step below fills stay null. The job must declare SRC_CLUSTER_ID,
            // MDM_REL_TYPE, SHOW_RELATED and SHOW_INVERSE inputs, or the index lookup fails and
            // the call ends in a DMServerException.
            String[] fields = new String[parmResponse.getInputFieldDefinitions().size()];
            fields[fieldMap.get(FIELDS.SRC_CLUSTER_ID.getField().toLowerCase())] = Integer.toString(criteria.getClusterId().intValue());
            fields[fieldMap.get(FIELDS.MDM_REL_TYPE.getField().toLowerCase())] = criteria.getType().getRelationshipType();

            /*
             * These should be FALSE if we are using a qbe search.
             */
            boolean findRelated = CollectionUtils.isEmpty(criteria.getQueryAttributes());
            // SHOW_RELATED is true only when the criteria has no query attributes; with attributes
            // it is false and they become query-by-example inputs.
            fields[fieldMap.get(FIELDS.SHOW_RELATED.getField().toLowerCase())] = dmServer.fromBoolean(findRelated);
            if(!findRelated) {
                String attribute = null;
                Map<String, Object> queryAttributes = criteria.getQueryAttributes();
                // Only attributes with a non-null value and a name that matches an input field
                // case-insensitively are copied; the rest are dropped without notice.
                for(Iterator<String> iter=queryAttributes.keySet().iterator(); iter.hasNext();) {
                    attribute = iter.next();
                    Object rawValue = queryAttributes.get(attribute);
                    if(null == rawValue) {
                        continue;
                    }
                    Integer idx = fieldMap.get(attribute.toLowerCase());
                    if(null == idx) {
                        continue;
                    }
                    fields[idx] = dmServer.fromObject(rawValue);
                }
            }
            // Same value as isInverse above, telling the job which direction to follow.
            fields[fieldMap.get(FIELDS.SHOW_INVERSE.getField().toLowerCase())] = dmServer.fromBoolean(!criteria.isSource());

            // Exactly one input row is sent, along with the role macro.
            RunDataJobResponse response = dmServer.runService(
                    principal, 
                    serviceName, 
                    parmResponse.getInputFieldDefinitions(),
                    Arrays.asList(new DataRow[] { new DataRow(Arrays.asList(fields)) } ),
                    macros);
            // A null response or one without rows yields an empty list, not null.
            if(null != response && null != response.getOutputDataRows()) {
                return buildRecordsFromDataRows(targetType, response);
            }
            return new ArrayList<Record>();
        } catch(Throwable th) {
            throw new DMServerException(th);
        }
    }

    /**
     * Sends one input row per pair, in list order, with the relationship type id, the first
     * cluster as from and the second as to. Each output row becomes a pair of new relationship id
     * (MDM_ENTITY_REL_ID) and valid-from date, so the result size follows the output rows rather
     * than the input list.
     */
    public List<RelUpdatePairDTO> addRelationships(
            DfxPrincipal principal,
            RelationshipTypeDTO relType, 
            List<ClusterPairDTO> rels) throws DMServerException {
        List<RelUpdatePairDTO> results = new ArrayList<RelUpdatePairDTO>(rels.size());
        List<DataRow> inputs = new ArrayList<DataRow>(rels.size());
        for (ClusterPairDTO aPair : rels) {
            inputs.add(new DataRow(
                    Arrays.asList(
                            Integer.toString(relType.getId()),
                            Integer.toString(aPair.getFirst()), 
                            Integer.toString(aPair.getSecond()))));
        }
        // The input layout is defined here rather than fetched, so the value order built above
        // must stay relationship type id, from cluster, to cluster to match these definitions.
        RunDataJobResponse response = dmServer.runService(
                principal,
                ADD_RELS,
                Arrays.asList(
                        new FieldDefinition[] {
                                FIELDS.RELATIONSHIP_TYPE_ID.asFieldDefinition(),
                                FIELDS.FROM_CLUSTER_ID.asFieldDefinition(),
                                FIELDS.TO_CLUSTER_ID.asFieldDefinition(),
                        }),
                inputs);
        if(response != null && response.getOutputDataRows() != null) {
            Map<String,Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
            // Column positions are looked up once per response and reused for every row.
            Integer dttmIdx = fieldMap.get(FIELDS.MDM_VALID_FROM_DTTM.getField().toLowerCase());
            Integer keyIdx = fieldMap.get(FIELDS.MDM_ENTITY_REL_ID.getField().toLowerCase());
            for (DataRow aRow : response.getOutputDataRows()) {
                RelUpdatePairDTO aResult = new RelUpdatePairDTO();
                aResult.setFirst(dmServer.getIntegerValue(aRow,keyIdx));
                aResult.setSecond(dmServer.getDateValue(aRow, dttmIdx));
                results.add(aResult);
            }
        }
        return results;
    }

    /**
     * Takes the same input rows and layout as addRelationships but runs the retire job, returning
     * the valid-to date of each output row in order.
     */
    public List<Date> retireRelationships(
            DfxPrincipal principal,
            RelationshipTypeDTO relType, 
            List<ClusterPairDTO> rels) throws DMServerException {
        List<Date> results = new ArrayList<Date>();
        DataRow[] inputs = new DataRow[rels.size()];
        int idx = 0;
        for (ClusterPairDTO aPair : rels) {
            inputs[idx++] = new DataRow(
                    Arrays.asList(
                            Integer.toString(relType.getId()),
                            Integer.toString(aPair.getFirst()), 
                            Integer.toString(aPair.getSecond())));
        }
        RunDataJobResponse response = dmServer.runService(
                principal,
                RETIRE_RELS,
                Arrays.asList(
                        new FieldDefinition[] {
                                FIELDS.RELATIONSHIP_TYPE_ID.asFieldDefinition(),
                                FIELDS.FROM_CLUSTER_ID.asFieldDefinition(),
                                FIELDS.TO_CLUSTER_ID.asFieldDefinition(),
                        }),
                Arrays.asList(inputs));
        if(response != null && response.getOutputDataRows() != null) {
            Map<String,Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
            // The retire job must return MDM_VALID_TO_DTTM; without it, intValue below throws as
            // soon as there is an output row.
            Integer dttmIdx = fieldMap.get(FIELDS.MDM_VALID_TO_DTTM.getField().toLowerCase());
            for (DataRow aRow : response.getOutputDataRows()) {
                results.add(dmServer.getDateValue(aRow, dttmIdx.intValue()));
            }
        }
        return results;
    }

    /**
     * Reads the attributes of one relationship through the read job named after the relationship
     * type, mapping each output column name to its raw string value.
     */
    public Map<String,String> readRelationshipAttributes(DfxPrincipal principal, RelationshipTypeDTO relType, Integer relationshipId) throws DMServerException {
        Map<String,String> values = new HashMap<String,String>();
        String serviceName = asJobNameFor(READ_REL_ATTRS, relType.getRelationshipType());
        DataRow input = new DataRow(
                Arrays.asList(
                        Integer.toString(relationshipId.intValue())));
        RunDataJobResponse response = dmServer.runService(
                principal,
                serviceName,
                Arrays.asList(new FieldDefinition[] { FIELDS.MDM_ENTITY_REL_ID.asFieldDefinition() } ), 
                Arrays.asList(new DataRow[] { input }));

        // Only the first output row is used; with no rows the map stays empty.
        if(response != null && response.getOutputDataRows() != null && 0 < response.getOutputDataRows().size()) {
            DataRow row = response.getOutputDataRows().get(0);
            List<FieldDefinition> fields = response.getOutputFieldDefinitions();
            FieldDefinition aField;
            for(int i=0; i<fields.size(); i++) {
                aField = fields.get(i);
                // Keys keep the case the job reports and values match columns by position.
                values.put(aField.getName(), row.getValue(i));
            }
        }
        return values;
    }

    /**
     * Fills the write job's own input layout from the given map, matching keys case-insensitively;
     * unknown keys are dropped and unfilled inputs stay null. The job's response is ignored.
     */
    public void writeRelationshipAttributes(DfxPrincipal principal, RelationshipTypeDTO relType, Integer relationshipId, Map<String,String> values) throws DMServerException {
        String serviceName = asJobNameFor(WRITE_REL_ATTRS, relType.getRelationshipType());
        DataJobParameters parmResponse = dmServer.getUnqualifiedDataServiceParameters(principal, serviceName);
        Map<String, Integer> fieldMap = dmServer.getFieldMap(parmResponse.getInputFieldDefinitions());

        String[] dataRowValues = new String[parmResponse.getInputFieldDefinitions().size()];
        for (String key : values.keySet()) {
            Integer idx = fieldMap.get(key.toLowerCase());
            if(null != idx) {
                dataRowValues[idx] = values.get(key);
            }
        }
        // The id is written after the map values, so any MDM_ENTITY_REL_ID entry in the map is
        // replaced; the job must declare that input.
        Integer relId = fieldMap.get(FIELDS.MDM_ENTITY_REL_ID.getField().toLowerCase());
        dataRowValues[relId] = relationshipId.toString();

        DataRow input = new DataRow(Arrays.asList(dataRowValues));

        dmServer.runService(
                principal,
                serviceName,
                parmResponse.getInputFieldDefinitions(),
                Arrays.asList(new DataRow[] { input }));
    }

    /**
     * Sends just the relationship id to the clear job named after the relationship type and
     * ignores the response.
     */
    public void clearRelationshipAttributes(DfxPrincipal principal, RelationshipTypeDTO relType, Integer relationshipId) throws DMServerException {
        String serviceName = asJobNameFor(CLEAR_REL_ATTRS, relType.getRelationshipType());
        DataRow input = new DataRow(
                Arrays.asList(
                        Integer.toString(relationshipId)));
        dmServer.runService(
                principal,
                serviceName,
                Arrays.asList(new FieldDefinition[] { FIELDS.MDM_ENTITY_REL_ID.asFieldDefinition() } ), 
                Arrays.asList(new DataRow[] { input }));
    }

    private List<Record> buildRecordsFromDataRows(
            EntityTypeDTO type,
            RunDataJobResponse response) throws DMServerException {

        // One output-field map serves every row, and records come back in row order.
        Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());

        List<Record> entities = new ArrayList<Record>();
        for (DataRow row : response.getOutputDataRows()) {
            entities.add(buildRecordFromDataRow(type, row, fieldMap));
        }
        return entities;
    }

    private Record buildRecordFromDataRow(EntityTypeDTO type, DataRow row, Map<String, Integer> fieldMap) throws DMServerException {
        // Builds the base record, then sets comment, member reason and relationship id only where
        // the output has that column; missing columns leave those properties unset.
        RecordBuilder builder = new DataRowRecordBuilder(row, fieldMap);
        RecordImpl record = builder.buildRecord(type);
        Integer idx = fieldMap.get(FIELDS.MDM_COMMENT.field.toLowerCase());
        if(null != idx) {
            record.setComment(row.getValue(idx));
        }
        idx = fieldMap.get(FIELDS.MDM_REASON.field.toLowerCase());
        if(null != idx) {
            record.setMemberReason(dmServer.getCharacterValue(row, idx));
        }
        idx = fieldMap.get(FIELDS.MDM_ENTITY_REL_ID.field.toLowerCase());
        if(null != idx) {
            record.setRelationshipId(dmServer.getIntegerValue(row, idx));
        }
        return record;
    }

    /**
     * Turns one data source into a RecordImpl: subclasses look up values by FIELDS constant or by
     * attribute, while this class converts types and fixes the order of assembly.
     */
    private abstract class RecordBuilder {

        /*
         * Abstract methods for acquiring data...
         */
        abstract Integer intValue(FIELDS field);
        abstract Date dateValue(FIELDS field);
        abstract boolean hasAttribute(AttributeTypeDTO attr);
        abstract Serializable getValue(AttributeTypeDTO attr);

        /*
         * Non-abstract methods for acquiring data
         */
        protected Serializable fromField(DataRow aRow, int idx, Integer typeId) {
            // Converts the raw string by the attribute's data type id, checking in this order:
            // date or datetime, boolean, integer, then real as BigDecimal; any other type keeps
            // the string.
            String value = aRow.getValue(idx);
            if (DataType.isDate(typeId) || DataType.isDateTime(typeId)) {
                return dmServer.toDate(value);
            } else if(DataType.isBoolean(typeId)) {
                return dmServer.toBoolean(value);
            } else if(DataType.isInteger(typeId)) {
                return dmServer.toInteger(value);
            } else if(DataType.isReal(typeId)) {
                return dmServer.toBigDecimal(value);
            } else {
                return value;
            }
        }

        /**
         * Order: create the record from MDM_ENTITY_ID, set valid-from and valid-to, then the
         * attributes. nowProcessing only feeds the debug message on failure; it is null during the
         * attribute step, so errors there log "<no data>".
         */
        RecordImpl buildRecord(EntityTypeDTO type) throws DMServerException {
            FIELDS nowProcessing = null;
            try {
                nowProcessing = FIELDS.MDM_ENTITY_ID;
                RecordImpl results = doBuildRecord(type);

                nowProcessing = FIELDS.MDM_VALID_FROM_DTTM;
                results.setValidFrom(dateValue(FIELDS.MDM_VALID_FROM_DTTM));
                nowProcessing = FIELDS.MDM_VALID_TO_DTTM;
                results.setValidTo(dateValue(FIELDS.MDM_VALID_TO_DTTM));

                /*
                 * Process the values that are mapped on via attributes (if possible)
                 */
                nowProcessing = null;
                Logger.getLogger(getClass()).debug("Setting attributes");
                // A top-level attribute takes its value from a column of the same name,
                // case-insensitive; failing that, an attribute named MDM_ENTITY_TYPE_ID gets the
                // entity type id. Child attributes are set only from columns, and are visited
                // whether or not their parent was set.
                for (AttributeTypeDTO attr : type.getAttributeTypes()) {
                    if(hasAttribute(attr)) {
                        results.setAttribute(attr, getValue(attr));
                    } else if(attr.getName().equalsIgnoreCase(FIELDS.MDM_ENTITY_TYPE_ID.field)) {
                        results.setAttribute(attr, type.getId());
                    }
                    for (AttributeTypeDTO childAttr : attr.getChildren()) {
                        if(hasAttribute(childAttr)) {
                            results.setAttribute(childAttr, getValue(childAttr));
                        }
                    }
                }
                return results;
            } catch(Throwable th) {
                Logger.getLogger(getClass())
                      .debug(
                              "Error in buildRecord; Last attribute processed: " + 
                              (null==nowProcessing 
                                    ? "<no data>" 
                                    : nowProcessing.toString()));
                throw new DMServerException(th);
            }
        }

        /**
         * Subclasses may override this; with the row builder the id is null when the output has no
         * mdm_entity_id column.
         */
        protected RecordImpl doBuildRecord(EntityTypeDTO type) {
            return new RecordImpl(intValue(FIELDS.MDM_ENTITY_ID), type);
        }
    }

    /**
     * Reads one DataRow through a lowercased name-to-index map, so an absent column gives null
     * instead of an error.
     */
    private class DataRowRecordBuilder extends RecordBuilder {
        private DataRow row;
        private Map<String,Integer> fieldMap;

        public DataRowRecordBuilder(DataRow row, Map<String,Integer> fieldMap) {
            super();
            this.row = row;
            this.fieldMap = fieldMap;
        }

        @Override
        Integer intValue(FIELDS field) {
            Integer idx = fieldMap.get(field.field.toLowerCase());
            // A missing column yields null and DMServer is not asked for a value.
            return idx == null ? null : dmServer.getIntegerValue(row, idx.intValue());
        }

        @Override
        Date dateValue(FIELDS field) {
            Integer idx = fieldMap.get(field.field.toLowerCase());
            return idx == null ? null : dmServer.getDateValue(row, idx.intValue());
        }

        @Override
        boolean hasAttribute(AttributeTypeDTO attr) {
            // Checks only that a column exists; its value may still be empty.
            return fieldMap.get(attr.getName().toLowerCase()) != null;
        }

        @Override
        Serializable getValue(AttributeTypeDTO attr) {
            Integer idx = fieldMap.get(attr.getName().toLowerCase());
            // Uses the attribute's data type id so the value comes back as a typed object rather
            // than the raw string.
            return idx == null ? null : fromField(row, idx, attr.getDataTypeId());
        }
    }

    /**
     * Returns null when either argument is null; otherwise the whole formatted name is lowercased,
     * template text included.
     */
    protected String asJobNameFor(String template, String modelType) {
        String value = null;
        if(template!=null && modelType!=null) {
            value = MessageFormat.format(template, modelType).toLowerCase();
        }
        return value;
    }

    /**
     * Names, field types and sizes of job columns used here; size is 0 for non-string types.
     * getField upper-cases and lookups lower-case again, so the mixed case of the stored names has
     * no effect.
     */
    private enum FIELDS {

        MDM_VALID_FROM_DTTM("MDM_VALID_FROM_DTTM", FieldType.DATE, 0),
        MDM_VALID_TO_DTTM("mdm_valid_to_dttm", FieldType.DATE, 0),
        MDM_ENTITY_ID("mdm_entity_id", FieldType.INTEGER, 0),
        MDM_ENTITY_TYPE_ID("MDM_ENTITY_TYPE_ID", FieldType.INTEGER, 0),
        MDM_COMMENT("MDM_COMMENT", FieldType.STRING, 200),
        MDM_REASON("MDM_REASON", FieldType.STRING, 1),
        SRC_CLUSTER_ID("SRC_CLUSTER_ID", FieldType.INTEGER, 0),
        MDM_REL_TYPE("MDM_REL_TYPE", FieldType.STRING, 50),
        /**
         * Declared as a 50-character STRING, so relationship ids travel as text in job input
         * layouts.
         */
        MDM_ENTITY_REL_ID("MDM_ENTITY_REL_ID", FieldType.STRING, 50),
        SHOW_RELATED("SHOW_RELATED", FieldType.BOOLEAN, 0),
        SHOW_INVERSE("SHOW_INVERSE", FieldType.BOOLEAN, 0),

        /**
         * Input columns of the add and retire jobs, in the order their rows are built.
         */
        RELATIONSHIP_TYPE_ID("relationship_type_id",FieldType.INTEGER, 0),
        FROM_CLUSTER_ID("from_cluster_id",FieldType.INTEGER, 0),
        TO_CLUSTER_ID("to_cluster_id",FieldType.INTEGER, 0),
        ;
        private final String field;
        private final FieldType type;
        private final int size;
        FIELDS(String field, FieldType type, int size) {
            this.field = field;
            this.type = type;
            this.size = size;
        }
        public String getField() {
            // The builders read field directly and lowercase it, which gives the same key as
            // lowercasing this result.
            return field.toUpperCase();
        }
        public FieldType getType() {
            return this.type;
        }
        public int getSize() {
            return this.size;
        }
        public FieldDefinition asFieldDefinition() {
            // Used where an input layout is defined locally instead of fetched from the server.
            return new FieldDefinition(getField(),getType(),getSize());
        }
    }

    public void setDmServer(DMServer dmServer) {
        // Nothing here checks for null; a missing server fails on the first public call.
        this.dmServer = dmServer;
    }

    public void setEntityTypeDAO(EntityTypeDAO entityTypeDao) {
        // Only needed by getRelatedEntities.
        this.entityTypeDao = entityTypeDao;
    }
}
