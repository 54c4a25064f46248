/*
 * Queries process control records through a DM server data job and turns each recent enough output
 * row into a ProcessControlEntryDTO. list sends the optional source system and entity type ids as
 * a single input row to the job file named in JOBS. It then drops rows whose start date is older
 * than `age` days back and copies every remaining column into a DTO, finding each column by name
 * through FIELDS. FIELDS supplies both the input definitions sent to the server and the output
 * column names read back. The DM server must be injected through setDmServer before list is
 * called, and persistence goes through one MDMPersistor held by the DAO.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.mdm.model.instance.ProcessControlEntryDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.FieldType;
import com.ralnoro.svcs.dmserver.client.RunDataJobResponse;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ProcessControlDAO extends AbstractJdbcDAO<ProcessControlEntryDTO> {

    /**
     * Set only through setDmServer; list dereferences it without a check.
     */
    private DMServer dmServer;

    public List<ProcessControlEntryDTO> list(DfxPrincipal principal,
                                             Integer sourceSystemId,
                                             Integer entityTypeId,
                                             Integer age) throws DMServerException {
        List<ProcessControlEntryDTO> entries = new ArrayList<ProcessControlEntryDTO>();

        // The order of these definitions must match the order of values in the input row built
        // below: source system id first, then entity type id.
        FieldDefinition[] inputFields = new FieldDefinition[]{FIELDS.MDM_SRC_SYS_ID_INPUT.asFieldDefinition(), FIELDS.MDM_ENTITY_TYPE_ID_INPUT.asFieldDefinition()};

        // A null id stays null and is sent as a null value in the input row rather than being left
        // out.
        String sourceSystemIdStr = null;
        String entityTypeIdStr = null;
        if (sourceSystemId != null)
            sourceSystemIdStr = Integer.toString(sourceSystemId.intValue());
        if (entityTypeId != null)
            entityTypeIdStr = Integer.toString(entityTypeId.intValue());
        DataRow[] inputs = new DataRow[]{new DataRow(Arrays.asList(new String[]{sourceSystemIdStr, entityTypeIdStr}))};

        // The ids are only passed to the job; this method does not filter by them itself, only by
        // age.
        RunDataJobResponse response = dmServer.runService(principal, JOBS.GET_PROCESS_CONTROL.getFilename(), Arrays.asList(inputFields), Arrays.asList(inputs));

        //set up the threshold date
        Calendar cal = Calendar.getInstance();
        // age must not be null because it is unboxed here. Subtracting days keeps the current time
        // of day: with age 7 at 10:00 on day 20, the threshold is 10:00 on day 13.
        cal.add(Calendar.DAY_OF_MONTH, -age.intValue());
        Date thresholdDate = new Date(cal.getTimeInMillis());

        //now filter the returned data by age
        if (!response.getOutputDataRows().isEmpty()) {
            // Built only when rows exist; it maps column names from the response's output
            // definitions to the positions that getValue and the get*Value helpers read, so
            // columns are found by name, not by fixed position.
            Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());

            for (DataRow aRow : response.getOutputDataRows()) {

                // The start date is read first so that old rows can be skipped before a DTO is
                // built.
                Date processStartDateTime = dmServer.getDateValue(aRow, fieldMap.get(FIELDS.PROCESS_START_DTTM.field.toLowerCase()));

                // before is strict, so a row starting exactly at the threshold is kept; with age 0
                // only rows starting at or after the moment of the call pass.
                if (processStartDateTime.before(thresholdDate))
                    continue;

                //we have one that is new enough
                ProcessControlEntryDTO anEntry = new ProcessControlEntryDTO();
                anEntry.setProcessStartDateTime(processStartDateTime);
                anEntry.setSourceSystemId(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.MDM_SRC_SYS_ID.field.toLowerCase())));
                anEntry.setEntityTypeId(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.MDM_ENTITY_TYPE_ID.field.toLowerCase())));
                anEntry.setProcessId(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.PROCESS_ID.field.toLowerCase())));
                anEntry.setStagingId(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.MDM_STAGING_ID.field.toLowerCase())));
                anEntry.setEntityTypeId(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.MDM_ENTITY_TYPE_ID.field.toLowerCase())));
                anEntry.setSourceSystemId(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.MDM_SRC_SYS_ID.field.toLowerCase())));
                // String columns are copied as returned, without conversion; PROCESS_RUNNING and
                // PROCESS_SUCCESS are declared as one-character strings.
                anEntry.setProcessName(aRow.getValue(fieldMap.get(FIELDS.PROCESS_NAME.field.toLowerCase())));
                anEntry.setProcessType(aRow.getValue(fieldMap.get(FIELDS.PROCESS_TYPE.field.toLowerCase())));
                anEntry.setProcessRunning(aRow.getValue(fieldMap.get(FIELDS.PROCESS_RUNNING.field.toLowerCase())));
                anEntry.setProcessSuccess(aRow.getValue(fieldMap.get(FIELDS.PROCESS_SUCCESS.field.toLowerCase())));
                anEntry.setProcessMsg(aRow.getValue(fieldMap.get(FIELDS.PROCESS_MSG.field.toLowerCase())));
                anEntry.setProcessUser(aRow.getValue(fieldMap.get(FIELDS.PROCESS_USER.field.toLowerCase())));

                // The end date is read the same way as the start date but is not compared with the
                // threshold.
                Date processEndDateTime = dmServer.getDateValue(aRow, fieldMap.get(FIELDS.PROCESS_END_DTTM.field.toLowerCase()));
                anEntry.setProcessEndDateTime(processEndDateTime);

                anEntry.setRecordsIn(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.RECORDS_IN.field.toLowerCase())));
                anEntry.setRecordsOut(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.RECORDS_OUT.field.toLowerCase())));
                anEntry.setNewContributors(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.NEW_CONTRIBUTORS.field.toLowerCase())));
                anEntry.setNewSurvivors(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.NEW_SURVIVORS.field.toLowerCase())));
                anEntry.setNewClusters(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.NEW_CLUSTERS.field.toLowerCase())));
                anEntry.setUpdatedClusters(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.UPDATED_CLUSTERS.field.toLowerCase())));
                anEntry.setCollapsedClusters(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.COLLAPSED_CLUSTERS.field.toLowerCase())));
                anEntry.setRetiredClusters(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.RETIRED_CLUSTERS.field.toLowerCase())));
                anEntry.setRemediationRecords(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.REMEDIATION_RECORDS.field.toLowerCase())));
                anEntry.setRemediationIssues(dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.REMEDIATION_ISSUES.field.toLowerCase())));

                entries.add(anEntry);
            }
        }

        return entries;
    }

    /**
     * One persistor per DAO instance, built for ProcessControlEntryDTO and handed out by
     * getPojoPersistor.
     */
    private final MDMPersistor<ProcessControlEntryDTO> processControlEntiryPersistor
            = new MDMPersistor<ProcessControlEntryDTO>(ProcessControlEntryDTO.class);

    @Override
    protected MDMPersistor<ProcessControlEntryDTO> getPojoPersistor() {
        return processControlEntiryPersistor;
    }

    @Override
    public String[] getExportProperties() {
        // A new array is built on every call, so a caller may change it without affecting later
        // calls; the names appear in this fixed order.
        return new String[]{
                "ProcessId",
                "StagingId",
                "EntityTypeId",
                "SourceSystemId",
                "ProcessName",
                "ProcessType",
                "ProcessRunning",
                "ProcessSuccess",
                "ProcessMsg",
                "ProcessUser",
                "StartDateTime",
                "EndDateTime"};
    }

    @Override
    public String[] getExportFields(String locale) throws InvocationTargetException {
        return new String[]{""};
    }

    @Override
    public String[][] asStringArray(List<ProcessControlEntryDTO> exportList, String type, String defaultLocale, Collection<String> userGroups) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException {
        return new String[0][];
    }


    //////////////////////////////////////////////////////////////////////////////////////////////////////
    //
    //Job and Fields used to query for process control info
    //
    private enum JOBS {
        /**
         * The filename is what list passes to runService as the job to run.
         */
        GET_PROCESS_CONTROL("mdm_get_process_control.ddf");

        private final String filename;

        private JOBS(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }
    }

    /**
     * Each constant holds a column name, its FieldType and a size: 0 for integer and date columns,
     * the declared length for strings. list turns only the two input constants into
     * FieldDefinitions and uses the output constants just for their names.
     */
    private enum FIELDS {

        //Input fields
        MDM_SRC_SYS_ID_INPUT        ("MDM_SRC_SYS_ID_INPUT", 		FieldType.INTEGER, 	0),
        MDM_ENTITY_TYPE_ID_INPUT    ("MDM_ENTITY_TYPE_ID_INPUT", 	FieldType.INTEGER, 	0),

        //Output fields
        MDM_SRC_SYS_ID			    ("MDM_SRC_SYS_ID", 			    FieldType.INTEGER, 	0),
        MDM_ENTITY_TYPE_ID		    ("MDM_ENTITY_TYPE_ID", 		    FieldType.INTEGER, 	0),
        PROCESS_ID                  ("PROCESS_ID",                  FieldType.INTEGER,  0),
        MDM_STAGING_ID              ("MDM_STAGING_ID",              FieldType.INTEGER,  0),
        PROCESS_NAME                ("PROCESS_NAME",                FieldType.STRING,  50),
        PROCESS_TYPE                ("PROCESS_TYPE",                FieldType.STRING,  50),
        PROCESS_RUNNING		("PROCESS_RUNNING", 		FieldType.STRING, 	1),
        PROCESS_SUCCESS		("PROCESS_SUCCESS", 		FieldType.STRING, 	1),
        PROCESS_MSG		    ("PROCESS_MSG", 		    FieldType.STRING, 250),
        PROCESS_USER		("PROCESS_USER", 		    FieldType.STRING, 	50),
        PROCESS_START_DTTM	("PROCESS_START_DTTM", 		FieldType.DATE, 	0),
        PROCESS_END_DTTM	("PROCESS_END_DTTM",		FieldType.DATE, 	0),
        RECORDS_IN			("RECORDS_IN", 				FieldType.INTEGER, 	0),
        RECORDS_OUT			("RECORDS_OUT", 			FieldType.INTEGER, 	0),
        NEW_CONTRIBUTORS	("NEW_CONTRIBUTORS", 		FieldType.INTEGER, 	0),
        NEW_SURVIVORS		("NEW_SURVIVORS", 			FieldType.INTEGER, 	0),
        NEW_CLUSTERS        ("NEW_CLUSTERS", 			FieldType.INTEGER, 	0),
        UPDATED_CLUSTERS	("UPDATED_CLUSTERS", 		FieldType.INTEGER, 	0),
        COLLAPSED_CLUSTERS	("COLLAPSED_CLUSTERS", 		FieldType.INTEGER, 	0),
        RETIRED_CLUSTERS	("RETIRED_CLUSTERS", 		FieldType.INTEGER, 	0),
        REMEDIATION_RECORDS ("REMEDIATION_RECORDS", 	FieldType.INTEGER, 	0),
        REMEDIATION_ISSUES	("REMEDIATION_ISSUES", 		FieldType.INTEGER, 	0);

        private final String field;
        private final FieldType type;
        private final int size;

        private FIELDS(String field, FieldType type, int size) {
            this.field = field;
            this.type = type;
            this.size = size;
        }

        /**
         * Upper-cases the stored name for field definitions, whereas list looks up output columns
         * with field.toLowerCase() directly.
         */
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

    @Override
    public Class<ProcessControlEntryDTO> getPojoClass() {

        return ProcessControlEntryDTO.class;
    }

    /**
     * Must be called before list, which uses the server both to run the job and to read typed
     * values from rows.
     */
    public void setDmServer(DMServer dmServer) {
        this.dmServer = dmServer;
    }
}
