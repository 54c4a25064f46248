/*
 * Reads and writes master-data records by running named data jobs on a DMServer, not through JDBC.
 * Each operation works the same way. It builds input DataRows from a record or from search
 * criteria and picks a job name, usually by filling a template with the entity type name. It runs
 * the job through runService, with macros where needed, and turns the output rows back into
 * RecordImpl objects through a RecordBuilder subclass. DataRowRecordBuilder reads one output row
 * by column name, and the builder in buildRecordFromKeyValues pivots name/value rows. The DMServer
 * and the helper DAOs are injected through setters and must be set before any operation runs.
 * asStringArray turns a list of records into display strings with a header row.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.InterceptedByRemediationException;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AttributePresentation;
import com.ralnoro.dm.mdm.model.AttributeType;
import com.ralnoro.dm.mdm.model.DataType;
import com.ralnoro.dm.mdm.model.EntitySearchCriteria;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.Language;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.RelationshipSearchCriteria;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;
import com.ralnoro.dm.mdm.model.instance.ClusterPairDTO;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.Function;
import com.ralnoro.dm.model.util.ObjectUtils;
import com.ralnoro.dm.model.util.StringUtils;
import com.ralnoro.svcs.dmserver.client.DataJobParameters;
import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.FieldType;
import com.ralnoro.svcs.dmserver.client.RunDataJobResponse;

import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.springframework.dao.DataAccessException;

public class RecordDAO
    extends AbstractJdbcDAO<RecordImpl>
{
    /**
     * Fetches job input definitions, runs jobs, and converts values to and from their string form.
     * The inner builders also use it, which is why they are non-static inner classes.
     */
    private DMServer dmServer;
    /**
     * Used only in asDataRow, where getDataTypes(null) runs before each input row is built. A
     * failure there stops the save before any job runs.
     */
    private DataTypeDAO dataTypeDao;
    /**
     * Supplies entity type DTOs and models. These are used to look up a record's type, to resolve
     * display-order overrides, and to find the target type of a relationship search.
     */
    private EntityTypeDAO entityTypeDao;
    /**
     * Lists languages so that asStringArray can show a language label in place of its id.
     */
    private LanguageDAO languageDao;
    /**
     * Lists source systems so that asStringArray can show a source system label in place of its
     * id.
     */
    private SourceSystemDAO sourceSystemDao;
    private HierarchyTypeDAO hierarchyTypeDao;

    /**
     * Templates that contain {0} go through asJobNameFor, which puts in the entity type name and
     * lowercases the result. Names without a placeholder (RETIRE_RECORD, LOAD_RECORD, ADD_RELS,
     * RETIRE_RELS) are passed to runService exactly as written.
     */
    private static final String SURVIVOR_Q = "mdm_query_survivor_{0}.ddf";
    private static final String RELATIONSHIP_Q = "mdm_query_relationship_{0}.ddf";
    private static final String CLUSTER_Q = "mdm_query_cluster_{0}.ddf";
    private static final String ADD_RECORD = "mrm_add_{0}.ddf";
    private static final String RETIRE_RECORD = "mdm_retire_entity.ddf";
    private static final String LOAD_RECORD = "mrm_query_edit.ddf";
    private static final String MOVE_RECORDS = "mrm_move_{0}_records.ddf";
    private static final String REVERT_MOVE = "mrm_revert_move_{0}.ddf";
    private static final String READ_REMEDIATION = "mrm_read_remediation_{0}.ddf";
    private static final String READ_WORKFLOW = "mrm_read_workflow_{0}.ddf";
    private static final String WRITE_TRANSIENT = "mrm_write_{0}.ddf";
    private static final String ADD_RELS = "mdm_add_relationships.ddf";
    private static final String RETIRE_RELS = "mdm_retire_relationships.ddf";


    /**
     * Always throws, because records are stored through data jobs. Any base-class code path that
     * needs a persistor fails for this DAO.
     */
    @Override
    public PojoPersistor<RecordImpl> getPojoPersistor()
    {
        throw new IllegalStateException("PojoPersistor is not supported for records");
    }

    /**
     * Converts the records into rows of display strings, preceded by a
     * header row of attribute labels.
     */
    @Override
    public String[][] asStringArray(
        List<RecordImpl> exportList,
        final String type,
        final String defaultLocale,
        Collection<String> userGroups)
        throws InvocationTargetException,
            IllegalArgumentException,
            IllegalAccessException
    {

        // An empty list gives an empty array with no header row. This return comes before any of
        // the DAO lookups below.
        if (exportList.isEmpty())
        {
            return new String[][] { };
        }

        // Builds id-to-object maps for entity types, source systems and languages. The cell loop
        // uses them to turn id columns into labels.
        List<EntityTypeDTO> entityTypes = entityTypeDao.getEntityTypes(defaultLocale, userGroups);
        Map<Integer, EntityTypeDTO> entityTypesMap = new HashMap<Integer, EntityTypeDTO>();
        for (EntityTypeDTO impl : entityTypes)
        {
            entityTypesMap.put(impl.getId(), impl);
        }

        List<SourceSystem> sources = sourceSystemDao.list(
            false,
            0,
            Integer.MAX_VALUE,
            null,
            true,
            defaultLocale);
        Map<Integer, SourceSystem> sourcesMap = new HashMap<Integer, SourceSystem>();
        for (SourceSystem impl : sources)
        {
            sourcesMap.put(impl.getId(), impl);
        }

        List<Language> languages = languageDao.list(false, 0, Integer.MAX_VALUE, null, true, defaultLocale);
        Map<Integer, Language> languageMap = new HashMap<Integer, Language>();
        for (Language impl : languages)
        {
            languageMap.put(impl.getId(), impl);
        }

        // The columns come from the entity type of the first record only, and every other record
        // is read with those attribute types. If that type is not among the types returned for the
        // user groups, the result is empty with no header.
        final EntityTypeDTO anEntityType = entityTypesMap.get(((Record) exportList.get(0)).getEntityTypeId());
        if (null == anEntityType)
        {
            return new String[][] { };
        }

        List<String[]> rows = new ArrayList<String[]>();
        // The type is compared case-insensitively with "entity". Any other value, including null,
        // selects cluster display order.
        final boolean isEntityType = "entity".equalsIgnoreCase(type);

        // Columns are ordered by table display order for type "entity" and by cluster display
        // order otherwise. Two attributes whose orders compare equal are ordered by name, so
        // neither is dropped from the TreeSet. If the table lookup throws, the comparison
        // falls back to cluster order. If both throw, the attributes are ordered by name.
        SortedSet<AttributeTypeDTO> tableAttrs = new TreeSet<AttributeTypeDTO>(new Comparator<AttributeTypeDTO>()
        {

            @Override
            public int compare(AttributeTypeDTO o1, AttributeTypeDTO o2)
            {
                if (isEntityType)
                {
                    try
                    {
                        // Each comparison fetches the entity type model twice through
                        // getTableDisplayOrder. Sorting n columns therefore costs about n log n
                        // model lookups.
                        int byOrder = getTableDisplayOrder(anEntityType, o1, defaultLocale)
                            .compareTo(getTableDisplayOrder(anEntityType, o2, defaultLocale));
                        return (byOrder != 0) ? byOrder : o1.getName().compareTo(o2.getName());
                    }
                    catch (InvocationTargetException ite)
                    {

                    }
                }
                try
                {
                    int byOrder = getClusterDisplayOrder(anEntityType, o1, defaultLocale)
                        .compareTo(getClusterDisplayOrder(anEntityType, o2, defaultLocale));
                    return (byOrder != 0) ? byOrder : o1.getName().compareTo(o2.getName());
                }
                catch (InvocationTargetException e)
                {

                }
                return o1.getName().compareTo(o2.getName());
            }
        });

        // Only the top-level attribute types of the entity type are candidates, and child
        // attributes never become columns. An attribute is kept only if its order for the chosen
        // view is positive. For example, a table order of 3 keeps the column for type "entity",
        // while an order of 0 hides it.
        for (AttributeTypeDTO attrType : anEntityType.getAttributeTypes())
        {
            Integer tableOrder = getTableDisplayOrder(anEntityType, attrType, defaultLocale);
            Integer clusterOrder = getClusterDisplayOrder(anEntityType, attrType, defaultLocale);

            if ((isEntityType && 0 < tableOrder) || (!isEntityType && 0 < clusterOrder))
            {
                tableAttrs.add(attrType);
            }

        }
        // The array is in comparator order. Header cells and row cells share the same index, so
        // column i always belongs to attrs[i].
        AttributeTypeDTO[] attrs = tableAttrs.toArray(new AttributeTypeDTO[tableAttrs.size()]);

        // Use the local format for the date column
        SimpleDateFormat localeDateFormat = new SimpleDateFormat(Messages.dateTimestampFormat(defaultLocale));

        String[] headers = new String[attrs.length];
        for (int idx = 0; idx < attrs.length; idx++)
        {
            headers[idx] = attrs[idx].getLabel();
        }
        rows.add(headers);

        // Each record gives one row, whose cells are read through the first record's attribute
        // types. Entity type, source system and language ids become labels from the maps. The
        // valid-from and valid-to cells use the locale date pattern, or "" when the date is null.
        // Any other value uses toString, or "" when it is null.
        for (Iterator rowIter = exportList.iterator(); rowIter.hasNext();)
        {
            ModelObject model = (RecordImpl) rowIter.next();
            Record r = (Record) model;
            String[] row = new String[tableAttrs.size()];
            for (int idx = 0; idx < attrs.length; idx++)
            {
                Object o = r.getAttribute(attrs[idx]);
                // FIELDS.getField returns an upper-case name, so the case-insensitive match also
                // accepts lower-case attribute names.
                if (FIELDS.MDM_ENTITY_TYPE_ID.getField().equalsIgnoreCase(attrs[idx].getName()))
                {
                    row[idx] = entityTypesMap.get(o).getLabel();
                }
                else if (FIELDS.MDM_SRC_SYS_ID.getField().equalsIgnoreCase(attrs[idx].getName()))
                {
                    row[idx] = sourcesMap.get(o).getLabel();

                }
                else if (FIELDS.MDM_LANGUAGE_ID.getField().equalsIgnoreCase(attrs[idx].getName()))
                {
                    row[idx] = languageMap.get(o).getLabel();

                }
                else if (FIELDS.MDM_VALID_FROM_DTTM.getField().equalsIgnoreCase(attrs[idx].getName()))
                {
                    // The dates come from the record's validFrom and validTo properties, not from
                    // the attribute value o read above.
                    if (r.getValidFrom() != null)
                    {
                        String date = localeDateFormat.format(r.getValidFrom());
                        row[idx] = date;
                    }
                    else
                    {
                        row[idx] = "";
                    }
                }
                else if (FIELDS.MDM_VALID_TO_DTTM.getField().equalsIgnoreCase(attrs[idx].getName()))
                {
                    if (r.getValidTo() != null)
                    {
                        String date = localeDateFormat.format(r.getValidTo());
                        row[idx] = date;
                    }
                    else
                    {
                        row[idx] = "";
                    }
                }
                else
                {
                    row[idx] = (null == o) ? "" : o.toString();
                }

            }

            rows.add(row);

        }

        // Row 0 holds the headers. Row k+1 holds the record at index k of exportList.
        return (String[][]) rows.toArray(new String[rows.size()][]);

    }

    /**
     * Returns the attribute's own table display order unless the entity type model has a TABLE
     * override for the same non-retired attribute id that is strictly larger. An override that is
     * smaller or equal is ignored. For example, base 2 with override 5 gives 5, and base 4 with
     * override 3 gives 4. With no model the base order is returned. The loop stops at the first
     * override it accepts.
     */
    private Integer getTableDisplayOrder(EntityTypeDTO anEntityType, AttributeTypeDTO anAttr, String defaultLocale)
        throws InvocationTargetException
    {
        Integer order = anAttr.getTableDisplayOrder();
        // The model is fetched again on every call, including every call made from the column
        // comparator.
        EntityType entityTypeModel = entityTypeDao.getEntityTypeModel(anEntityType.getType(), defaultLocale);
        Integer overrideDisplayOrder = null;

        if (entityTypeModel == null)
        {
            return order;
        }
        for (AttributeType attrType : entityTypeModel.getAttributes())
        {
            if (!attrType.isRetired())
            {
                if (attrType.getId() == anAttr.getId())
                {
                    Integer sortOrder = entityTypeModel.getOverrideFor(attrType,
                        AttributePresentation.DisplayOrder.TABLE);
                    if (sortOrder != null)
                    {
                        if (order < sortOrder)
                        {
                            overrideDisplayOrder = sortOrder;
                            break;
                        }
                    }
                }

            }
        }
        if (overrideDisplayOrder != null)
        {
            return overrideDisplayOrder;
        }
        return order;
    }

    /**
     * Works like getTableDisplayOrder but reads CLUSTER overrides. For example, cluster order 1
     * with override 6 gives 6, and an override of 1 or less leaves 1.
     */
    private Integer getClusterDisplayOrder(EntityTypeDTO anEntityType, AttributeTypeDTO anAttr, String defaultLocale)
        throws InvocationTargetException
    {
        Integer order = anAttr.getClusterDisplayOrder();
        EntityType entityTypeModel = entityTypeDao.getEntityTypeModel(anEntityType.getType(), defaultLocale);
        Integer overrideDisplayOrder = null;

        if (entityTypeModel == null)
        {
            return order;
        }

        for (AttributeType attrType : entityTypeModel.getAttributes())
        {
            if (!attrType.isRetired())
            {
                if (attrType.getId() == anAttr.getId())
                {
                    Integer sortOrder = entityTypeModel.getOverrideFor(attrType,
                        AttributePresentation.DisplayOrder.CLUSTER);
                    if (sortOrder != null)
                    {
                        if (order < sortOrder)
                        {
                            overrideDisplayOrder = sortOrder;
                            break;
                        }
                    }
                }

            }
        }

        if (overrideDisplayOrder != null)
        {
            return overrideDisplayOrder;
        }
        return order;
    }

    /**
     * Runs the same add job as save. The macros mark the record as a workflow record when
     * isWorkflowContext is true and as a remediation record otherwise, so exactly one flag is "Y".
     * Unlike save, an empty result returns null instead of throwing.
     */
    public RecordImpl pluginSave(
        DfxPrincipal principal,
        RecordImpl record,
        String locale,
        Boolean isWorkflowContext)
        throws OptimisticLockException,
            DataAccessException,
            IllegalArgumentException,
            IllegalAccessException,
            InvocationTargetException,
            DMServerException
    {

        // The entity type, filtered by the principal's groups, is needed to build the record that
        // comes back.
        EntityTypeDTO et = entityTypeDao.getEntityTypeById(record.getEntityTypeId(), locale, principal.getGroups());
        Map<String, String> macros = new HashMap<String, String>();
        macros.put(FIELDS.IS_REMEDIATION_RECORD.getField(), !isWorkflowContext ? "Y" : "N");
        macros.put(FIELDS.IS_WORKFLOW_RECORD.getField(), isWorkflowContext ? "Y" : "N");
        String serviceName = asJobNameFor(ADD_RECORD, record.getEntityTypeName());
        // The input definitions come from the job itself, so asDataRow fills values in the job's
        // own column order. The same definitions are passed to runService so that values and
        // columns line up.
        DataJobParameters parmResponse = dmServer.getUnqualifiedDataServiceParameters(principal, serviceName);

        DataRow aRow = asDataRow(parmResponse.getInputFieldDefinitions(), record);
        RunDataJobResponse response = dmServer.runService(
            principal,
            serviceName,
            parmResponse.getInputFieldDefinitions(),
            Arrays.asList(new DataRow[] { aRow }),
            macros);

        // Only the first output row is turned into the returned record. A null response or an
        // empty row list gives null.
        return ((null == response) || response.getOutputDataRows().isEmpty()) ? null : (RecordImpl) buildRecordFromFirstRow(
            et,
            response,
            locale);

    }

    /**
     * Same add job as pluginSave, with both the remediation and the workflow flags set to "N".
     */
    @Override
    public RecordImpl save(
        DfxPrincipal principal,
        RecordImpl record,
        String locale)
        throws OptimisticLockException,
            DataAccessException,
            IllegalArgumentException,
            IllegalAccessException,
            InvocationTargetException,
            DMServerException
    {

        EntityTypeDTO et = entityTypeDao.getEntityTypeById(record.getEntityTypeId(), locale, principal.getGroups());
        Map<String, String> macros = new HashMap<String, String>();
        macros.put(FIELDS.IS_REMEDIATION_RECORD.getField(), "N");
        macros.put(FIELDS.IS_WORKFLOW_RECORD.getField(), "N");
        String serviceName = asJobNameFor(ADD_RECORD, record.getEntityTypeName());
        DataJobParameters parmResponse = dmServer.getUnqualifiedDataServiceParameters(principal, serviceName);

        DataRow aRow = asDataRow(parmResponse.getInputFieldDefinitions(), record);
        RunDataJobResponse response = dmServer.runService(
            principal,
            serviceName,
            parmResponse.getInputFieldDefinitions(),
            Arrays.asList(new DataRow[] { aRow }),
            macros);

        // A non-null response with an empty row list means the insert produced no record, and this
        // is reported as InterceptedByRemediationException. After this check, the null return
        // below is reached only for a null response.
        if ((null != response) && (null != response.getOutputDataRows()) && (0 == response.getOutputDataRows().size()))
        {
            // This INSERT was intercepted by remediation
            throw new InterceptedByRemediationException();
        }

        return ((null == response) || response.getOutputDataRows().isEmpty()) ? null : (RecordImpl) buildRecordFromFirstRow(
            et,
            response,
            locale);

    }

    /**
     * Builds one input row in the order of the job's field definitions. The entity type id field
     * gets the record's type id. Every other field gets the record's attribute of the same name,
     * converted by dmServer.fromObject, and a blank result becomes null. For example, fields
     * [MDM_ENTITY_TYPE_ID, NAME] with type id 7 and a blank name give ["7", null].
     */
    private DataRow asDataRow(List<FieldDefinition> fields, RecordImpl obj)
        throws DMServerException
    {
        try
        {
            // The returned data types are not used here. Any InvocationTargetException is rethrown
            // as DMServerException, so a failing lookup stops the save.
            dataTypeDao.getDataTypes(null);
        }
        catch (InvocationTargetException ite)
        {
            throw new DMServerException(ite);
        }

        List<String> entityAttributes = new ArrayList<String>();

        for (FieldDefinition aField : fields)
        {

            // The job field name is matched case-insensitively. The value comes from
            // getEntityTypeId, not from an attribute.
            if (FIELDS.MDM_ENTITY_TYPE_ID.getField().equalsIgnoreCase(aField.getName()))
            {
                entityAttributes.add(Integer.toString(obj.getEntityTypeId()));
                continue;
            }

            AttributeTypeDTO at = obj.getAttributeByName(aField.getName());
            String rawValue = dmServer.fromObject(obj.getAttribute(at));
            entityAttributes.add(StringUtils.isBlank(rawValue) ? null : rawValue);
        }
        // The values are copied into a fixed-size list in field order, one per job input field.
        DataRow aRow = new DataRow(Arrays.asList(entityAttributes.toArray(new String[entityAttributes.size()])));
        return aRow;
    }

    /**
     * Convenience method to build a list of records from row data.
     */
    private List<Record> buildRecordsFromDataRows(
        EntityTypeDTO type,
        RunDataJobResponse response)
        throws DMServerException
    {
        // Each result row contains the data for a business entity.
        Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
        // Builds one record per output row, in row order. All rows share one field map built from
        // the output definitions.
        List<Record> entities = new ArrayList<Record>();
        for (DataRow row : response.getOutputDataRows())
        {
            entities.add(buildRecordFromDataRow(type, row, fieldMap));
        }
        return entities;
    }

    /**
     * Convenience method to get Record from first data row
     */
    private Record buildRecordFromFirstRow(
        EntityTypeDTO type,
        RunDataJobResponse response,
        String locale)
        throws DMServerException
    {

        Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
        // Only the first row is read and any further rows are ignored. A null first row gives
        // null.
        DataRow row = (DataRow) response.getOutputDataRows().get(0);
        return (null == row) ? null : buildRecordFromDataRow(type, row, fieldMap);
    }

    /**
     * Builds the record with DataRowRecordBuilder, then copies the comment and the member reason
     * when those columns exist in the output. If a column is missing, that property is left as
     * RecordImpl sets it.
     */
    private Record buildRecordFromDataRow(
        EntityTypeDTO type,
        DataRow row,
        Map<String, Integer> fieldMap)
        throws DMServerException
    {

        RecordBuilder builder = new DataRowRecordBuilder(row, fieldMap);
        RecordImpl record = builder.buildRecord(type);

        Integer commentIdx = fieldMap.get(FIELDS.MDM_COMMENT.field.toLowerCase());
        if (null != commentIdx)
        {
            record.setComment(row.getValue(commentIdx));
        }

        Integer reasonIdx = fieldMap.get(FIELDS.MDM_REASON.field.toLowerCase());
        if (null != reasonIdx)
        {
            record.setMemberReason(dmServer.getCharacterValue(row, reasonIdx));
        }

        return record;
    }

    /**
     * Runs the retire job with one row: entity id, entity type name and effective time as a
     * string. When output rows exist, column 0 of the first row is read as the retire date. It is
     * stored both as validTo and as the valid-to attribute, so asStringArray and attribute readers
     * see the same value.
     */
    @Override
    public void retire(DfxPrincipal principal, RecordImpl obj, Date effective, String locale)
        throws DMServerException
    {

        // The values follow the order of the field definitions passed below: entity id, entity
        // type and retire time.
        DataRow input = new DataRow(Arrays.asList(new String[] {
            Integer.toString(obj.getEntityId()),
            obj.getEntityTypeName(),
            dmServer.fromDate(effective) }));

        RunDataJobResponse response = dmServer.runService(
            principal,
            RETIRE_RECORD,
            Arrays.asList(new FieldDefinition[] {
                FIELDS.MDM_ENTITY_ID.asFieldDefinition(),
                FIELDS.MDM_ENTITY_TYPE.asFieldDefinition(),
                FIELDS.RETIRE_DTTM.asFieldDefinition() }),
            Arrays.asList(new DataRow[] { input }));

        if ((null != response) && (null != response.getOutputDataRows()))
        {
            Date retiredDate = dmServer.getDateValue((DataRow) response.getOutputDataRows().get(0), 0);
            obj.setValidTo(retiredDate);
            obj.setAttribute(obj.getAttributeByName(FIELDS.MDM_VALID_TO_DTTM.getField()), retiredDate);
        }
    }

    /**
     * Loads one record with the fixed LOAD_RECORD job, keyed by entity id, cluster id and entity
     * type id. The job returns one row per attribute, which buildRecordFromKeyValues pivots into a
     * single record. If there are no rows, the method returns null.
     */
    public Record getEntityById(
        DfxPrincipal principal,
        EntityTypeDTO entityType,
        Integer entityId,
        Integer clusterId,
        String locale)
        throws DMServerException
    {

        DataRow input = new DataRow(Arrays.asList(new String[] {
            ObjectUtils.toString(entityId, null),
            ObjectUtils.toString(clusterId, null),
            ObjectUtils.toString(entityType.getId(), null) }));

        RunDataJobResponse response = dmServer.runService(
            principal,
            LOAD_RECORD,
            Arrays.asList(new FieldDefinition[] {
                FIELDS.MDM_ENTITY_ID.asFieldDefinition(),
                FIELDS.MDM_ENTITY_CLUSTER_ID.asFieldDefinition(),
                FIELDS.MDM_ENTITY_TYPE_ID.asFieldDefinition() }),
            Arrays.asList(new DataRow[] { input }));

        if ((null != response) && (!CollectionUtils.isEmpty(response.getOutputDataRows())))
        {
            return buildRecordFromKeyValues(entityType, response, locale);
        }

        return null;
    }

    /**
     * Convenience method to build a record from name/value pairs.
     */
    private RecordImpl buildRecordFromKeyValues(
        EntityTypeDTO type,
        RunDataJobResponse response,
        String locale)
        throws DMServerException
    {

        // Each result row contains the data for a business entity.
        // This is basically a pivoting of the data.
        Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
        // Both the name column and the value column must be in the output. Unboxing a missing
        // index to int throws NullPointerException.
        int fieldIdx = fieldMap.get(FIELDS.MDM_ATTR_NAME.field.toLowerCase());
        final int valueIdx = fieldMap.get(FIELDS.MDM_ATTR_VALUE.field.toLowerCase());

        final Map<String, DataRow> rawValues = new HashMap<String, DataRow>();
        for (DataRow aRow : response.getOutputDataRows())
        {
            // Rows are keyed by the lowercased attribute name. If two rows share a name, the later
            // row wins: rows ("Name","A") and ("NAME","B") both map to "name", which ends up
            // holding B.
            rawValues.put(aRow.getValue(fieldIdx).toLowerCase(), aRow);
        }
        // Every value comes from the value column of the row whose name matches. hasAttribute is
        // true only when such a row exists, so attributes without a row are left unset by
        // buildRecord.
        RecordBuilder builder = new RecordBuilder() {
            Integer intValue(FIELDS field)
            {
                return dmServer.getIntegerValue(rawValues.get(field.field.toLowerCase()), valueIdx);
            }

            Date dateValue(FIELDS field)
            {
                return dmServer.getDateValue(rawValues.get(field.field.toLowerCase()), valueIdx);
            }

            DataRow rowForField(String field)
            {
                return rawValues.get(field.toLowerCase());
            }

            boolean hasAttribute(AttributeTypeDTO attr)
            {
                return rowForField(attr.getName()) != null;
            }

            Serializable getValue(AttributeTypeDTO attr)
            {
                return fromField(rowForField(attr.getName()), valueIdx, attr.getDataTypeId());
            }
        };

        return builder.buildRecord(type);
    }

    /**
     * Finds records related to a cluster through the relationship query job of the entity type at
     * the other end of the relationship. One input row is filled by name from the job's own
     * definitions. Any Throwable, including a missing input field, is wrapped in
     * DMServerException.
     */
    public List<Record> getRelatedEntities(DfxPrincipal principal, RelationshipSearchCriteria criteria, String locale)
        throws DMServerException
    {
        try
        {
            RelationshipTypeDTO relType = criteria.getType();
            boolean isInverse = !criteria.isSource();
            // When criteria.isSource() is true, the target type is searched. Otherwise the search
            // is inverse and looks at the source type.
            Integer targetEntityId = isInverse ? relType.getSourceId() : relType.getTargetId();

            // Find the matching entity type
            EntityTypeDTO targetType = null;
            for (Iterator iterator = entityTypeDao.getEntityTypes(locale, principal.getGroups()).iterator(); iterator.hasNext();)
            {
                EntityTypeDTO aType = (EntityTypeDTO) iterator.next();
                if (aType.getId().equals(targetEntityId))
                {
                    targetType = aType;
                    break;
                }
            }

            // An end type not visible to the principal's groups gives an empty list, and no job
            // runs.
            if (null == targetType)
            {
                return new ArrayList<Record>();
            }

            Map<String, String> macros = new HashMap<String, String>();
            // The groups are joined upper-cased and comma-separated, so ["admin","Steward"]
            // becomes "ADMIN,STEWARD". The result is passed to the job as the MDM_USER_ROLES
            // macro.
            StringBuffer roleClause = new StringBuffer();
            boolean bFirst = true;
            for (String aRole : principal.getGroups())
            {
                if (!bFirst)
                {
                    roleClause.append(',');
                }

                roleClause.append(aRole.toUpperCase());
                bFirst = false;
            }
            macros.put("MDM_USER_ROLES", roleClause.toString());

            // Find the matching query service for the type
            String serviceName = asJobNameFor(RELATIONSHIP_Q, targetType.getType());
            DataJobParameters parmResponse = dmServer.getUnqualifiedDataServiceParameters(principal, serviceName);

            Map<String, Integer> fieldMap = dmServer.getFieldMap(parmResponse.getInputFieldDefinitions());

            // The array has one slot per job input, and slots not set below stay null. The
            // cluster, relationship type, show-related and show-inverse fields must exist in the
            // job, because their indexes are unboxed.
            String fields[] = new String[parmResponse.getInputFieldDefinitions().size()];
            fields[fieldMap.get(FIELDS.SRC_CLUSTER_ID.getField().toLowerCase())] = Integer.toString(criteria.getClusterId());
            fields[fieldMap.get(FIELDS.MDM_REL_TYPE.getField().toLowerCase())] = criteria.getType().getRelationshipType();

            // Decide whether we are searching for related entities or just
            // extra-relational entities
            boolean findRelated = CollectionUtils.isEmpty(criteria.getQueryAttributes());
            fields[fieldMap.get(FIELDS.SHOW_RELATED.getField().toLowerCase())] = dmServer.fromBoolean(findRelated);
            if (!findRelated)
            {
                String attribute = null;
                Map<String, Object> queryAttributes = criteria.getQueryAttributes();
                // A query attribute is skipped when its value is null or when the job has no input
                // field with that lowercased name.
                for (Iterator<String> iter = queryAttributes.keySet().iterator(); iter.hasNext();)
                {
                    attribute = iter.next();
                    Object rawValue = queryAttributes.get(attribute);
                    if (null == rawValue)
                    {
                        continue;
                    }
                    Integer idx = fieldMap.get(attribute.toLowerCase());
                    if (null == idx)
                    {
                        continue;
                    }
                    fields[idx.intValue()] = dmServer.fromObject(rawValue);
                }
            }
            // This flag carries the same value as isInverse above.
            fields[fieldMap.get(FIELDS.SHOW_INVERSE.getField().toLowerCase())] = dmServer.fromBoolean(!criteria.isSource());

            RunDataJobResponse response = dmServer.runService(
                principal,
                serviceName,
                parmResponse.getInputFieldDefinitions(),
                Arrays.asList(new DataRow[] { new DataRow(Arrays.asList(fields)) }),
                macros);

            if ((null != response) && (null != response.getOutputDataRows()))
            {
                return buildRecordsFromDataRows(targetType, response);
            }
            return new ArrayList<Record>();
        }
        catch (Throwable th)
        {
            throw new DMServerException(th);
        }
    }

    /**
     * Sends one input row per pair: relationship type id, first cluster, second cluster. It
     * returns the valid-from date of each output row, in output order. A null response or a null
     * row list gives an empty list.
     */
    public List<Date> addRelationships(DfxPrincipal principal, RelationshipTypeDTO relType, List<ClusterPairDTO> rels)
        throws DMServerException
    {

        List<Date> results = new ArrayList<Date>(rels.size());

        List<DataRow> inputs = new ArrayList<DataRow>(rels.size());
        for (ClusterPairDTO aPair : rels)
        {
            inputs.add(new DataRow(Arrays.asList(new String[] {
                Integer.toString(relType.getId()),
                Integer.toString(aPair.getFirst()),
                Integer.toString(aPair.getSecond()) })));
        }

        RunDataJobResponse response = dmServer.runService(
            principal,
            ADD_RELS,
            Arrays.asList(new FieldDefinition[] {
                FIELDS.RELATIONSHIP_TYPE_ID.asFieldDefinition(),
                FIELDS.FROM_CLUSTER_ID.asFieldDefinition(),
                FIELDS.TO_CLUSTER_ID.asFieldDefinition() }),
            inputs);

        if ((null != response) && (null != response.getOutputDataRows()))
        {
            Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
            Integer dttmIdx = fieldMap.get(FIELDS.MDM_VALID_FROM_DTTM.getField().toLowerCase());
            for (DataRow aRow : response.getOutputDataRows())
            {
                results.add(dmServer.getDateValue(aRow, dttmIdx));
            }
        }

        return results;
    }

    /**
     * Works like addRelationships, using the retire job and reading the valid-to date of each
     * output row.
     */
    public List<Date> retireRelationships(DfxPrincipal principal, RelationshipTypeDTO relType, List<ClusterPairDTO> rels)
        throws DMServerException
    {
        List<Date> results = new ArrayList<Date>();
        DataRow[] inputs = new DataRow[rels.size()];
        int idx = 0;
        for (ClusterPairDTO aPair : rels)
        {
            inputs[idx++] = new DataRow(Arrays.asList(new String[] {
                Integer.toString(relType.getId()),
                Integer.toString(aPair.getFirst()),
                Integer.toString(aPair.getSecond()) }));
        }

        RunDataJobResponse response = dmServer.runService(
            principal,
            RETIRE_RELS,
            Arrays.asList(new FieldDefinition[] {
                FIELDS.RELATIONSHIP_TYPE_ID.asFieldDefinition(),
                FIELDS.FROM_CLUSTER_ID.asFieldDefinition(),
                FIELDS.TO_CLUSTER_ID.asFieldDefinition() }),
            Arrays.asList(inputs));

        if ((null != response) && (null != response.getOutputDataRows()))
        {
            Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
            Integer dttmIdx = fieldMap.get(FIELDS.MDM_VALID_TO_DTTM.getField().toLowerCase());
            for (DataRow aRow : response.getOutputDataRows())
            {
                results.add(dmServer.getDateValue(aRow, dttmIdx));
            }
        }

        return results;
    }

    /**
     * Runs the survivor query job of the criteria's entity type, passing the principal's
     * upper-cased groups as the MDM_USER_ROLES macro. It fills one input row from the job's own
     * definitions and builds one record per output row.
     */
    public List<Record> search(DfxPrincipal principal, EntitySearchCriteria criteria)
        throws DMServerException
    {
        Map<String, String> macros = new HashMap<String, String>();
        StringBuffer roleClause = new StringBuffer();
        boolean bFirst = true;
        for (String aRole : principal.getGroups())
        {
            if (!bFirst)
            {
                roleClause.append(',');
            }

            roleClause.append(aRole.toUpperCase());
            bFirst = false;
        }
        macros.put("MDM_USER_ROLES", roleClause.toString());

        String serviceName = asJobNameFor(SURVIVOR_Q, criteria.getEntityType().getType());
        DataJobParameters parmResponse = dmServer.getUnqualifiedDataServiceParameters(principal, serviceName);

        Map<String, Integer> fieldMap = dmServer.getFieldMap(parmResponse.getInputFieldDefinitions());

        String fields[] = new String[parmResponse.getInputFieldDefinitions().size()];
        // These four inputs are found by literal lower-case names. The job must define all of
        // them, or unboxing the missing index throws.
        fields[fieldMap.get("search_option")] = Integer.toString(criteria.getSearchOption());
        fields[fieldMap.get("show_retired")] = dmServer.fromBoolean(criteria.isRetiredSearch());
        fields[fieldMap.get("order_by")] = criteria.getSortField();
        fields[fieldMap.get("is_ascending")] = dmServer.fromBoolean(criteria.isAscending());

        String attribute = null;
        // Each non-null basic query value is converted by the data type of the attribute with that
        // name. Date values are parsed with DMServer.ISO_9601_DATE_FORMAT, and if parsing fails
        // the raw string is sent unchanged. Date-time values go through dmServer.toDate, and all
        // other values are sent as strings. The value is dropped when the job has no matching
        // input field.
        Map<String, String> queryAttributes = criteria.getBasicQueryAttributes();
        for (Iterator<String> iter = queryAttributes.keySet().iterator(); iter.hasNext();)
        {
            attribute = iter.next();
            String rawValue = queryAttributes.get(attribute);
            Object value = null;
            if (null == rawValue)
            {
                continue;
            }

            value = rawValue;
            Integer idx = fieldMap.get(attribute.toLowerCase());
            AttributeTypeDTO attrType = criteria.getEntityType().getAttributeTypeByName(attribute);
            if (DataType.isDate(attrType.getDataTypeId()))
            {
                try
                {
                    value = DMServer.ISO_9601_DATE_FORMAT.parseObject(rawValue);
                }
                catch (ParseException pe)
                {

                }
            }
            else if (DataType.isDateTime(attrType.getDataTypeId()))
            {
                value = dmServer.toDate(rawValue);
            }

            if (null == idx)
            {
                continue;
            }

            fields[idx.intValue()] = dmServer.fromObject(value);
        }

        // The job name is computed again here, and it is the same as serviceName.
        RunDataJobResponse response = dmServer.runService(
            principal,
            asJobNameFor(SURVIVOR_Q, criteria.getEntityType().getType()),
            parmResponse.getInputFieldDefinitions(),
            Arrays.asList(new DataRow[] { new DataRow(Arrays.asList(fields)) }),
            macros);

        if ((null != response) && (null != response.getOutputDataRows()))
        {
            return buildRecordsFromDataRows(criteria.getEntityType(), response);
        }
        // Returns an immutable empty list when there is no response or no rows.
        return Collections.emptyList();
    }

    /**
     * Moves each entity id into the given cluster in one job run, with one row per id: entity id,
     * target cluster, comment. A null clusterId is sent as a null value. The macros carry the
     * entity type id and name, and the returned records are built from the output rows.
     */
    public List<Record> move(
        DfxPrincipal principal,
        EntityTypeDTO entityType,
        List<Integer> entityIds,
        Integer clusterId,
        String comment)
        throws DMServerException
    {
        DataRow[] inputs = new DataRow[entityIds.size()];
        int idx = 0;
        for (Integer entityId : entityIds)
        {
            // This value is the same for every id, but it is recomputed on each pass of the loop.
            String clusterIdStr = clusterId != null ? Integer.toString(clusterId) : null;
            inputs[idx++] = new DataRow(Arrays.asList(new String[] { Integer.toString(entityId), clusterIdStr, comment }));
        }

        Map<String, String> macros = new HashMap<String, String>();
        macros.put(FIELDS.MDM_ENTITY_TYPE_ID.getField(), Integer.toString(entityType.getId()));
        macros.put(FIELDS.MDM_ENTITY_TYPE.getField(), entityType.getType());
        RunDataJobResponse response = dmServer.runService(
            principal,
            asJobNameFor(MOVE_RECORDS, entityType.getType()),
            Arrays.asList(new FieldDefinition[] {
                FIELDS.MOVE_ENTITY_ID.asFieldDefinition(),
                FIELDS.MOVE_TO_CLUSTER_ID.asFieldDefinition(),
                FIELDS.COMMENT.asFieldDefinition() }),
            Arrays.asList(inputs),
            macros);

        if ((null != response) && (null != response.getOutputDataRows()))
        {
            return buildRecordsFromDataRows(entityType, response);
        }
        return Collections.emptyList();
    }

    /**
     * Works like move, but each row holds only the entity id and the comment, and it runs the
     * revert job for the entity type.
     */
    public List<Record> revertMove(
        DfxPrincipal principal,
        EntityTypeDTO entityType,
        List<Integer> entityIds,
        String comment)
        throws DMServerException
    {
        List<DataRow> inputs = new ArrayList<DataRow>(entityIds.size());
        for (Integer entityId : entityIds)
        {
            inputs.add(new DataRow(Arrays.asList(new String[] { Integer.toString(entityId), comment })));
        }

        Map<String, String> macros = new HashMap<String, String>();
        macros.put(FIELDS.MDM_ENTITY_TYPE_ID.getField(), Integer.toString(entityType.getId()));
        macros.put(FIELDS.MDM_ENTITY_TYPE.getField(), entityType.getType());
        RunDataJobResponse response = dmServer.runService(
            principal,
            asJobNameFor(REVERT_MOVE, entityType.getType()),
            Arrays.asList(new FieldDefinition[] {
                FIELDS.MOVE_ENTITY_ID.asFieldDefinition(),
                FIELDS.COMMENT.asFieldDefinition() }),
            inputs,
            macros);

        if ((null != response) && (null != response.getOutputDataRows()))
        {
            return buildRecordsFromDataRows(entityType, response);
        }
        return Collections.emptyList();

    }

    /**
     * Lists the records in a cluster using the type's cluster query job, with a "Y"/"N" flag for
     * including retired records. If an active-only query returns no rows, the method runs once
     * more with retired records included. The recursion stops there, because the second call has
     * showRetired set to true.
     */
    public List<Record> getContributors(
        DfxPrincipal principal,
        EntityTypeDTO entityType,
        Integer clusterId,
        boolean showRetired)
        throws DMServerException
    {

        // No macros are needed by this job, so an empty map is passed.
        Map<String, String> macros = new HashMap<String, String>();
        RunDataJobResponse response = dmServer.runService(
            principal,
            asJobNameFor(CLUSTER_Q, entityType.getType()),
            Arrays.asList(new FieldDefinition[] {
                FIELDS.MDM_CLUSTER_ID.asFieldDefinition(),
                FIELDS.MDM_CLUSTER_SHOW_RETIRED.asFieldDefinition() }),
            Arrays.asList(new DataRow[] { new DataRow(Arrays.asList(new String[] {
                String.valueOf(clusterId),
                (showRetired ? "Y" : "N") })) }),
            macros);

        if ((null != response) && (null != response.getOutputDataRows()))
        {
            if ((0 == response.getOutputDataRows().size()) && (!showRetired))
            {
                // No active contributors; query again including retired ones
                return getContributors(principal, entityType, clusterId, true);
            }
            return buildRecordsFromDataRows(entityType, response);
        }
        return Collections.emptyList();

    }

    /**
     * Reads transient remediation rows for a file and line through the type's remediation read
     * job.
     */
    public List<Record> readRemediation(
        DfxPrincipal principal,
        EntityTypeDTO entityType,
        String fileName,
        String lineNo)
        throws DMServerException
    {

        return readTransientData(principal, entityType, asJobNameFor(READ_REMEDIATION, entityType.getType()), fileName, lineNo);
    }

    /**
     * Reads transient workflow rows for a file and line through the type's workflow read job.
     */
    public List<Record> readWorkflow(
        DfxPrincipal principal,
        EntityTypeDTO entityType,
        String fileName,
        String lineNo)
        throws DMServerException
    {

        return readTransientData(principal, entityType, asJobNameFor(READ_WORKFLOW, entityType.getType()), fileName, lineNo);
    }

    /**
     * The input definitions and rows are passed as null, and the file name and line number are
     * sent only as macros. The output rows are built with the remediation builder, so a missing
     * entity id or cluster id becomes 0 instead of null.
     */
    private List<Record> readTransientData(
        DfxPrincipal principal,
        EntityTypeDTO entityType,
        String jobName,
        String fileName,
        String lineNo)
        throws DMServerException
    {

        Map<String, String> macros = new HashMap<String, String>();
        macros.put(FIELDS.FILENAME.getField(), fileName);
        macros.put(FIELDS.LINENO.getField(), lineNo);

        RunDataJobResponse response = dmServer.runService(principal, jobName, null, null, macros);

        if ((null != response) && (null != response.getOutputDataRows()))
        {
            return buildRecordsFromRemediationRows(entityType, response);
        }
        return Collections.emptyList();
    }

    /**
     * Writes one record to the transient file named by the FILENAME macro, using the type's write
     * job and asDataRow for the input row. The job's response is not read.
     */
    public void writeRemediation(
        DfxPrincipal principal,
        String fileName,
        RecordImpl aRecord)
        throws DMServerException
    {

        Map<String, String> macros = new HashMap<String, String>();
        macros.put(FIELDS.FILENAME.getField(), fileName);

        String serviceName = asJobNameFor(WRITE_TRANSIENT, aRecord.getEntityTypeName());
        DataJobParameters parmResponse = dmServer.getUnqualifiedDataServiceParameters(principal, serviceName);

        DataRow aRow = asDataRow(parmResponse.getInputFieldDefinitions(), aRecord);

        dmServer.runService(
            principal,
            serviceName,
            parmResponse.getInputFieldDefinitions(),
            Arrays.asList(new DataRow[] { aRow }),
            macros);
    }

    /**
     * Convenience method to build a list of records from remediation data rows.
     */
    private List<Record> buildRecordsFromRemediationRows(EntityTypeDTO type, RunDataJobResponse response)
        throws DMServerException
    {
        // Each result row contains the data for a business entity.
        Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
        // Each row gets its own builder, because DataRowRecordBuilder holds a single row.
        List<Record> entities = new ArrayList<Record>();
        for (DataRow row : response.getOutputDataRows())
        {
            RecordBuilder builder = new DataRowRecordBuilder(row, fieldMap) {
                // Creates the record with an entity id that defaults to 0 when the column is
                // missing or null. It also sets the entity id and entity cluster id attributes,
                // the cluster id being read from the mdm_cluster_id column. For example, a row
                // with no entity id and cluster id 42 gives record id 0 and cluster attribute 42.
                // A column named like either attribute overwrites these values later in
                // buildRecord.
                protected RecordImpl doBuildRecord(EntityTypeDTO type)
                {
                    int entityId = defaultId(FIELDS.MDM_ENTITY_ID);
                    RecordImpl record = new RecordImpl(entityId, type);

                    // Set the original entity id.
                    record.setAttribute(type.getAttributeTypeByName(FIELDS.MDM_ENTITY_ID.getField()), entityId);
                    record.setAttribute(
                        type.getAttributeTypeByName(FIELDS.MDM_ENTITY_CLUSTER_ID.getField()),
                        defaultId(FIELDS.MDM_CLUSTER_ID));
                    return record;
                }

                private int defaultId(FIELDS field)
                {
                    Integer id = intValue(field);
                    return (id == null ? 0 : id.intValue());
                }
            };

            entities.add(builder.buildRecord(type));
        }
        return entities;
    }

    /**
     * Compares records by the value of the attribute named property, cast to Comparable. The
     * descending order is the ascending comparator negated.
     */
    @Override
    protected Comparator<RecordImpl> makePropertyComparator(String property, boolean isAscending)
    {
        Function<Comparable, RecordImpl> fn = new Function<Comparable, RecordImpl>() {

            public Comparable eval(RecordImpl obj)
            {
                AttributeTypeDTO attr = obj.getAttributeByName(property);
                return (Comparable) obj.getAttribute(attr);
            }

        };

        Comparator<RecordImpl> comparator = (Comparator<RecordImpl>) ObjectUtils.appliedComparator(fn);
        return isAscending ? comparator : (Comparator<RecordImpl>) ObjectUtils.negate(comparator);
    }

    /**
     * Compose the job or procedure name for the given template using
     * <code>MessageFormat</code>.
     *
     * @param template The template to expand.
     * @param entityType The name of the entity type.
     * @return The lower case job name, or null if either argument is null.
     */
    protected String asJobNameFor(String template, String entityType)
    {
        String value = null;

        if ((template != null) && (entityType != null))
        {
            // The whole result is lowercased, including the template text. For example, SURVIVOR_Q
            // with "Customer" gives "mdm_query_survivor_customer.ddf".
            value = (String) MessageFormat.format(template, new Object[] { entityType }).toLowerCase();
        }

        return value;
    }

    /**
     * Each constant pairs a job field name with its FieldType and size. These build the
     * FieldDefinitions for jobs whose inputs are fixed in this file and name the columns looked up
     * in field maps. getField uppercases the name, and map lookups use field.toLowerCase(), so the
     * case given here does not matter. For example, "mdm_valid_to_dttm" becomes
     * "MDM_VALID_TO_DTTM" in definitions and stays "mdm_valid_to_dttm" as a map key.
     */
    private enum FIELDS
    {
        MDM_ENTITY_TYPE("MDM_ENTITY_TYPE", FieldType.STRING, 23),
        MDM_ATTR_NAME("MDM_ATTR_NAME", FieldType.STRING, 100),
        MDM_ATTR_VALUE("MDM_ATTR_VALUE", FieldType.STRING, 100),
        MDM_VALID_FROM_DTTM("MDM_VALID_FROM_DTTM", FieldType.DATE, 0),
        MDM_VALID_TO_DTTM("mdm_valid_to_dttm", FieldType.DATE, 0),
        SEARCH_OPTION("SEARCH_OPTION", FieldType.STRING, 15),
        SHOW_RETIRED("SHOW_RETIRED", FieldType.BOOLEAN, 0),
        QUERY_CLAUSE("QUERYCLAUSE", FieldType.STRING, 200),
        MDM_CLUSTER_ID("mdm_cluster_id", FieldType.INTEGER, 0),
        MDM_ENTITY_CLUSTER_ID("mdm_entity_cluster_id", FieldType.INTEGER, 0),
        /**
         * This constant shares the name "SHOW_RETIRED" with SHOW_RETIRED but has the STRING type.
         * getContributors uses it to send "Y" or "N".
         */
        MDM_CLUSTER_SHOW_RETIRED("SHOW_RETIRED", FieldType.STRING, 1),
        MDM_RETIRED_BY("MDM_RETIRED_BY", FieldType.STRING, 100),
        MDM_ENTITY_ID("mdm_entity_id", FieldType.INTEGER, 0),
        CLUSTER_NAME("MDM_ENTITY_CLUSTER_NAME", FieldType.STRING, 50),
        MDM_ENTITY_TYPE_ID("MDM_ENTITY_TYPE_ID", FieldType.INTEGER, 0),
        MDM_WORKFLOW_ID("MDM_WORKFLOW_ID", FieldType.STRING, 100),
        MDM_WORKFLOW_NAME("MDM_WORKFLOW_NAME", FieldType.STRING, 200),
        MDM_ORIG_ENTITY_ID("MDM_ORIGINAL_ENTITY_ID", FieldType.INTEGER, 0),
        MOVE_ENTITY_ID("MOVE_ENTITY_ID", FieldType.INTEGER, 0),
        MOVE_TO_CLUSTER_ID("MOVE_TO_CLUSTER_ID", FieldType.INTEGER, 0),
        RETIRE_DTTM("RETIRE_DTTM", FieldType.DATE, 0),
        COMMENT("COMMENT", FieldType.STRING, 200),
        MDM_COMMENT("MDM_COMMENT", FieldType.STRING, 200),
        MDM_REASON("MDM_REASON", FieldType.STRING, 1),
        SRC_CLUSTER_ID("SRC_CLUSTER_ID", FieldType.INTEGER, 0),
        MDM_REL_TYPE("MDM_REL_TYPE", FieldType.STRING, 50),
        SHOW_RELATED("SHOW_RELATED", FieldType.BOOLEAN, 0),
        SHOW_INVERSE("SHOW_INVERSE", FieldType.BOOLEAN, 0),
        RELATIONSHIP_TYPE_ID("relationship_type_id", FieldType.INTEGER, 0),
        FROM_CLUSTER_ID("from_cluster_id", FieldType.INTEGER, 0),
        TO_CLUSTER_ID("to_cluster_id", FieldType.INTEGER, 0),
        FILENAME("FILENAME", FieldType.STRING, 450),
        LINENO("LINENO", FieldType.STRING, 50),
        IS_REMEDIATION_RECORD("IS_REMEDIATION_RECORD", FieldType.STRING, 1),
        IS_WORKFLOW_RECORD("IS_WORKFLOW_RECORD", FieldType.STRING, 1),
        MDM_SRC_SYS_ID("MDM_SRC_SYS_ID", FieldType.INTEGER, 0),
        MDM_SRC_SYS_REC_ID("MDM_SRC_SYS_REC_ID", FieldType.STRING, 200),
        MDM_LANGUAGE_ID("MDM_LANGUAGE_ID", FieldType.INTEGER, 0),
        KEY_ONLY("KEY_ONLY", FieldType.STRING, 1);

        private final String field;
        private final FieldType type;
        private final int size;

        FIELDS(
            String field,
            FieldType type,
            int size)
        {

            this.field = field;
            this.type = type;
            this.size = size;
        }

        /**
         * Direct reads of field, which the lowercased lookups use, keep the case given in the
         * constructor. This getter always returns upper case.
         */
        public String getField()
        {
            return field.toUpperCase();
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
     * @param dmServer the dmServer to set
     */
    public void setDmServer(DMServer dmServer)
    {
        this.dmServer = dmServer;
    }

    /**
     * Sets the dataTypeDao
     *
     * @param DataTypeDao The dataTypeDao to set.
     */
    public void setDataTypeDAO(DataTypeDAO DataTypeDao)
    {
        this.dataTypeDao = DataTypeDao;
    }

    public void setEntityTypeDAO(EntityTypeDAO entityTypeDao)
    {
        this.entityTypeDao = entityTypeDao;
    }

    public void setSourceSystemDAO(SourceSystemDAO sourceSystemDao)
    {
        this.sourceSystemDao = sourceSystemDao;
    }

    public void setLanguageDAO(LanguageDAO languageDao)
    {
        this.languageDao = languageDao;
    }

    public void setHierarchyTypeDao(HierarchyTypeDAO hierarchyTypeDao)
    {
        this.hierarchyTypeDao = hierarchyTypeDao;
    }

    /**
     * Both export hooks return empty arrays, and asStringArray takes its columns from the entity
     * type instead.
     */
    @Override
    public String[] getExportProperties()
    {
        return new String[0];
    }

    @Override
    public String[] getExportFields(String defaultLocale)
    {
        return new String[0];
    }

    @Override
    public Class<RecordImpl> getPojoClass()
    {
        return RecordImpl.class;
    }

    /**
     * Turns one source of job output into a RecordImpl. Subclasses define how to read an integer
     * or date field, whether an attribute is present, and its value. buildRecord creates the
     * record through doBuildRecord, sets the valid-from and valid-to dates, then sets every
     * attribute of the type, and every child attribute, that the source has.
     */
    private abstract class RecordBuilder
    {
        abstract Integer intValue(FIELDS field);
        abstract Date dateValue(FIELDS field);
        abstract boolean hasAttribute(AttributeTypeDTO attr);
        abstract Serializable getValue(AttributeTypeDTO attr);

        /**
         * Converts a raw string by data type id. Dates and date-times go through toDate, booleans
         * through toBoolean, integers through toInteger, and reals become BigDecimal. Any other
         * type stays a string. The first matching predicate decides the conversion.
         */
        protected Serializable fromField(DataRow aRow, int idx, Integer typeId)
        {
            String value = aRow.getValue(idx);

            if (DataType.isDate(typeId) || DataType.isDateTime(typeId))
            {
                return dmServer.toDate(value);
            }
            else if (DataType.isBoolean(typeId))
            {
                return dmServer.toBoolean(value);
            }
            else if (DataType.isInteger(typeId))
            {
                return dmServer.toInteger(value);
            }
            else if (DataType.isReal(typeId))
            {
                return dmServer.toBigDecimal(value);
            }
            return value;
        }

        RecordImpl buildRecord(EntityTypeDTO type)
            throws DMServerException
        {
            // nowProcessing records the step in progress for the debug log. It is null while
            // attributes are set, so a failure there logs "<no data>".
            FIELDS nowProcessing = null;
            try
            {
                nowProcessing = FIELDS.MDM_ENTITY_ID;
                RecordImpl results = doBuildRecord(type);

                nowProcessing = FIELDS.MDM_VALID_FROM_DTTM;
                results.setValidFrom(dateValue(FIELDS.MDM_VALID_FROM_DTTM));

                nowProcessing = FIELDS.MDM_VALID_TO_DTTM;
                results.setValidTo(dateValue(FIELDS.MDM_VALID_TO_DTTM));

                nowProcessing = null;
                Logger.getLogger(getClass()).debug("Setting attributes");
                for (AttributeTypeDTO attr : type.getAttributeTypes())
                {
                    if (hasAttribute(attr))
                    {
                        results.setAttribute(attr, getValue(attr));
                    }
                    else if (attr.getName().equalsIgnoreCase(FIELDS.MDM_ENTITY_TYPE_ID.field))
                    {
                        // May not have been included in select list
                        results.setAttribute(attr, type.getId());
                    }
                    // Children are checked whether or not the parent attribute was present in the
                    // source.
                    for (AttributeTypeDTO childAttr : attr.getChildren())
                    {
                        if (hasAttribute(childAttr))
                        {
                            results.setAttribute(childAttr, getValue(childAttr));
                        }
                    }
                }
                return results;
            }
            catch (Throwable th)
            {
                Logger.getLogger(getClass()).debug("Error in buildRecord; Last attribute processed: "
                    + ((null == nowProcessing) ? "<no data>" : nowProcessing.toString()));
                throw new DMServerException(th);
            }
        }

        /**
         * This default passes intValue(MDM_ENTITY_ID) as is, so a missing column gives a null id.
         * The remediation builder overrides it to use 0 instead.
         */
        protected RecordImpl doBuildRecord(EntityTypeDTO type)
        {
            return new RecordImpl(intValue(FIELDS.MDM_ENTITY_ID), type);
        }
    }

    /**
     * Reads a single DataRow through a column-name-to-index map. Names are lowercased before
     * lookup, and a missing column gives null from the readers and false from hasAttribute.
     */
    private class DataRowRecordBuilder
        extends RecordBuilder
    {
        private DataRow row;
        private Map<String, Integer> fieldMap;

        public DataRowRecordBuilder(DataRow row, Map<String, Integer> fieldMap)
        {
            this.row = row;
            this.fieldMap = fieldMap;
        }

        Integer intValue(FIELDS field)
        {
            Integer idx = fieldMap.get(field.field.toLowerCase());
            return idx == null ? null : dmServer.getIntegerValue(row, idx.intValue());
        }

        Date dateValue(FIELDS field)
        {
            Integer idx = fieldMap.get(field.field.toLowerCase());
            return idx == null ? null : dmServer.getDateValue(row, idx.intValue());
        }

        boolean hasAttribute(AttributeTypeDTO attr)
        {
            // Presence means the column exists in the output, even when its value in this row is
            // empty.
            return fieldMap.get(attr.getName().toLowerCase()) != null;
        }

        Serializable getValue(AttributeTypeDTO attr)
        {
            Integer idx = fieldMap.get(attr.getName().toLowerCase());
            return (idx == null) ? null : (fromField(row, idx.intValue(), attr.getDataTypeId()));
        }

    }

}
