/*
 * Reads the audit history of one entity cluster and can flatten audit entries into a localized
 * string table for export. list sends one input row to a server-side data job through DMServer. It
 * turns each output row modified within the requested number of days into an AuditEntry. Export
 * headers come from getExportFields, which looks up entity type labels through EntityTypeDAO.
 * setEntityTypeDAO and setDmServer must both be called before these methods run.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.PojoPersistor;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.AuditEntry;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.FieldType;
import com.ralnoro.svcs.dmserver.client.RunDataJobResponse;

import java.lang.reflect.InvocationTargetException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

/*
 * The AuditDAO Class
 *
 * Provides the data access methods associated with MDM AuditEntries
 */
public class AuditDAO extends AbstractJdbcDAO<AuditEntry> {

    /**
     * Maps each data job this DAO runs to its job file name; GET_CLUSTER_HISTORY is the only
     * entry.
     */
    private static enum JOBS {

        GET_CLUSTER_HISTORY("mrm_get_clusterhistory.ddf");

        private final String filename;

        JOBS(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return this.filename;
        }
    }

    /**
     * Column name, type and size for the cluster history job. The first three entries are sent as
     * job inputs, and list reads the remaining eight from the job's output rows.
     */
    private static enum FIELDS {

        MDM_ENTITY_TYPE("MDM_ENTITY_TYPE", FieldType.STRING, 23),
        MDM_ENTITY_CLUSTER_ID("mdm_entity_cluster_id", FieldType.INTEGER, 0),
        MDM_ENTITY_TYPE_LABEL("MDM_ENTITY_TYPE_LABEL", FieldType.STRING, 100),
        MDM_ENTITY_ID("MDM_ENTITY_ID", FieldType.INTEGER, 0),
        SOURCE_SYSTEM("SOURCE_SYSTEM", FieldType.STRING, 50),
        MDM_SRC_SYS_REC_ID("MDM_SRC_SYS_REC_ID", FieldType.STRING, 200),
        LABEL("LABEL", FieldType.STRING, 200),
        MODIFIED_BY("MODIFIED_BY", FieldType.STRING, 513),
        ACTION("ACTION", FieldType.STRING, 10),
        MODIFIED_DATE("MODIFIED_DATE", FieldType.DATE, 0),
        USER_COMMENT("USER_COMMENT", FieldType.STRING, 200);

        private final String field;
        private final FieldType type;
        private final int size;

        FIELDS(String field, FieldType type, int size) {
            this.field = field;
            this.type = type;
            this.size = size;
        }

        /**
         * Upper-cases the stored name, which is what asFieldDefinition sends; for example
         * mdm_entity_cluster_id goes out as MDM_ENTITY_CLUSTER_ID. list reads output columns by
         * the lower-case form of the raw name instead.
         */
        public String getField() {
            return this.field.toUpperCase();
        }

        public FieldType getType() {
            return this.type;
        }

        public int getSize() {
            return this.size;
        }

        public FieldDefinition asFieldDefinition() {
            return new FieldDefinition(getField(), getType(), getSize());
        }

    }

    /**
     * Both collaborators stay null until their setters are called.
     */
    private EntityTypeDAO entityTypeDao;
    private DMServer dmServer;

    /**
     * Provides a List of audit history entries for the specified cluster, for the last {@code days} days
     * 
     * @throws DMServerException
     */
    public List<AuditEntry> list(DfxPrincipal principal, EntityTypeDTO entityType, Integer clusterId, Integer days)
            throws DMServerException {

        // Stays empty, never null, when the job returns no rows or none are recent enough.
        List<AuditEntry> entries = new ArrayList<AuditEntry>();

        // The order here must match the order of the values in the input row below.
        FieldDefinition[] inputFields = {
                FIELDS.MDM_ENTITY_TYPE.asFieldDefinition(),
                FIELDS.MDM_ENTITY_CLUSTER_ID.asFieldDefinition(),
                FIELDS.MDM_ENTITY_TYPE_LABEL.asFieldDefinition(), };

        // One input row whose values line up with inputFields by position: the entity type, the
        // cluster id as a decimal string, and the name of the type's label attribute.
        @SuppressWarnings("rawtypes")
        DataRow[] inputs = new DataRow[] { new DataRow(Arrays.asList(entityType.getType(),
                Integer.toString(clusterId.intValue()), entityType.getLabelAttributeType().getName())) };

        RunDataJobResponse response = dmServer.runService(principal, JOBS.GET_CLUSTER_HISTORY.getFilename(),
                Arrays.asList(inputFields), Arrays.asList(inputs));

        // Get a date for "days" ago and only return date modified after that
        Calendar cal = Calendar.getInstance();
        // Steps back whole calendar days from the current moment and keeps the time of day. With
        // days = 7 at noon, the threshold is noon seven days earlier.
        cal.add(Calendar.DATE, -days);
        Date thresholdDate = new Date(cal.getTimeInMillis());

        if (!response.getOutputDataRows().isEmpty()) {
            // Maps output column names to positions. Every lookup below uses the lower-case form
            // of a FIELDS name as the key.
            Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());

            for (@SuppressWarnings("rawtypes") DataRow aRow : response.getOutputDataRows()) {
                Date effectiveDate = dmServer.getDateValue(aRow,
                        fieldMap.get(FIELDS.MODIFIED_DATE.field.toLowerCase()));
                // Rows dated strictly before the threshold are skipped, while a row dated exactly
                // at it is kept.
                if (effectiveDate.before(thresholdDate))
                    continue;

                AuditEntry anEntry = new AuditEntry();

                // Only the entity id is converted through DMServer; the other text columns are
                // taken as the raw row values.
                anEntry.setEntityId(dmServer.getIntegerValue(aRow,
                        fieldMap.get(FIELDS.MDM_ENTITY_ID.field.toLowerCase())));
                anEntry.setSource(aRow.getValue(fieldMap.get(FIELDS.SOURCE_SYSTEM.field.toLowerCase())));
                anEntry.setSourceId(aRow.getValue(fieldMap.get(FIELDS.MDM_SRC_SYS_REC_ID.field.toLowerCase())));
                anEntry.setLabel(aRow.getValue(fieldMap.get(FIELDS.LABEL.field.toLowerCase())));
                anEntry.setModifiedBy(aRow.getValue(fieldMap.get(FIELDS.MODIFIED_BY.field.toLowerCase())));
                anEntry.setUserAction(aRow.getValue(fieldMap.get(FIELDS.ACTION.field.toLowerCase())));
                // Reuses the date already read for the threshold check.
                anEntry.setModifiedDate(effectiveDate);
                anEntry.setComment(aRow.getValue(fieldMap.get(FIELDS.USER_COMMENT.field.toLowerCase())));

                entries.add(anEntry);
            }
        }

        return entries;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoClass()
     */
    @Override
    public Class<AuditEntry> getPojoClass() {
        return AuditEntry.class;
    }

    private final PojoPersistor<AuditEntry> auditEntryPersistor = new PojoPersistor<AuditEntry>(AuditEntry.class);

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoPersistor()
     */
    @Override
    protected PojoPersistor<AuditEntry> getPojoPersistor() {
        return this.auditEntryPersistor;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportProperties()
     */
    @Override
    public String[] getExportProperties() {
        // Property names in the same order as the seven headers that getExportFields returns.
        return new String[] { "EntityId", "Source", "SourceId", "Label", "ModifiedBy", "ModifiedDate", "UserAction" };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportFields()
     */
    @Override
    public String[] getExportFields(String locale) throws InvocationTargetException {

        // Fetches every entity type, inactive ones included and with no sort property, to find the
        // one whose id is -1.
        final List<EntityType> entityTypes = entityTypeDao.list(false, 0, Integer.MAX_VALUE, null, true, locale);

        EntityType entity = null;
        for (EntityType impl : entityTypes) {
            if (-1 == impl.getId().intValue()) {
                entity = impl;
                break;
            }
        }

        // Two headers are that entity type's attribute labels and five are localized messages.
        // asStringArray depends on this order, filling positions 0 and 2 by index and matching the
        // others by label.
        return new String[] {
                entity.getAttributeTypeByName("MDM_ENTITY_ID").getLabel(),
                Messages.colSourceSystem(locale),
                entity.getAttributeTypeByName("MDM_SRC_SYS_REC_ID").getLabel(),
                Messages.colLabel(locale),
                Messages.colModifiedBy(locale),
                Messages.colModifiedDate(locale),
                Messages.colAction(locale)
        };
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.dao.AbstractJdbcDAO#asStringArray(java.util.List)
     */
    @Override
    public String[][] asStringArray(List<AuditEntry> exportList, String type, String defaultLocale,
            Collection<String> userGroups) throws InvocationTargetException, IllegalArgumentException,
            IllegalAccessException {

        // An empty list yields a table with no rows at all, not even the header row.
        if (exportList.isEmpty()) {
            return new String[0][];
        }

        final List<String[]> rows = new ArrayList<String[]>();
        // The header row comes first, so the result always has one more row than exportList.
        final String[] headers = getExportFields(defaultLocale);

        rows.add(headers);

        // One formatter, built from the locale's timestamp pattern, serves every row.
        final SimpleDateFormat localeDateFormat = new SimpleDateFormat(Messages.dateTimestampFormat(defaultLocale));

        for (ModelObject model : exportList) {
            final AuditEntry r = (AuditEntry) model;

            // Each row has as many cells as there are headers.
            final String[] row = new String[headers.length];

            for (int idx = 0; idx < headers.length; idx++) {

                // Columns are chosen by position for 0 and 2 and by header label for the rest. Any
                // header that matches none of them falls through to the user action.
                if (idx == 0) {
                    row[idx] = ((AuditEntry) r).getEntityId().toString();
                } else if (Messages.colSourceSystem(defaultLocale).equalsIgnoreCase(headers[idx])) {
                    row[idx] = ((AuditEntry) r).getSource();
                } else if (idx == 2) {
                    row[idx] = ((AuditEntry) r).getSourceId().toString();
                } else if (Messages.colLabel(defaultLocale).equalsIgnoreCase(headers[idx])) {
                    row[idx] = ((AuditEntry) r).getLabel();
                } else if (Messages.colModifiedBy(defaultLocale).equalsIgnoreCase(headers[idx])) {
                    row[idx] = ((AuditEntry) r).getModifiedBy();
                } else if (Messages.colModifiedDate(defaultLocale).equalsIgnoreCase(headers[idx])) {
                    // A missing modification date becomes an empty cell rather than formatted
                    // text.
                    if (((AuditEntry) r).getModifiedDate() != null) {
                        final String date = localeDateFormat.format(((AuditEntry) r).getModifiedDate());
                        row[idx] = date;
                    } else {
                        row[idx] = "";
                    }
                } else {
                    row[idx] = ((AuditEntry) r).getUserAction();
                }
            }
            rows.add(row);
        }

        // Header row followed by one row per entry, in the order of exportList.
        return rows.toArray(new String[rows.size()][]);
    }

    /**
     * @param entityTypeDao
     *            the entityTypeDao to set
     */
    public void setEntityTypeDAO(EntityTypeDAO entityTypeDao) {
        this.entityTypeDao = entityTypeDao;
    }

    /**
     * @param dmServer
     *            the dmServer to set
     */
    public void setDmServer(DMServer dmServer) {
        this.dmServer = dmServer;
    }

}
