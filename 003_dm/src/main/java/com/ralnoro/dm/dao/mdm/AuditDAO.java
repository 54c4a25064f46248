/*
 * Reads the cluster history of an entity type by running a data job on the DM server, and turns
 * the job's output rows into AuditEntry objects. The list method builds one input row, runs the
 * job, finds each output column by name through the server's field map, and drops entries older
 * than a window of days. For export, getExportFields supplies the header row and asStringArray the
 * body, with columns in the same order as getExportProperties. The dmServer and entityTypeDao
 * collaborators are injected through their setters and must be set before list or export is used.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.mdm.MDMPersistor;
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

/**
 * An implementation of DAO contains the logic needed to fetch entity history
 *
 */
public class AuditDAO extends AbstractJdbcDAO<AuditEntry> {
	/**
	 * Used only by getExportFields to list entity types; set through setEntityTypeDAO.
	 */
	private EntityTypeDAO entityTypeDao;
	/**
	 * Runs the history job and decodes typed output values in list; set through setDmServer.
	 */
	private DMServer dmServer;
	
	/**
	 * Data jobs this DAO can run, each tied to the job file name that is passed to the DM server.
	 */
	private enum JOBS {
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
	 * enumeration of fields to map for the service call
	 *
	 */
	private enum FIELDS {
		/**
		 * Column definitions for the job: the first three describe the input row and the rest name
		 * output columns. The size is the declared length for string fields and 0 for the integer
		 * and date fields.
		 */
		MDM_ENTITY_TYPE ("MDM_ENTITY_TYPE",FieldType.STRING, 23),
		MDM_ENTITY_CLUSTER_ID ("mdm_entity_cluster_id",FieldType.INTEGER, 0),
		MDM_ENTITY_TYPE_LABEL("MDM_ENTITY_TYPE_LABEL",FieldType.STRING, 100),
		MDM_ENTITY_ID("MDM_ENTITY_ID", FieldType.INTEGER, 0),
		SOURCE_SYSTEM("SOURCE_SYSTEM", FieldType.STRING, 50),
		MDM_SRC_SYS_REC_ID("MDM_SRC_SYS_REC_ID", FieldType.STRING, 200),
		LABEL ("LABEL", FieldType.STRING, 200),
		MODIFIED_BY("MODIFIED_BY", FieldType.STRING, 513),
		ACTION("ACTION", FieldType.STRING, 10),
		MODIFIED_DATE ("MODIFIED_DATE", FieldType.DATE, 0),
		USER_COMMENT ("USER_COMMENT", FieldType.STRING, 200)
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
			// Always upper-cased, so the value declared as "mdm_entity_cluster_id" is sent as
			// "MDM_ENTITY_CLUSTER_ID"; the output lookups in list lower-case the name again.
			return this.field.toUpperCase();
		}

		public FieldType getType() {
			return this.type;
		}

		public int getSize() {
			return this.size;
		}
		public FieldDefinition asFieldDefinition() {
		    // Builds an input column definition from the upper-cased name, the type and the size.
		    return new FieldDefinition(this.getField(), this.getType(), this.getSize());
		}
	}
		/**
         * Retrieve the cluster history from the service call for a specified entity type
         * ddf_service = mrm_get_clusterhistory
	    */
        public List<AuditEntry> list(DfxPrincipal principal, EntityTypeDTO entityType, Integer clusterId, Integer days) throws DMServerException  {
                // Returns an empty list when the job yields no rows. clusterId and days are
                // unboxed, so both must be non-null.
                List<AuditEntry> entries = new ArrayList<AuditEntry>();
                // Column definitions in the same order as the values of the input row below.
                final FieldDefinition[] inputFields = { FIELDS.MDM_ENTITY_TYPE.asFieldDefinition(),
                                FIELDS.MDM_ENTITY_CLUSTER_ID.asFieldDefinition(),
                                FIELDS.MDM_ENTITY_TYPE_LABEL.asFieldDefinition()
                };
                // A single input row holding the entity type, the cluster id as text and the name
                // of the entity type's label attribute; for example, cluster 42 is sent as "42".
                final DataRow[] inputs = {   new DataRow(Arrays.asList(entityType.getType(),
                                Integer.toString(clusterId),
                                entityType.getLabelAttributeType().getName()
                ))
                };
               
                RunDataJobResponse response = this.dmServer.runService(principal, JOBS.GET_CLUSTER_HISTORY.getFilename(), Arrays.asList(inputFields), Arrays.asList(inputs));                
                // The cut-off is the current time minus days calendar days. With days 7, an entry
                // modified 8 days ago is dropped, while one modified 6 days ago is kept.
                final Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, -days);
                final Date thresholdDate = new Date(cal.getTimeInMillis());
               
                if (!response.getOutputDataRows().isEmpty()) {
                        // Maps output column names to their positions in each row; the code below
                        // looks them up by lower-case name.
                        Map<String, Integer> fieldMap = this.dmServer.getFieldMap(response.getOutputFieldDefinitions());
                       
                        for (DataRow aRow : response.getOutputDataRows()) {                
                                // A row with a missing MODIFIED_DATE gives a null here, and
                                // such a row is kept.
                                final Date effectiveDate = this.dmServer.getDateValue(aRow, fieldMap.get(FIELDS.MODIFIED_DATE.getField().toLowerCase()));
                               
                                // skip entries older than the requested number of days
                                if (effectiveDate != null && effectiveDate.before(thresholdDate)) {
                                	continue;
                                }                             
                                
                                // Each column is found by its position in the field map. The
                                // entity id and the modified date are read through the dmServer
                                // typed getters, and the other columns are taken as raw row
                                // values.
                                AuditEntry anEntry = new AuditEntry();
                                anEntry.setEntityId(this.dmServer.getIntegerValue(aRow, fieldMap.get(FIELDS.MDM_ENTITY_ID.getField().toLowerCase())));                       
                                anEntry.setSource(aRow.getValue(fieldMap.get(FIELDS.SOURCE_SYSTEM.getField().toLowerCase())));                                
                                anEntry.setSourceId(aRow.getValue(fieldMap.get(FIELDS.MDM_SRC_SYS_REC_ID.getField().toLowerCase())));
                                anEntry.setLabel(aRow.getValue(fieldMap.get(FIELDS.LABEL.getField().toLowerCase())));
                                anEntry.setModifiedBy(aRow.getValue(fieldMap.get(FIELDS.MODIFIED_BY.getField().toLowerCase())));
                                anEntry.setUserAction(aRow.getValue(fieldMap.get(FIELDS.ACTION.getField().toLowerCase())));
                                anEntry.setModifiedDate(effectiveDate);
                                anEntry.setComment(aRow.getValue(fieldMap.get(FIELDS.USER_COMMENT.getField().toLowerCase())));
                                entries.add(anEntry);                           
	                }
                }               
                return entries;
        }
	    
	private final MDMPersistor<AuditEntry> auditEntryPersistor = new MDMPersistor<AuditEntry>(AuditEntry.class);
	
	@Override
	protected MDMPersistor<AuditEntry> getPojoPersistor() {
		return this.auditEntryPersistor;
    }
	@Override
    public String[] getExportProperties() {
        // Bean property names, in the same column order as the headers returned by
        // getExportFields.
        return new String[]{"EntityId", "Source", "SourceId", "Label", "ModifiedBy", "ModifiedDate", "UserAction"};
    }

	    @Override
	    public String[] getExportFields(String locale) throws InvocationTargetException {
	        // Requires entityTypeDao to be injected. The call lists all entity types, active or
	        // not, from index 0 with no sort property, in the given locale.
	        List<EntityType> entityTypes = this.entityTypeDao.list(false, 0, Integer.MAX_VALUE, null, true, locale);
	       
	        EntityType entity = null;
	        for (EntityType impl : entityTypes) {
	            if (-1 == impl.getId().intValue()) {
	                entity = impl;
	                break;
	            }
	        }
	       
	        // Localized headers in a fixed order: entity id, source system, source record id,
	        // label, modified by, modified date and action. asStringArray depends on this order.
	        return new String[]{Messages.colEntityId(locale), Messages.colSourceSystem(locale), Messages.colSrcSysRecId(locale),
	                        Messages.colLabel(locale), Messages.colModifiedBy(locale), Messages.colModifiedDate(locale), Messages.colAction(locale)};
	    
	    }

        @Override
        public String[][] asStringArray(List<AuditEntry> exportList, String type, String defaultLocale, Collection<String> userGroups) throws InvocationTargetException,  IllegalArgumentException, IllegalAccessException {
            // An empty export yields no rows at all, not even the header row.
            if (exportList.isEmpty()) {
                return new String[0][];
            }                       
            List<String[]> rows = new ArrayList<String[]>();
            String[] headers = this.getExportFields(defaultLocale);
            rows.add(headers);
           
            // One formatter serves the whole export and uses the locale's timestamp pattern.
            final SimpleDateFormat localeDateFormat = new SimpleDateFormat(Messages.dateTimestampFormat(defaultLocale));
           
            for (ModelObject model : exportList) {
                    AuditEntry r = (AuditEntry) model;
                    String[] row = new String[headers.length];
                    for (int idx = 0; idx < headers.length; idx++) {
                            // Columns 0 and 2 are chosen by position, and the others by comparing
                            // the header to the localized label while ignoring case. A column that
                            // matches none of these, which with the headers above is the action
                            // column, gets the user action.
                            if (idx == 0) {  // entityId
                                    // The entity id and the source id are converted with toString,
                                    // so both must be non-null.
                                    row[idx] = r.getEntityId().toString();
                            } else if (Messages.colSourceSystem(defaultLocale).equalsIgnoreCase(headers[idx])) {                                    
                                    row[idx] = r.getSource();
                            } else if (idx == 2) {   // source system record id
                                    row[idx] = r.getSourceId().toString();
                            } else if (Messages.colLabel(defaultLocale).equalsIgnoreCase(headers[idx])) {
                                    row[idx] = r.getLabel();
                            }
                            else if(Messages.colModifiedBy(defaultLocale).equalsIgnoreCase(headers[idx])) {                                   
                                    row[idx] = r.getModifiedBy();
                            } else if (Messages.colModifiedDate(defaultLocale).equalsIgnoreCase(headers[idx])) {
                                    // A missing modified date is exported as an empty string.
                                    if (r.getModifiedDate() != null) {
                                            final String date = localeDateFormat.format(r.getModifiedDate());
                                            row[idx] = date;
                                    } else {
                                            row[idx] = "";
                                    }
                            }
                            else{
                                row[idx] = r.getUserAction();
                            }
                    }
                   
                    rows.add(row);
            }
            // The first row is the header, followed by one row per entry in list order.
            return rows.toArray(new String[rows.size()][]);
        }
       
        @Override
        public Class<AuditEntry> getPojoClass() {
                return AuditEntry.class;
        }
        
        /**
         * @property - setter for entityTypeDAO
         * @param entityTypeDao
         */
        public void setEntityTypeDAO(final EntityTypeDAO entityTypeDao) {
                this.entityTypeDao = entityTypeDao;
        }
        /**
         * @property - setter for dmServer
         * @param dmServer
         **/
        public void setDmServer(final DMServer dmServer) {
                this.dmServer = dmServer;
        }
}
