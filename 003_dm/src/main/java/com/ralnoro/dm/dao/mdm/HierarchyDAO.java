/*
 * Finds, renames and deletes named hierarchies, and turns them into export tables. Search and
 * rename go through the DM server: each builds input field definitions from the FIELDS enum and
 * one DataRow whose values are in the same order, then runs a data job file. Search results are
 * read back by column name. Deletion is a direct named-parameter SQL delete. The export reads
 * every hierarchy type through the injected HierarchyTypeDAO to put a type name on each row, so
 * both setters must be called before use.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.dms.DMServer;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.Hierarchy;
import com.ralnoro.dm.mdm.model.HierarchySearchCriteria;
import com.ralnoro.dm.mdm.model.HierarchyType;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.svcs.dmserver.client.DataRow;
import com.ralnoro.svcs.dmserver.client.FieldDefinition;
import com.ralnoro.svcs.dmserver.client.FieldType;
import com.ralnoro.svcs.dmserver.client.RunDataJobResponse;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Contains the business logic used to manipulate Hierarchy entities on the
 * database.
 *
 */
public class HierarchyDAO extends AbstractJdbcDAO<Hierarchy> {

    /**
     * Handed to the base class through getPojoPersistor, which uses it for the generic persistence
     * of Hierarchy objects.
     */
    private final MDMPersistor<Hierarchy> hierarchyPersistor = new MDMPersistor<Hierarchy>(
    		Hierarchy.class);
    
    /**
     * Data job that search runs, with the user's roles passed as a macro.
     */
    static final String HIERARCHY_Q =
    		"mdm_query_hierarchies.ddf"; //$NON-NLS-1$
    /**
     * Data job that renameHierarchy runs with four inputs and no macros.
     */
    static final String HIERARCHY_RENAME =
    		"mdm_rename_hierarchies.ddf"; //$NON-NLS-1$
    
    //The DMS server which is used to execute datastep functions
    private DMServer dmServer;
    /**
     * Used only by asStringArray, to map each exported hierarchy's type id to a type name.
     */
    private HierarchyTypeDAO hierarchyTypeDAO;
    
    /**
     * Returns a list of hierarchies filtered by the search criteria
     * @param principal Principal with the user's credentials
     * @param criteria search criteria for the filter
     * @return a list of Hierarchy objects
     */
    public List<Hierarchy> search(DfxPrincipal principal, HierarchySearchCriteria criteria)
            throws DMServerException{

        // The role list reaches the job as the MDM_USER_ROLES macro. The groups are upper-cased
        // and joined with commas and no spaces, so groups "admin" and "ops" give "ADMIN,OPS". A
        // principal with no groups gives an empty string.
        Map<String, String> macros = new HashMap<String, String>();
        StringBuffer roleClause = new StringBuffer();

        boolean bFirst = true;
        for (String aRole: principal.getGroups()) {
          if (!bFirst) {
            roleClause.append(',');
          }
          roleClause.append(aRole.toUpperCase());
          bFirst = false;
        }
        macros.put("MDM_USER_ROLES", roleClause.toString()); //$NON-NLS-1$
        
        
        // The order here must match the order of the five values added to inputs below, since a
        // DataRow holds its values by position.
        FieldDefinition[] inputFieldDefinitions = {
        		FIELDS.HIERARCHY_NAME_IN.asFieldDefinition(),
        		FIELDS.HIERARCHY_DESC_IN.asFieldDefinition(),
        		FIELDS.HIERARCHY_TYPE_ID_IN.asFieldDefinition(),
        		FIELDS.ROOT_CLUSTER_ID.asFieldDefinition(),
        		FIELDS.ROOT_ENTITY_TYPE_ID.asFieldDefinition()
        };
        
        List<String> inputs = new ArrayList<String>();
        inputs.add(criteria.getHierarchyName());
        inputs.add(criteria.getHierarchyDescription());
        // A missing type or a type id of zero or less is sent as null. Any other id is sent as
        // plain decimal text from Integer.toString, while the two ids below go through
        // dmServer.fromInteger.
        inputs.add(criteria.getHierarchyType() == null || criteria.getHierarchyType().getId()
        		.intValue() <= 0 ? null : Integer.toString(criteria.getHierarchyType().getId()));
        // A null or zero cluster id, or a null or zero entity type id, is sent as null rather than
        // as "0".
        inputs.add(null == criteria.getEntityClusterId() || 
        		0 == criteria.getEntityClusterId()? null : dmServer.fromInteger(criteria.getEntityClusterId()));
        inputs.add(null == criteria.getEntityTypeId() || 0 == criteria.getEntityTypeId() ? 
        		null : dmServer.fromInteger(criteria.getEntityTypeId()));
       
        // Exactly one input row is sent, so the criteria go to the job as a single record.
        RunDataJobResponse response = dmServer.runService(principal, HIERARCHY_Q,
    		Arrays.asList(inputFieldDefinitions), Arrays.asList( new DataRow(inputs) ), macros);
        
        // A null response or null row list gives an empty, immutable list. An empty but present
        // row list gives a new empty list from the builder.
        if(null != response && null != response.getOutputDataRows()){
        	return buildHierarchiesFromDataRows(response);
        }
        return Collections.emptyList();    
    }
    
    /**
     * Renames the given clusterId and hierarchyType
     * @param principal
     * @param clusterId
     * @param hierarchyTypeId
     * @param name
     * @param description
     * @throws DMServerException
     */
    public void renameHierarchy(DfxPrincipal principal, Integer clusterId, 
    		Integer hierarchyTypeId, String name, String description)
            throws DMServerException {
    	
    	// Rename passes no macros, so the role restriction used by search is not applied here.
    	Map<String, String> macros = new HashMap<String, String>();
        
    	// Four inputs in the same order as the first four used by search. There is no entity type
    	// field.
    	FieldDefinition[] inputFieldDefinitions = {
        		FIELDS.HIERARCHY_NAME_IN.asFieldDefinition(),
        		FIELDS.HIERARCHY_DESC_IN.asFieldDefinition(),
        		FIELDS.HIERARCHY_TYPE_ID_IN.asFieldDefinition(),
        		FIELDS.ROOT_CLUSTER_ID.asFieldDefinition()
        };
        
    	List<String> inputs = new ArrayList<String>();
        inputs.add(name);
        inputs.add(description);
        inputs.add(dmServer.fromInteger(hierarchyTypeId));
        inputs.add(dmServer.fromInteger(clusterId));
        
    	// The response is ignored. Failures surface only as a DMServerException from runService.
    	dmServer.runService(principal, HIERARCHY_RENAME, 
    			Arrays.asList(inputFieldDefinitions), Arrays.asList(new DataRow(inputs)), macros);
     }
    
    /**
     * Removes a named hierarchy for the given cluster and hierarchyTypeId
     * @param principal
     * @param clusterId
     * @param hierarchyTypeId
     * @param name
     * @throws DMServerException 
     */
    public void removeNamedHierarchy(DfxPrincipal principal, Integer clusterId, 
    		Integer hierarchyTypeId, String name) throws DMServerException {
    	
    	// Named parameters for the delete. Each key must match a :placeholder in the SQL.
    	Map<String, Object> params = new HashMap<String, Object>();
        
        params.put("clusterId", clusterId);
        params.put("hierarchyTypeId", hierarchyTypeId);
        params.put("name", name);
        
        // Runs directly against the database rather than through a data job. It removes every row
        // that matches the type, the cluster and the exact name together.
        getJdbcTemplate().update("delete from MDM_NAMED_HIERARCHIES where "
        		+ "MDM_HIERARCHY_TYPE_ID=:hierarchyTypeId and "
        		+ "MDM_ENTITY_CLUSTER_ID=:clusterId and "
        		+ "MDM_HIERARCHY_NAME=:name", params);
    }

    /**
	 * Constructs a list of hierarchies from the result of running a data step
	 * 
	 * @param response 
     *            			The response of the hierarchy search data job.
	 * 
	 * @return Returns a list of hierarchies from the result
	 * 
	 */
	protected List<Hierarchy> buildHierarchiesFromDataRows(RunDataJobResponse response) {

		// Builds one Hierarchy per output row. Column positions come from the response's own
		// output definitions, so the job may return its columns in any order.
		List<Hierarchy> hierarchies = new ArrayList<Hierarchy>();
		Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
		for (DataRow row : response.getOutputDataRows()) {
			Hierarchy hierarchy = new Hierarchy();
			// The cluster id is read from the ROOT_CLUSTER column, not from the ROOT_CLUSTER_ID
			// input field.
			hierarchy.setEntityClusterId(dmServer.getIntegerValue(row, 
					fieldMap.get(FIELDS.ROOT_CLUSTER.getFieldAsLowerCase())));
			// Columns are looked up by lower-case name, so the map returned by getFieldMap must be
			// keyed that way for these lookups to find a position.
			hierarchy.setEntityName(row.getValue(fieldMap.get(FIELDS.ROOT_LABEL.getFieldAsLowerCase())));
			hierarchy.setLabel(row.getValue(fieldMap.get(FIELDS.HIERARCHY_NAME.getFieldAsLowerCase())));
			hierarchy.setHierarchyTypeId(dmServer.getIntegerValue(row,
					fieldMap.get(FIELDS.HIERARCHY_TYPE_ID.getFieldAsLowerCase())));
			hierarchy.setDescription(row.getValue(fieldMap.get(
					FIELDS.HIERARCHY_DESC.getFieldAsLowerCase())));
			
			hierarchies.add(hierarchy);
		}

		return hierarchies;
	}

	
    /**
     * Maintains the field definitions used by the hierarchy data jobs
     */
    private enum FIELDS {
    	
    	/**
    	 * Fields ending in _IN are inputs to the jobs. The rest, apart from the two ROOT_*_ID
    	 * inputs, name the columns read back in buildHierarchiesFromDataRows. Integer fields carry
    	 * a size of 0, and strings carry their length limit.
    	 */
    	HIERARCHY_NAME_IN ("HIERARCHY_NAME_IN", FieldType.STRING, 50), 
    	HIERARCHY_DESC_IN ("HIERARCHY_DESC_IN", FieldType.STRING, 100), 
    	HIERARCHY_TYPE_ID_IN ("HIERARCHY_TYPE_ID_IN", FieldType.INTEGER, 0),
    	HIERARCHY_NAME ("HIERARCHY_NAME", FieldType.STRING, 50), 
    	HIERARCHY_DESC ("HIERARCHY_DESC", FieldType.STRING, 100), 
    	HIERARCHY_TYPE_ID ("HIERARCHY_TYPE_ID", FieldType.INTEGER, 0),
        ROOT_CLUSTER_ID ("ROOT_CLUSTER_ID", FieldType.INTEGER, 0),
        ROOT_ENTITY_TYPE_ID ("ROOT_ENTITY_TYPE_ID", FieldType.INTEGER, 0),
        ROOT_CLUSTER ("ROOT_CLUSTER", FieldType.INTEGER, 0),
        ROOT_LABEL ("ROOT_LABEL", FieldType.STRING, 200);
        
        private final String field;
        private final FieldType type;
        private final int size;

        private FIELDS(String field, FieldType type, int size) {
            this.field = field;
            this.type = type;
            this.size = size;
        }

        public String getFieldAsLowerCase() {
            return field.toLowerCase();
        }
        
        public String getField() {
            return field.toUpperCase();
        }

        public FieldType getType() {
            return type;
        }

        public int getSize() {
            return size;
        }

        /**
         * Builds the definition with the upper-case name used for input fields.
         */
        public FieldDefinition asFieldDefinition() {
            return new FieldDefinition(getField(), getType(), getSize());
        }
    }

    /**
     * Sets the DM server property.
     *
     * @param dmServer The Data Jobs service
     */
    public void setDmServer(DMServer dmServer) {
        this.dmServer = dmServer;
    }

    /**
     * Sets the HierarchyTypeDAO property
     *
     * @param hierarchyTypeDAO The hierarchy type DAO
     */
    public void setHierarchyTypeDAO(HierarchyTypeDAO hierarchyTypeDAO) {
        this.hierarchyTypeDAO = hierarchyTypeDAO;
    }

    @Override
    protected MDMPersistor<Hierarchy> getPojoPersistor() {
        return this.hierarchyPersistor;
    }

    @Override
    public String[] getExportProperties() {
        // Pairs by position with the headers from getExportFields: Label with Name, Description
        // with Description, EntityTypeName with Root Entity, and HierarchyTypeId with Type.
        return new String[]{"Label", "Description", "EntityTypeName", "HierarchyTypeId"}; //$NON-NLS-1$
    }

    @Override
    public String[] getExportFields(String defaultLocale) throws InvocationTargetException {
        return new String[]{Messages.colName(defaultLocale), Messages.colDescription(defaultLocale),
                Messages.colRootEntity(defaultLocale), Messages.colType(defaultLocale)};
    }

    @Override
    public Class<Hierarchy> getPojoClass() {
        return Hierarchy.class;
    }       

    @Override
    public String[][] asStringArray(List<Hierarchy> exportList, String type,
            String defaultLocale, Collection<String> userGroups)
            throws InvocationTargetException, IllegalArgumentException, IllegalAccessException {
        
        // Each row gets its own hierarchy's type. An empty list, or a null type id on the first
        // item, gives no rows and no header.
        Integer aHierarchyTypeId = exportList.isEmpty()? null : exportList.get(0).getHierarchyTypeId();
        
        if(null == aHierarchyTypeId){
            return new String[0][];
        }
        
        List<String[]> rows = new ArrayList<String[]>();
        // All hierarchy types are read, from index 0 up to Integer.MAX_VALUE, so each row's type
        // is found whatever its position.
        List<HierarchyType> hierarchyTypes = hierarchyTypeDAO.list(false, 0, Integer.MAX_VALUE, null, true, defaultLocale);
        Map<Integer, HierarchyType> typesById = new HashMap<Integer, HierarchyType>();
        for(HierarchyType impl : hierarchyTypes){
            typesById.put(impl.getId(), impl);
        }
        
        String[] headers = getExportFields(defaultLocale);
        // The header row is always row 0 of the result, followed by one row per hierarchy in list
        // order.
        rows.add(headers);

		for ( ModelObject model : exportList){
			final Hierarchy hierarchy = (Hierarchy)model;
			final String[] row = new String[headers.length];
			// Each cell is chosen by matching the header text, ignoring case, against the same
			// localized column names, so the row layout follows whatever order getExportFields
			// returns.
			for (int idx = 0; idx < headers.length; ++idx) {
				if (Messages.colName(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = hierarchy.getLabel();
				} else if (Messages.colDescription(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = hierarchy.getDescription();
				} else if (Messages.colRootEntity(defaultLocale).equalsIgnoreCase(headers[idx])) {
					row[idx] = hierarchy.getEntityName();
				} else if (Messages.colType(defaultLocale).equalsIgnoreCase(headers[idx])){
				    // Left empty if no listed type has this hierarchy's id.
				    HierarchyType hierarchyType = typesById.get(hierarchy.getHierarchyTypeId());
				    row[idx] = null != hierarchyType ? hierarchyType.getHierarchyType() : null;
				}
			}
			rows.add(row);
		}

        return rows.toArray(new String[rows.size()][]);
    }

}
