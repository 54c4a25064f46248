/*
 * Reads and renames hierarchies through data-management server jobs, and turns hierarchies into
 * string tables for export. search and renameHierarchy each send one input row, described by
 * entries of the FIELDS enum, to a named job file through the DMServer. search then maps every
 * output row to a Hierarchy in buildHierarchiesFromDataRows. asStringArray loads all hierarchy
 * types from HierarchyTypeDAO to fill in type names. Both collaborators come from setters and must
 * be set before these methods run, while the persistor and export metadata answer the overridden
 * AbstractJdbcDAO hooks.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.PojoPersistor;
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

public class HierarchyDAO extends AbstractJdbcDAO<Hierarchy>
{
	/**
	 * Returned by getPojoPersistor for the base class's operations on Hierarchy; each DAO instance
	 * holds its own persistor.
	 */
	private final PojoPersistor<Hierarchy> hierarchyPersistor = new PojoPersistor<Hierarchy>(Hierarchy.class);

	/**
	 * Names of the server job files that search and renameHierarchy pass to DMServer.runService.
	 */
	static final String HIERARCHY_Q = "mdm_query_hierarchies.ddf";
	static final String HIERARCHY_RENAME = "mdm_rename_hierarchies.ddf";

	private DMServer dmServer;
	private HierarchyTypeDAO hierarchyTypeDAO;

	/**
	 * Column name, type and size of each job field. The _IN entries and the two ROOT_*_ID entries
	 * describe job inputs, and the rest are read back from search output; integer fields carry
	 * size 0.
	 */
	private enum FIELDS
	{
		HIERARCHY_NAME_IN("HIERARCHY_NAME_IN", FieldType.STRING, 50),
		HIERARCHY_DESC_IN("HIERARCHY_DESC_IN", FieldType.STRING, 100),
		HIERARCHY_TYPE_ID_IN("HIERARCHY_TYPE_ID_IN", FieldType.INTEGER, 0),

		HIERARCHY_NAME("HIERARCHY_NAME", FieldType.STRING, 50),
		HIERARCHY_DESC("HIERARCHY_DESC", FieldType.STRING, 100),
		HIERARCHY_TYPE_ID("HIERARCHY_TYPE_ID", FieldType.INTEGER, 0),

		ROOT_CLUSTER_ID("ROOT_CLUSTER_ID", FieldType.INTEGER, 0),
		ROOT_ENTITY_TYPE_ID("ROOT_ENTITY_TYPE_ID", FieldType.INTEGER, 0),

		ROOT_CLUSTER("ROOT_CLUSTER", FieldType.INTEGER, 0),
		ROOT_LABEL("ROOT_LABEL", FieldType.STRING, 200);

		private final String field;
		private final FieldType type;
		private final int size;

		private FIELDS(String field, FieldType type, int size)
		{
			this.field = field;
			this.type = type;
			this.size = size;
		}

		/**
		 * Output columns are looked up in the server's field map by this lowercase form, while
		 * input definitions use the uppercase form from getField.
		 */
		public String getFieldAsLowerCase()
		{
			return field.toLowerCase();
		}
		
		public String getField()
		{
			return (field.toUpperCase());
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

	public HierarchyDAO()
	{
	}

	/**
	 * Runs the hierarchy query job for one user with one five-value input row. Criteria that are
	 * absent go in as null, and the user's groups travel in the MDM_USER_ROLES macro rather than
	 * in an input field.
	 */
	public List<Hierarchy> search(
		DfxPrincipal user,
		HierarchySearchCriteria criteria)
		throws DMServerException
	{
		Map<String, String> macros = new HashMap<String, String>();
		FieldDefinition[] inputFieldDefinitions;
		List<String> inputs = new ArrayList<String>();

		StringBuffer roleClause = new StringBuffer();

		// Joins the uppercased group names with commas and no spaces, so groups admin and Editors
		// give ADMIN,EDITORS; a user with no groups gives an empty string.
		boolean bFirst = true;
		for (String aRole : user.getGroups())
		{
			if (!bFirst)
				roleClause.append(',');
			roleClause.append(aRole.toUpperCase());
			bFirst = false;
		}
		macros.put("MDM_USER_ROLES", roleClause.toString());

		// The values added to inputs below follow this same order, because a DataRow holds its
		// values by position.
		inputFieldDefinitions = new FieldDefinition[] { FIELDS.HIERARCHY_NAME_IN
			.asFieldDefinition(), FIELDS.HIERARCHY_DESC_IN.asFieldDefinition(),
			FIELDS.HIERARCHY_TYPE_ID_IN.asFieldDefinition(),
			FIELDS.ROOT_CLUSTER_ID.asFieldDefinition(),
			FIELDS.ROOT_ENTITY_TYPE_ID.asFieldDefinition() };

		inputs.add(criteria.getHierarchyName());
		inputs.add(criteria.getHierarchyDescription());
		inputs.add(criteria.getHierarchyType() != null ? Integer.toString(criteria
			.getHierarchyType().getId()) : null);
		// A cluster or entity type id of 0 is treated like null, so 0 never reaches the job as a
		// filter value.
		inputs.add(null != criteria.getEntityClusterId() && 0 != criteria.getEntityClusterId() ? dmServer
			.fromInteger(criteria.getEntityClusterId()) : null);
		inputs.add(null != criteria.getEntityTypeId() && 0 != criteria.getEntityTypeId() ? dmServer
			.fromInteger(criteria.getEntityTypeId()) : null);

		RunDataJobResponse response = dmServer.runService(
			user,
			HIERARCHY_Q,
			Arrays.asList(inputFieldDefinitions),
			Arrays.asList(new DataRow[] { new DataRow(inputs) }),
			macros);

		// A null response, or one without output rows, yields Collections.emptyList, which is
		// immutable, so callers must not add to it.
		if (null != response && null != response.getOutputDataRows())
		{
			return buildHierarchiesFromDataRows(response);
		}

		return Collections.emptyList();
	}

	/**
	 * Sends one four-value row to the rename job: new name, description, hierarchy type id and
	 * root cluster id. It sets no role macro and ignores the job's response.
	 */
	public void renameHierarchy(
		DfxPrincipal user,
		Integer clusterId,
		Integer hierarchyTypeId,
		String name,
		String description)
		throws DMServerException
	{
		Map<String, String> macros = new HashMap<String, String>();
		FieldDefinition[] inputFieldDefinitions;
		List<String> inputs = new ArrayList<String>();

		inputFieldDefinitions = new FieldDefinition[] { FIELDS.HIERARCHY_NAME_IN
			.asFieldDefinition(), FIELDS.HIERARCHY_DESC_IN.asFieldDefinition(),
			FIELDS.HIERARCHY_TYPE_ID_IN.asFieldDefinition(),
			FIELDS.ROOT_CLUSTER_ID.asFieldDefinition() };

		inputs.add(name);
		inputs.add(description);
		inputs.add(dmServer.fromInteger(hierarchyTypeId));
		inputs.add(dmServer.fromInteger(clusterId));

		dmServer.runService(
			user,
			HIERARCHY_RENAME,
			Arrays.asList(inputFieldDefinitions),
			Arrays.asList(new DataRow[] { new DataRow(inputs) }),
			macros);
	}

	/**
	 * Builds one Hierarchy per output row, in row order. Column positions are resolved once from
	 * the response's field definitions and reused for every row, and zero rows give an empty list
	 * that can be modified.
	 */
	protected List<Hierarchy> buildHierarchiesFromDataRows(RunDataJobResponse response)
	{
		List<Hierarchy> hierarchies = new ArrayList<Hierarchy>();

		Map<String, Integer> fieldMap = dmServer.getFieldMap(response
			.getOutputFieldDefinitions());

		for (DataRow row : response.getOutputDataRows())
		{
			Hierarchy hierarchy = new Hierarchy();

			// In output the root cluster id arrives as ROOT_CLUSTER, a different field from the
			// ROOT_CLUSTER_ID input.
			hierarchy.setEntityClusterId(dmServer.getIntegerValue(
				row,
				fieldMap.get(FIELDS.ROOT_CLUSTER.getFieldAsLowerCase())));
			hierarchy.setEntityName(row.getValue(fieldMap.get(FIELDS.ROOT_LABEL
				.getFieldAsLowerCase())));
			hierarchy.setLabel(row.getValue(fieldMap.get(FIELDS.HIERARCHY_NAME
				.getFieldAsLowerCase())));
			hierarchy.setHierarchyTypeId(dmServer.getIntegerValue(
				row,
				fieldMap.get(FIELDS.HIERARCHY_TYPE_ID.getFieldAsLowerCase())));
			hierarchy.setDescription(row.getValue(fieldMap.get(FIELDS.HIERARCHY_DESC
				.getFieldAsLowerCase())));

			hierarchies.add(hierarchy);
		}

		return hierarchies;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoPersistor() */
	@Override
	protected PojoPersistor<Hierarchy> getPojoPersistor()
	{
		return hierarchyPersistor;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportProperties() */
	@Override
	public String[] getExportProperties()
	{
		// Four entries, in the same order as the four column titles returned by getExportFields.
		return new String[] { "Label", "Description", "EntityTypeName", "HierarchyTypeId" };
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getExportFields(java.lang.String) */
	@Override
	public String[] getExportFields(String defaultLocale) throws InvocationTargetException
	{
		return new String[] { Messages.colName(defaultLocale),
			Messages.colDescription(defaultLocale),
			Messages.colRootEntity(defaultLocale),
			Messages.colType(defaultLocale) };
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.dao.AbstractJdbcDAO#getPojoClass() */
	@Override
	public Class<Hierarchy> getPojoClass()
	{
		return Hierarchy.class;
	}

	/* (non-Javadoc)
	 * @see com.ralnoro.dm.dao.AbstractJdbcDAO#asStringArray(java.util.List,
	 * java.lang.String, java.lang.String, java.util.Collection) */
	@Override
	public String[][] asStringArray(
		List<Hierarchy> exportList,
		String type,
		String defaultLocale,
		Collection<String> userGroups)
		throws InvocationTargetException, IllegalArgumentException, IllegalAccessException
	{

		// Every exported row is given its own hierarchy's type; an empty list, or a first
		// entry with no type id, exports nothing, not even headers.
		Integer aHierarchyTypeId = exportList.isEmpty() ? null : exportList.get(0)
			.getHierarchyTypeId();
		if (null == aHierarchyTypeId)
			return new String[0][];

		List<String[]> rows = new ArrayList<String[]>();
		// Loads every type, active or not, to find the name for each hierarchy's type id.
		List<HierarchyType> hierarchyTypes = hierarchyTypeDAO.list(
			false,
			0,
			Integer.MAX_VALUE,
			null,
			true,
			defaultLocale);
		// Indexes the types by id, so each hierarchy's type name costs one map lookup; a later
		// duplicate id replaces an earlier one.
		Map<Integer, HierarchyType> typesById = new HashMap<Integer, HierarchyType>();
		for (HierarchyType impl : hierarchyTypes)
		{
			typesById.put(impl.getId(), impl);
		}

		// The header row comes first, so two hierarchies give three rows of four columns.
		String[] headers = getExportFields(defaultLocale);
		rows.add(headers);
		for (ModelObject model : exportList)
		{
			Hierarchy hierarchy = (Hierarchy) model;
			String[] row = new String[headers.length];
			// Each cell is chosen by matching the column title, ignoring case, against the
			// localized names, so cells follow header order; a title that matches none leaves its
			// cell null.
			for (int idx = 0; idx < headers.length; idx++)
			{
				if (Messages.colName(defaultLocale).equalsIgnoreCase(headers[idx]))
				{
					row[idx] = hierarchy.getLabel();
				}
				else if (Messages.colDescription(defaultLocale).equalsIgnoreCase(headers[idx]))
				{
					row[idx] = hierarchy.getDescription();

				}
				else if (Messages.colRootEntity(defaultLocale).equalsIgnoreCase(headers[idx]))
				{
					row[idx] = hierarchy.getEntityName();

				}
				else if (Messages.colType(defaultLocale).equalsIgnoreCase(headers[idx]))
				{
					// Left empty if no listed type has this hierarchy's id.
					HierarchyType hierarchyType = typesById.get(hierarchy.getHierarchyTypeId());
					row[idx] = null != hierarchyType ? hierarchyType.getHierarchyType() : null;
				}
			}
			rows.add(row);
		}
		return rows.toArray(new String[rows.size()][]);
	}

	/**
	 * @param dmServer
	 *            the dmServer to set
	 */
	public void setDmServer(DMServer dmServer)
	{
		this.dmServer = dmServer;
	}

	/**
	 * @param hierarchyTypeDAO
	 *            the hierarchyTypeDAO to set
	 */
	public void setHierarchyTypeDAO(HierarchyTypeDAO hierarchyTypeDAO)
	{
		// Only asStringArray uses this DAO, to load the names of hierarchy types.
		this.hierarchyTypeDAO = hierarchyTypeDAO;
	}

}
