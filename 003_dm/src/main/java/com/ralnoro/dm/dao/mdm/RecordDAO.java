/*
 * Reads and writes master-data records by running named data services on a DM server and
 * translating between records and the server's data rows. Saves, moves and reverts first obtain a
 * staging id, then run their service with macros, and in a finally block close the matching
 * process-control row through JDBC with a success flag and message. Service names come from
 * templates filled with the lower-cased entity type. Input rows follow the order of the field
 * definitions the server reports, while output rows are read back by lower-cased column name
 * through builder subclasses. Export turns records into a header row plus string rows, with
 * columns in display order and labels in place of lookup ids.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.InterceptedByRemediationException;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.database.mdm.MDMPersistor;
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
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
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

/**
 * The data access object for {@link Record}s
 */
public class RecordDAO extends AbstractJdbcDAO<RecordImpl> {

	/**
	 * Every service call in this class goes through this server client. The four DAOs below supply
	 * entity types, data types, source systems and languages. All are injected through the setters
	 * and must be set before any method runs.
	 */
	private DMServer dmServer;
	private DataTypeDAO dataTypeDao;
	private EntityTypeDAO entityTypeDao;
	private LanguageDAO languageDao;
	private SourceSystemDAO sourceSystemDao;

	/**
	 * Templates containing {0} are filled by asJobNameFor with the entity type and lower-cased.
	 * RETIRE_RECORD and LOAD_RECORD have no placeholder and are passed to the server unchanged.
	 */
	private static final String SURVIVOR_Q = "mdm_query_survivor_{0}.ddf";
	private static final String CLUSTER_Q = "mdm_query_cluster_{0}.ddf";
	private static final String ADD_RECORD = "mrm_add_{0}.ddf";
	private static final String RETIRE_RECORD = "mdm_retire_entity.ddf";
	private static final String LOAD_RECORD = "mrm_query_edit.ddf";
	private static final String MOVE_RECORDS = "mrm_move_{0}_records.ddf";
	private static final String REVERT_MOVE = "mrm_revert_move_{0}.ddf";
	private static final String READ_REMEDIATION = "mrm_read_remediation_{0}.ddf";
	private static final String READ_WORKFLOW = "mrm_read_workflow_{0}.ddf";
	private static final String WRITE_TRANSIENT = "mrm_write_{0}.ddf";

	public RecordDAO() {
	}

	/**
	 * Records are not stored through a POJO persistor; every write and read goes through the data
	 * services below, so asking for one fails immediately.
	 */
	@Override
	public MDMPersistor<RecordImpl> getPojoPersistor() {
		throw new IllegalStateException("PojoPersistor is not supported for records");
	}

	@Override
	public String[] getExportProperties() {
		// TODO Implement
		return new String[] {};
	}

	@Override
	public String[] getExportFields(String defaultLocale) {
		// TODO Implement
		return new String[] {};
	}

	/**
	 * Similar to {@link DAO#asStringArray(Collection)} but uses an extra type
	 * string parameter.
	 * 
	 * @param exportList
	 *            list of records
	 * @param type
	 *            one of {@code table} or {@code entity}
	 */
	@Override
	public String[][] asStringArray(List<RecordImpl> exportList, final String type, String defaultLocale,
			Collection<String> userGroups) throws InvocationTargetException, IllegalArgumentException,
			IllegalAccessException {
		// With no records there is no entity type to derive columns from, so an empty table is
		// returned. Otherwise each lookup list is turned into an id-keyed map, so that id columns
		// can later be replaced by labels.
		if (exportList.isEmpty()) {
			return new String[0][];
		}

		List<EntityTypeDTO> entityTypes = entityTypeDao.getEntityTypes(defaultLocale, userGroups);
		Map<Integer, EntityTypeDTO> entityTypesMap = new HashMap<Integer, EntityTypeDTO>();
		for (EntityTypeDTO impl : entityTypes) {
			entityTypesMap.put(impl.getId(), impl);
		}
		List<SourceSystem> sources = sourceSystemDao.list(false, 0, Integer.MAX_VALUE, null, true, defaultLocale);
		Map<Integer, SourceSystem> sourcesMap = new HashMap<Integer, SourceSystem>();
		for (SourceSystem impl : sources) {
			sourcesMap.put(impl.getId(), impl);
		}
		List<Language> languages = languageDao.list(false, 0, Integer.MAX_VALUE, null, true, defaultLocale);
		Map<Integer, Language> languageMap = new HashMap<Integer, Language>();
		for (Language impl : languages) {
			languageMap.put(impl.getId(), impl);
		}

		// Get the entity type
		final EntityTypeDTO anEntityType = entityTypesMap.get(exportList.get(0).getEntityTypeId());
		if (null == anEntityType) {
			return new String[0][];

		}
		final EntityType entityTypeModel = entityTypeDao.getEntityTypeModel(anEntityType.getType(),defaultLocale);
		List<String[]> rows = new ArrayList<String[]>();

		// "entity" (any case) selects table display order; any other value selects cluster display
		// order.
		boolean isEntityType = "entity".equalsIgnoreCase(type);

		// Get the attributes in the right order
		SortedSet<AttributeTypeDTO> tableAttrs = new TreeSet<AttributeTypeDTO>(new Comparator<AttributeTypeDTO>() {

			// In entity mode, table order is compared first and ties are broken by attribute name.
			// If that comparison throws, the cluster order comparison is used instead, and if that
			// also throws the attributes compare as equal. Because a TreeSet drops elements that
			// compare equal, two attributes with the same order and the same name are kept only
			// once.
			public int compare(AttributeTypeDTO o1, AttributeTypeDTO o2) {

				if (isEntityType) {
					try {
						int result = getTableDisplayOrder(entityTypeModel, o1, defaultLocale).compareTo(
								getTableDisplayOrder(entityTypeModel, o2, defaultLocale));
						// Equal display orders fall back to the attribute name
						return result != 0 ? result : o1.getName().compareTo(o2.getName());
					} catch (InvocationTargetException e) {
					}
				}
				try {
					int result = getClusterDisplayOrder(entityTypeModel, o1, defaultLocale).compareTo(
							getClusterDisplayOrder(entityTypeModel, o2, defaultLocale));
					return result != 0 ? result : o1.getName().compareTo(o2.getName());
				} catch (InvocationTargetException e) {
				}

				return 0;
			}
		});

		// keep only attribute types that have a positive display order
		for (AttributeTypeDTO attrType : anEntityType.getAttributeTypesAsFlatList()) {
			// Only attributes with an effective order above zero become columns. For example, in
			// entity mode an attribute whose table order is 0 is left out even if its cluster
			// order is 4.
			Integer tableOrder = getTableDisplayOrder(entityTypeModel, attrType, defaultLocale);
			Integer clusterOrder = getClusterDisplayOrder(entityTypeModel, attrType, defaultLocale);
			if ((isEntityType && 0 < tableOrder) || (!isEntityType && 0 < clusterOrder)) {
				tableAttrs.add(attrType);
			}
		}

		// The array fixes the column order, which is used by both the header row and every data
		// row.
		AttributeTypeDTO[] attrs = (AttributeTypeDTO[]) tableAttrs.toArray(new AttributeTypeDTO[tableAttrs.size()]);

		// One date pattern per locale is used for both valid-from and valid-to.
		SimpleDateFormat localeDateFormat = new SimpleDateFormat(Messages.dateTimestampFormat(defaultLocale));

		// Build up the header row
		String[] headers = new String[attrs.length];
		for (int idx = 0; idx < attrs.length; idx++) {
			// Headers use attribute labels, while the cell lookup below matches attribute names.
			headers[idx] = attrs[idx].getLabel();
		}
		rows.add(headers);
		for (Iterator<RecordImpl> exportIter = exportList.iterator(); exportIter.hasNext();) {
			ModelObject model = exportIter.next();
			Record r = (Record) model;
			String[] row = new String[tableAttrs.size()];

			for (int idx = 0; idx < attrs.length; idx++) {

				Object o = r.getAttribute(attrs[idx]);

				// The entity type, source system and language columns hold ids, so the label for
				// each id is looked up in the maps built above. The two validity columns are taken
				// from the record's own dates rather than from the attribute value. Any other
				// value is written with toString, and a null value becomes an empty string.
				if (FIELDS.MDM_ENTITY_TYPE_ID.getField().equalsIgnoreCase(attrs[idx].getName())) {
					row[idx] = entityTypesMap.get(o).getLabel();
				} else if (FIELDS.MDM_SRC_SYS_ID.getField().equalsIgnoreCase(attrs[idx].getName())) {
					row[idx] = sourcesMap.get(o).getLabel();
				} else if (FIELDS.MDM_LANGUAGE_ID.getField().equalsIgnoreCase(attrs[idx].getName())) {
					row[idx] = languageMap.get(o).getLabel();
				} else if (FIELDS.MDM_VALID_FROM_DTTM.getField().equalsIgnoreCase(attrs[idx].getName())) {

					if (r.getValidFrom() != null) {
						String date = localeDateFormat.format(r.getValidFrom());
						row[idx] = date;
					} else {
						row[idx] = "";
					}

				} else if (FIELDS.MDM_VALID_TO_DTTM.getField().equalsIgnoreCase(attrs[idx].getName())) {
					if (r.getValidTo() != null) {
						String date = localeDateFormat.format(r.getValidTo());
						row[idx] = date;
					} else {
						row[idx] = "";
					}
				} else {
					row[idx] = null == o ? "" : o.toString();
				}
			}
			rows.add(row);
		}

		// Row 0 is the header, and rows 1..n follow the order of the export list.
		return rows.toArray(new String[rows.size()][]);
	}

	private Integer getTableDisplayOrder(EntityType entityTypeModel, AttributeTypeDTO anAttr, String defaultLocale)
			throws InvocationTargetException {

		// The override is used only when it is larger than the attribute's own table order. For
		// example, a base order of 3 with an override of 5 gives 5, while an override of 2 gives
		// 3. Retired attributes of the model are ignored, and the attributes are matched by id.
		// Without a model, the base order is returned as is.
		Integer order = anAttr.getTableDisplayOrder();
		Integer overrideDisplayOrder = null;
		if (entityTypeModel == null) {
			return order;
		}

		for (AttributeType attrType : entityTypeModel.getAttributes()) {

			// compare on id
			if (!attrType.isRetired()) {
				if ((attrType.getId().equals(anAttr.getId()))) {
					Integer sortOrder = entityTypeModel.getOverrideFor(attrType, AttributePresentation.DisplayOrder.TABLE);
					// Only override when the override is greater than the base order
					if (sortOrder != null && (order < sortOrder)) {
						overrideDisplayOrder = sortOrder;
						// The first non-retired match with a larger override wins and ends the
						// scan.
						break;
					}
				}
			}
		}

		if (overrideDisplayOrder != null) {
			return overrideDisplayOrder;
		} else {
			return order;

		}
	}

	private Integer getClusterDisplayOrder(EntityType entityTypeModel, AttributeTypeDTO anAttr, String defaultLocale)
			throws InvocationTargetException {

		// Same rule as getTableDisplayOrder, but using the cluster order and the CLUSTER override.
		// For example, a base of 1 with an override of 1 stays 1, because the override must be
		// strictly larger.
		Integer order = anAttr.getClusterDisplayOrder();
		Integer overrideDisplayOrder = null;
		if (entityTypeModel == null) {
			return order;
		}
		for (AttributeType attrType : entityTypeModel.getAttributes()) {
			if (!attrType.isRetired()) {
				// compare on id
				if ((attrType.getId().equals(anAttr.getId()))) {
					Integer sortOrder = entityTypeModel.getOverrideFor(attrType, AttributePresentation.DisplayOrder.CLUSTER);

					if (sortOrder != null && (order < sortOrder)) {
						overrideDisplayOrder = sortOrder;
						break;
					}
				}
			}
		}

		if (overrideDisplayOrder != null) {
			return overrideDisplayOrder;
		} else {
			return order;

		}
	}

	/**
	 * The workflow flag decides both macros: true gives IS_REMEDIATION_RECORD=N and
	 * IS_WORKFLOW_RECORD=Y, and false gives the reverse. Apart from that, this path matches save.
	 */
	public RecordImpl pluginSave(DfxPrincipal principal, RecordImpl record, String locale, Boolean isWorkflowContext)
			throws DataAccessException, IllegalArgumentException, InvocationTargetException, DMServerException {

		Integer stagingId = getStagingId(principal);
		Map<String, String> macros = new HashMap<String, String>();
		macros.put(FIELDS.IS_REMEDIATION_RECORD.getField(), (!isWorkflowContext) ? "Y" : "N");
		macros.put(FIELDS.IS_WORKFLOW_RECORD.getField(), (isWorkflowContext) ? "Y" : "N");
		macros.put(FIELDS.MDM_ENTITY_TYPE_ID.getField(), Integer.toString(record.getEntityTypeId()));
		macros.put(FIELDS.MDM_SRC_SYS_ID.getField(), Integer.toString(record.getSrcSysId()));
		macros.put(FIELDS.MDM_STAGING_ID.getField(), Integer.toString(stagingId));
		return addRecord(principal, record, locale, stagingId, macros);
	}

	@Override
	public RecordImpl save(DfxPrincipal principal, RecordImpl record, String locale) throws OptimisticLockException,
			DataAccessException, IllegalArgumentException, IllegalAccessException, InvocationTargetException,
			DMServerException {

		// A fresh staging id is drawn for every save. The same id is passed to the service as a
		// macro and later used to close the process-control row.
		Integer stagingId = getStagingId(principal);
		Map<String, String> macros = new HashMap<String, String>();
		macros.put(FIELDS.IS_REMEDIATION_RECORD.getField(), "N");
		macros.put(FIELDS.IS_WORKFLOW_RECORD.getField(), "N");
		macros.put(FIELDS.MDM_ENTITY_TYPE_ID.getField(), Integer.toString(record.getEntityTypeId()));
		macros.put(FIELDS.MDM_SRC_SYS_ID.getField(), Integer.toString(record.getSrcSysId()));
		macros.put(FIELDS.MDM_STAGING_ID.getField(), Integer.toString(stagingId));
		return addRecord(principal, record, locale, stagingId, macros);
	}

	private RecordImpl addRecord(DfxPrincipal principal, RecordImpl record, String locale, Integer stagingId,
			Map<String, String> macros) throws DMServerException, InvocationTargetException {
		String msg = null;
		String successFlg = "Y";
		RunDataJobResponse response;
		// The entity type DTO is fetched before the service runs, because it is needed to map the
		// output row back into a record.
		EntityTypeDTO et = entityTypeDao.getEntityTypeById(record.getEntityTypeId(), locale, principal.getGroups());
		String serviceName = asJobNameFor(ADD_RECORD, record.getEntityTypeName());

		// The server reports the input field definitions of the service, and asDataRow lays the
		// record's values out in exactly that order.
		DataJobParameters parmResponse = dmServer.getUnqualifiedDataServiceParameters(principal, serviceName);

		DataRow aRow = asDataRow(parmResponse.getInputFieldDefinitions(), record);
		try {
			response = dmServer.runService(principal, serviceName, parmResponse.getInputFieldDefinitions(),
					Arrays.asList(new DataRow[] { aRow }), macros);
			// A response with an output list that is present but empty means the service accepted
			// the input yet produced no record. This case is flagged N with a fixed message and
			// raised as InterceptedByRemediationException.
			if (null != response && null != response.getOutputDataRows() && (0 == response.getOutputDataRows().size())) {
				successFlg = "N";
				msg = "All Input Records Sent to Remediation";
				throw new InterceptedByRemediationException();
			}
		} 
		catch(InterceptedByRemediationException ibre)
		{
			// Rethrown unwrapped so that callers can tell remediation apart from a server failure.
			// Any other exception is wrapped in DMServerException, with its message recorded in
			// the process-control row.
			throw ibre;
		}
		catch (Exception e) {
			successFlg = "N";
			msg = e.getMessage();
			throw new DMServerException(e);
		} finally {
			// Runs on success and on failure alike, so the staging id's running process-control
			// row is always closed with the final flag and message.
			endProcessControl(stagingId, successFlg, msg);
		}
		// Only the first output row becomes the returned record; a null response gives null.
		return (response != null && !(response.getOutputDataRows().isEmpty())) ? 
				(RecordImpl) buildRecordFromFirstRow(et, response, locale) : null;
	}

	private DataRow asDataRow(final List<FieldDefinition> fields, final RecordImpl obj) throws DMServerException {
		// Preload the data types from the DAO
		try {
			// Called for its effect only, and its result is discarded. A failure here aborts
			// building the row.
			dataTypeDao.getDataTypes(null);
		} catch (InvocationTargetException ite) {
			throw new DMServerException(ite);
		}

		// One value is produced per field definition, in the same order. mdm_entity_type_id comes
		// from the record's type id, and every other field comes from the attribute of the same
		// name. Blank strings are sent as null. For example, the fields [mdm_entity_type_id, NAME]
		// with type 7 and a name of "  " give ["7", null].
		List<String> entityAttributes = new ArrayList<String>();
		for (FieldDefinition aField : fields) {
			if ("mdm_entity_type_id".equalsIgnoreCase(aField.getName())) {
				entityAttributes.add(Integer.toString(obj.getEntityTypeId()));
			} else {
				AttributeTypeDTO at = obj.getAttributeByName(aField.getName());
				String rawValue = dmServer.fromObject(obj.getAttribute(at));
				entityAttributes.add(StringUtils.isBlank(rawValue) ? null : rawValue);
			}
		}

		DataRow aRow = new DataRow(Arrays.asList(entityAttributes.toArray(new String[entityAttributes.size()])));
		return aRow;
	}

	private List<Record> buildRecordsFromDataRows(EntityTypeDTO type, RunDataJobResponse response)
			throws DMServerException {
		// The column-to-index map is built once per response and shared by the builders of all
		// rows.
		Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
		List<Record> entities = new ArrayList<Record>();
		for (DataRow row : response.getOutputDataRows()) {
			entities.add(buildRecordFromDataRow(type, row, fieldMap));
		}
		return entities;
	}

	private Record buildRecordFromFirstRow(EntityTypeDTO type, RunDataJobResponse response, final String locale)
			throws DMServerException {
		Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
		// Any further output rows are ignored.
		DataRow row = response.getOutputDataRows().get(0);
		return (row == null) ? null : buildRecordFromDataRow(type, row, fieldMap);
	}

	private Record buildRecordFromDataRow(EntityTypeDTO type, DataRow row, Map<String, Integer> fieldMap)
			throws DMServerException {
		RecordBuilder builder = new DataRowRecordBuilder(row, fieldMap);
		RecordImpl record = builder.buildRecord(type);
		// Comment and reason are optional output columns and are set only when the service returns
		// them. Like every field-map lookup in this class, the key is lower-cased.
		Integer commentIdx = fieldMap.get(FIELDS.MDM_COMMENT.field.toLowerCase());
		if (null != commentIdx) {
			record.setComment(row.getValue(commentIdx));
		}
		Integer reasonIdx = fieldMap.get(FIELDS.MDM_REASON.field.toLowerCase());
		if (null != reasonIdx) {
			record.setMemberReason(dmServer.getCharacterValue(row, reasonIdx));
		}
		return record;
	}

	@Override
	public void retire(DfxPrincipal principal, RecordImpl obj, Date effective, String locale)
			throws DMServerException {

		// The input values are ordered to match the three field definitions passed below: entity
		// id, entity type name, effective date.
		DataRow input = new DataRow(Arrays.asList(new String[] { Integer.toString(obj.getEntityId()),
				obj.getEntityTypeName(), dmServer.fromDate(effective) }));

		RunDataJobResponse response = dmServer.runService(principal, RETIRE_RECORD, Arrays.asList(new FieldDefinition[] {
				FIELDS.MDM_ENTITY_ID.asFieldDefinition(), FIELDS.MDM_ENTITY_TYPE.asFieldDefinition(),
				FIELDS.RETIRE_DTTM.asFieldDefinition() }), Arrays.asList(new DataRow[] { input }));
		// The first column of the first output row is the retirement date the server applied. It
		// is stored both as the record's valid-to date and as its MDM_VALID_TO_DTTM attribute, so
		// the two stay in step.
		if (response != null && response.getOutputDataRows() != null) {
			Date retiredDate = dmServer.getDateValue(response.getOutputDataRows().get(0), 0);
			obj.setValidTo(retiredDate);
			obj.setAttribute(obj.getAttributeByName("MDM_VALID_TO_DTTM"), retiredDate);
		}
	}

	public Record getEntityById(DfxPrincipal principal, EntityTypeDTO entityType, Integer entityId,
			Integer clusterId, String locale) throws DMServerException {

		// The order of the values must match the three field definitions passed to runService
		// below.
		DataRow input = new DataRow(Arrays.asList(new String[] {
				ObjectUtils.toString(entityId, null) /* mdm_entity_id */,
				ObjectUtils.toString(clusterId, null) /* mdm_entity_cluster_id */,
				ObjectUtils.toString(entityType.getId(), null) /* mdm_entity_type_id */}));

		RunDataJobResponse response = dmServer.runService(principal, LOAD_RECORD, Arrays.asList(new FieldDefinition[] {
				FIELDS.MDM_ENTITY_ID.asFieldDefinition(), FIELDS.MDM_ENTITY_CLUSTER_ID.asFieldDefinition(),
				FIELDS.MDM_ENTITY_TYPE_ID.asFieldDefinition() }), Arrays.asList(new DataRow[] { input }));

		// The load service returns one name/value row per attribute, not one wide row, so the
		// key-value builder is used. No rows means no record, and null is returned.
		if (null != response && !CollectionUtils.isEmpty(response.getOutputDataRows())) {
			return buildRecordFromKeyValues(entityType, response, locale);
		}
		return null;
	}

	/*
	 * Deal with two column output, key-value combo
	 */
	private RecordImpl buildRecordFromKeyValues(EntityTypeDTO type, RunDataJobResponse response, String locale)
			throws DMServerException {
		// Both the name column and the value column must be present in the output, because their
		// indexes are unboxed into ints.
		Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
		final int fieldIdx = fieldMap.get(FIELDS.MDM_ATTR_NAME.field.toLowerCase());
		final int valueIdx = fieldMap.get(FIELDS.MDM_ATTR_VALUE.field.toLowerCase());
		// Rows keyed by lower-cased attribute name
		final Map<String, DataRow> rawValues = new HashMap<String, DataRow>();

		for (DataRow aRow : response.getOutputDataRows()) {
			// Rows are keyed by lower-cased attribute name. A later row with the same name
			// replaces an earlier one. For example, the row ("MDM_Entity_ID", "42") is stored
			// under "mdm_entity_id".
			rawValues.put(aRow.getValue(fieldIdx).toLowerCase(), aRow);
		}

		// Every accessor reads the value column of the row named after the requested field or
		// attribute. An attribute counts as present only when a row with its name was returned.
		RecordBuilder builder = new RecordBuilder() {
			@Override
			Integer intValue(FIELDS field) {
				return dmServer.getIntegerValue(rawValues.get(field.field.toLowerCase()), valueIdx);
			}

			@Override
			Date dateValue(FIELDS field) {
				return dmServer.getDateValue(rawValues.get(field.field.toLowerCase()), valueIdx);
			}

			DataRow rowForField(String field) {
				return rawValues.get(field.toLowerCase());
			}

			@Override
			boolean hasAttribute(AttributeTypeDTO attr) {
				return null != rowForField(attr.getName());
			}

			@Override
			Serializable getValue(AttributeTypeDTO attr) {
				return fromField(rowForField(attr.getName()), valueIdx, attr.getDataTypeId());
			}
		};
		return builder.buildRecord(type);
	}

	public List<Record> search(DfxPrincipal principal, EntitySearchCriteria criteria) throws DMServerException {
		Map<String, String> macros = new HashMap<String, String>();
		// The user's groups are joined, upper-cased and comma-separated, into the MDM_USER_ROLES
		// macro. For example, the groups admin and users give "ADMIN,USERS".
		StringBuffer roleClause = new StringBuffer();
		boolean bFirst = true;
		for (String aRole : principal.getGroups()) {
			if (!bFirst) {
				roleClause.append(',');
			}
			roleClause.append(aRole.toUpperCase());
			bFirst = false;
		}
		macros.put("MDM_USER_ROLES", roleClause.toString());
		String serviceName = asJobNameFor(SURVIVOR_Q, criteria.getEntityType().getType());
		DataJobParameters parmResponse = dmServer.getUnqualifiedDataServiceParameters(principal, serviceName);

		// The input array is sized and indexed by the service's own field definitions. Positions
		// that no criterion fills stay null.
		Map<String, Integer> fieldMap = dmServer.getFieldMap(parmResponse.getInputFieldDefinitions());
		String[] fields = new String[parmResponse.getInputFieldDefinitions().size()];

		// mdm_entity_type_id is optional in the service input. The search_option, show_retired,
		// order_by and is_ascending inputs are required, because their indexes are unboxed
		// directly.
		if (null != fieldMap.get("mdm_entity_type_id")) {
			fields[fieldMap.get("mdm_entity_type_id")] = Integer.toString(criteria.getEntityType().getId());
		}
		fields[fieldMap.get("search_option")] = Integer.toString(criteria.getSearchOption());
		fields[fieldMap.get("show_retired")] = dmServer.fromBoolean(criteria.isRetiredSearch());
		fields[fieldMap.get("order_by")] = criteria.getSortField();
		fields[fieldMap.get("is_ascending")] = dmServer.fromBoolean(criteria.isAscending());

		String attribute = null;
		String rawValue;
		Object value;
		Integer idx;
		AttributeTypeDTO attrType;
		Map<String, String> queryAttributes = criteria.getBasicQueryAttributes();

		for (Iterator<String> iter = queryAttributes.keySet().iterator(); iter.hasNext();) {
			attribute = iter.next();
			rawValue = queryAttributes.get(attribute);
			value = null;
			// Criteria with a null value are skipped entirely.
			if (null == rawValue) {
				continue;
			}

			value = rawValue;
			idx = fieldMap.get(attribute.toLowerCase());
			attrType = criteria.getEntityType().getAttributeTypeByName(attribute);
			// Date attributes are sent as date-only strings and date-time attributes as dates,
			// before the value is formatted by the server client. The type conversion runs before
			// the field check, so a criterion with no matching input field is converted and then
			// dropped.
			if (DataType.isDate(attrType.getDataTypeId())) {
				// Date attributes are sent as date-only strings
				value = dmServer.asDateOnlyString(rawValue);
			} else if (DataType.isDateTime(attrType.getDataTypeId())) {
				// Date-time attributes are parsed into dates
				value = dmServer.toDate(rawValue);
			}
			if (null == idx) {
				continue;
			}

			fields[idx] = dmServer.fromObject(value);
		}
		// The service name is rebuilt from the same template and type as the parameter lookup
		// above, so both calls refer to the same service.
		RunDataJobResponse response = dmServer.runService(principal,
				asJobNameFor(SURVIVOR_Q, criteria.getEntityType().getType()),
				parmResponse.getInputFieldDefinitions(), Arrays
						.asList(new DataRow[] { new DataRow(Arrays.asList(fields)) }), macros);
		if (null != response && null != response.getOutputDataRows()) {
			return buildRecordsFromDataRows(criteria.getEntityType(), response);
		}
		return Collections.emptyList();
	}

	/**
	 * Surrogate for the set value mdm_staging_id default nextval;
	 * 
	 * @param principal
	 *            The logged on DFX principal
	 * @return The new staging id
	 * @throws DMServerException
	 */
	public Integer getStagingId(DfxPrincipal principal) throws DMServerException {

		// The staging sequence service is called with the sequence name MDM_STAGING, and the new
		// id is read from the MDM_STAGING_ID column of its first output row. If that column is
		// absent, null is returned.
		RunDataJobResponse response = dmServer.runService(principal, "mdm_get_staging_id.ddf", Arrays
				.asList(new FieldDefinition[] { FIELDS.SEQUENCE_NAME.asFieldDefinition() }), Arrays
				.asList(new DataRow[] { new DataRow(Arrays.asList("MDM_STAGING")) }), null);
		DataRow row = response.getOutputDataRows().get(0);
		Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
		String field = "MDM_STAGING_ID".toLowerCase();
		Integer idx = fieldMap.get(field);
		return (idx == null) ? null : dmServer.getIntegerValue(row, idx);
	}

	/**
	 * Marks the running process control entry of the staging id as finished.
	 * 
	 * @param stagingId
	 * @param successFlg
	 * @param msg
	 */

	public void endProcessControl(Integer stagingId, String successFlg, String msg) throws InvocationTargetException {
		// The end time uses the database server's own date-time function, so it is taken on the
		// database clock. Messages longer than 1000 characters are cut to their first 1000; for
		// example, a 1500-character error keeps characters 0 to 999. Only rows still marked
		// running are updated, so a repeated call for the same staging id changes nothing.
		String endDttm = getDbServerType().getDateTimeFunction();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("successFlg", successFlg);
		params.put("msg", ((msg != null) && (msg.length() > 1000)) ? msg.substring(0, 1000) : msg);
		params.put("stagingId", stagingId);
		getJdbcTemplate()
				.update(
						"UPDATE mdm_process_control SET process_running = 'N', process_success = :successFlg, process_msg = :msg, process_end_dttm = "
								+ endDttm + " WHERE mdm_staging_id=:stagingId AND process_running = 'Y' ", params);

	}

	public List<Record> move(DfxPrincipal principal, EntityTypeDTO entityType, List<Integer> entityIds, Integer clusterId,
			String comment) throws DMServerException, InvocationTargetException {

		DataRow[] inputs = new DataRow[entityIds.size()];
		int idx = 0;

		// One staging id covers the whole batch of moved entities.
		Integer stagingId = getStagingId(principal);
		String msg = null;
		String successFlg = "Y";
		String stagingIdStr = (stagingId != null) ? Integer.toString(stagingId) : null;

		// Each entity becomes one input row (entity id, target cluster, comment), matching the
		// three field definitions below. A null cluster id is sent as a null value.
		for (Integer entityId : entityIds) {
			String clusterIdStr = (clusterId != null) ? Integer.toString(clusterId) : null;
			inputs[idx++] = new DataRow(Arrays.asList(new String[] { Integer.toString(entityId), clusterIdStr, comment }));
		}

		Map<String, String> macros = new HashMap<String, String>();
		macros.put(FIELDS.MDM_ENTITY_TYPE_ID.getField(), Integer.toString(entityType.getId()));
		macros.put(FIELDS.MDM_ENTITY_TYPE.getField(), entityType.getType());
		macros.put(FIELDS.MDM_STAGING_ID.getField(), stagingIdStr);

		try {
			RunDataJobResponse response = dmServer.runService(principal, asJobNameFor(MOVE_RECORDS, entityType.getType()),
					Arrays.asList(
							new FieldDefinition[] { FIELDS.MOVE_ENTITY_ID.asFieldDefinition(),
									FIELDS.MOVE_TO_CLUSTER_ID.asFieldDefinition(), FIELDS.COMMENT.asFieldDefinition() }),
					Arrays.asList(inputs), macros);

			// The returned list holds the records produced by the move service. A null output list
			// gives an empty list, while the process-control row is still closed by the finally
			// block.
			if (null != response && null != response.getOutputDataRows()) {
				return buildRecordsFromDataRows(entityType, response);
			}
		} catch (Exception e) {
			successFlg = "N";
			msg = e.getMessage();
			throw new DMServerException(e);
		} finally {
			endProcessControl(stagingId, successFlg, msg);
		}
		return Collections.emptyList();
	}

	public List<Record> revertMove(DfxPrincipal principal, EntityTypeDTO entityType, List<Integer> entityIds, String comment)
			throws DMServerException, InvocationTargetException {

		// Follows the same staging and process-control pattern as move. The input rows carry only
		// the entity id and the comment, because the target cluster is not part of a revert.
		Integer stagingId = getStagingId(principal);
		String msg = null;
		String successFlg = "Y";

		List<DataRow> inputs = new ArrayList<DataRow>(entityIds.size());

		for (Integer entityId : entityIds) {
			inputs.add(new DataRow(Arrays.asList(new String[] { Integer.toString(entityId), comment })));
		}

		Map<String, String> macros = new HashMap<String, String>();
		macros.put(FIELDS.MDM_ENTITY_TYPE_ID.getField(), Integer.toString(entityType.getId()));
		macros.put(FIELDS.MDM_ENTITY_TYPE.getField(), entityType.getType());
		macros.put(FIELDS.MDM_STAGING_ID.getField(), Integer.toString(stagingId));

		try {
			RunDataJobResponse response = dmServer.runService(principal, asJobNameFor(REVERT_MOVE, entityType.getType()), Arrays
					.asList(
							new FieldDefinition[] { FIELDS.MOVE_ENTITY_ID.asFieldDefinition(), FIELDS.COMMENT.asFieldDefinition() }),
					inputs, macros);
			if (null != response && null != response.getOutputDataRows()) {
				return buildRecordsFromDataRows(entityType, response);
			}
		} catch (Exception e) {
			successFlg = "N";
			msg = e.getMessage();
			throw new DMServerException(e);
		} finally {
			endProcessControl(stagingId, successFlg, msg);
		}

		return Collections.emptyList();
	}

	public List<Record> getContributors(DfxPrincipal principal, EntityTypeDTO entityType, Integer clusterId,
			boolean showRetired) throws DMServerException {

		Map<String, String> macros = new HashMap<String, String>();
		// The cluster id is sent through String.valueOf, so a null id becomes the text "null". The
		// show-retired flag is sent as Y or N, using the string-typed SHOW_RETIRED definition.
		RunDataJobResponse response = dmServer.runService(principal, asJobNameFor(CLUSTER_Q, entityType.getType()),
				Arrays.asList(new FieldDefinition[] { FIELDS.MDM_CLUSTER_ID.asFieldDefinition(),
						FIELDS.MDM_CLUSTER_SHOW_RETIRED.asFieldDefinition() }), Arrays
						.asList(new DataRow[] { new DataRow(Arrays.asList(new String[] { String.valueOf(clusterId),
								(showRetired) ? "Y" : "N" })) }), macros);

		if (null != response && null != response.getOutputDataRows()) {
			// If a cluster has no active members, the query is run once more with retired members
			// included. Because that second call passes true, it cannot recurse again. It may
			// still return an empty list.
			if ((0 == response.getOutputDataRows().size()) && (!showRetired)) {
				return getContributors(principal, entityType, clusterId, true);
			} else {
				return buildRecordsFromDataRows(entityType, response);
			}
		}
		return Collections.emptyList();
	}

	public List<Record> readRemediation(DfxPrincipal principal, EntityTypeDTO entityType, Integer itemId)
			throws DMServerException {
		// Remediation items are read by item id. The workflow variant below reads by file name and
		// line number instead.
		return readTransientData(principal, entityType, asJobNameFor(READ_REMEDIATION, entityType.getType()), itemId);
	}

	private List<Record> readTransientData(DfxPrincipal principal, EntityTypeDTO entityType, String jobName, Integer itemId)
			throws DMServerException {

		Map<String, String> macros = new HashMap<String, String>();
		macros.put(FIELDS.ITEM_ID.getField(), Integer.toString(itemId));
		// No input fields or rows are sent; the item id reaches the service only as a macro.
		RunDataJobResponse response = dmServer.runService(principal, jobName, null, null, macros);
		if (null != response && null != response.getOutputDataRows()) {
			// Rows are built with the remediation builder, which defaults missing ids to 0.
			return buildRecordsFromRemediationRows(entityType, response);
		}
		return Collections.emptyList();
	}

	public List<Record> readWorkflow(DfxPrincipal principal, EntityTypeDTO entityType, String fileName, String lineNo)
			throws DMServerException {
		return readTransientData(principal, entityType, asJobNameFor(READ_WORKFLOW, entityType.getType()), fileName, lineNo);
	}

	private List<Record> readTransientData(DfxPrincipal principal, EntityTypeDTO entityType, String jobName, String fileName,
			String lineNo) throws DMServerException {

		Map<String, String> macros = new HashMap<String, String>();
		macros.put(FIELDS.FILENAME.getField(), fileName);
		macros.put(FIELDS.LINENO.getField(), lineNo);
		// The file name and line number are sent only as macros, and the output rows are built the
		// same way as for the item-id variant.
		RunDataJobResponse response = dmServer.runService(principal, jobName, null, null, macros);
		if (null != response && null != response.getOutputDataRows())

		{
			return buildRecordsFromRemediationRows(entityType, response);
		}

		return Collections.emptyList();
	}

	public String writeRemediation(DfxPrincipal principal, RecordImpl aRecord, String key) throws DMServerException {
		Map<String, String> macros = new HashMap<String, String>();
		String serviceName = asJobNameFor(WRITE_TRANSIENT, aRecord.getEntityTypeName());
		DataJobParameters parmResponse = dmServer.getUnqualifiedDataServiceParameters(principal, serviceName);
		// The service's inputs must include a record_key field. The key is written into the row
		// after the record values are laid out, so it replaces whatever value asDataRow put in
		// that position.
		Map<String, Integer> fieldMap = dmServer.getFieldMap(parmResponse.getInputFieldDefinitions());
		Integer keyIdx = fieldMap.get("record_key");
		DataRow aRow = asDataRow(parmResponse.getInputFieldDefinitions(), aRecord);
		aRow.getValues().set(keyIdx, key);
		RunDataJobResponse response = dmServer.runService(principal, serviceName, parmResponse
				.getInputFieldDefinitions(), Arrays.asList(new DataRow[] { aRow }), macros);

		if (null != response && null != response.getOutputDataRows()) {

			// The key is read from record_key in the first output row, using the output field map
			// rather than the input field map. A null output list gives null.
			fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());
			keyIdx = fieldMap.get("record_key");
			DataRow row = response.getOutputDataRows().get(0);
			return row.getValue(keyIdx);
		}

		return null;
	}

	private List<Record> buildRecordsFromRemediationRows(EntityTypeDTO type, RunDataJobResponse response)
			throws DMServerException {
		Map<String, Integer> fieldMap = dmServer.getFieldMap(response.getOutputFieldDefinitions());

		List<Record> entities = new ArrayList<Record>();
		for (DataRow row : response.getOutputDataRows()) {
			// Remediation rows may lack ids, so the entity id and the cluster id (read from
			// mdm_cluster_id) default to 0. For example, a row without an mdm_entity_id column
			// yields a record with id 0. The cluster id is set as the MDM_ENTITY_CLUSTER_ID
			// attribute.
			RecordBuilder builder = new DataRowRecordBuilder(row, fieldMap) {
				@Override
				protected RecordImpl doBuildRecord(EntityTypeDTO type) {

					int entityId = defaultId(FIELDS.MDM_ENTITY_ID);
					RecordImpl record = new RecordImpl(Integer.valueOf(entityId), type);
					record.setAttribute(type.getAttributeTypeByName("MDM_ENTITY_ID"), entityId);
					record.setAttribute(type.getAttributeTypeByName("MDM_ENTITY_CLUSTER_ID"), defaultId(FIELDS.MDM_CLUSTER_ID));

					return record;
				}

				private int defaultId(FIELDS field) {
					Integer id = intValue(field);
					return (id == null) ? 0 : id.intValue();
				}
			};
			entities.add(builder.buildRecord(type));
		}
		return entities;
	}

	@Override
	protected Comparator<RecordImpl> makePropertyComparator(final String property, boolean isAscending) {
		// Sorts by the value of the attribute whose name is the property, cast to Comparable.
		// Descending order is produced by negating the ascending comparator.
		Function<Comparable, RecordImpl> fn = new Function<Comparable, RecordImpl>() {

			public Comparable eval(RecordImpl obj) {
				AttributeTypeDTO attr = obj.getAttributeByName(property);
				return (Comparable) obj.getAttribute(attr);
			}
		};

		Comparator<RecordImpl> comparator = ObjectUtils.appliedComparator(fn);
		return isAscending ? comparator : ObjectUtils.negate(comparator);
	}
	
	protected String asJobNameFor(String template,String entityType)
	{
		String value = null;
		// Fills {0} with the entity type and lower-cases the whole name. For example, the template
		// mrm_add_{0}.ddf with the type Customer gives mrm_add_customer.ddf. If either argument is
		// null, the result is null.
		if ((template != null) && (entityType != null)) {
			value = MessageFormat.format(template, new Object[] {entityType}).toLowerCase();
			return value;
		} 
		return value;
	}

	/**
	 * Each constant holds a column name, a server field type and a size, used to build field
	 * definitions and to look up columns. getField upper-cases the name, so "mdm_valid_to_dttm" is
	 * sent as MDM_VALID_TO_DTTM, while lookups use field.toLowerCase(). SHOW_RETIRED and
	 * MDM_CLUSTER_SHOW_RETIRED share the column name SHOW_RETIRED but differ in type: BOOLEAN
	 * versus a one-character STRING.
	 */
	private static enum FIELDS {
		MDM_ENTITY_TYPE("MDM_ENTITY_TYPE", FieldType.STRING, 23), MDM_ATTR_NAME("MDM_ATTR_NAME", FieldType.STRING, 100), MDM_ATTR_VALUE(
				"MDM_ATTR_VALUE", FieldType.STRING, 100), MDM_VALID_FROM_DTTM("MDM_VALID_FROM_DTTM", FieldType.DATE, 0), MDM_VALID_TO_DTTM(
				"mdm_valid_to_dttm", FieldType.DATE, 0), SEARCH_OPTION("SEARCH_OPTION", FieldType.STRING, 15), SHOW_RETIRED(
				"SHOW_RETIRED", FieldType.BOOLEAN, 0), QUERY_CLAUSE("QUERYCLAUSE", FieldType.STRING, 200), MDM_CLUSTER_ID(
				"mdm_cluster_id", FieldType.INTEGER, 0), MDM_ENTITY_CLUSTER_ID("mdm_entity_cluster_id", FieldType.INTEGER, 0), MDM_CLUSTER_SHOW_RETIRED(
				"SHOW_RETIRED", FieldType.STRING, 1), MDM_RETIRED_BY("MDM_RETIRED_BY", FieldType.STRING, 100), MDM_ENTITY_ID(
				"mdm_entity_id", FieldType.INTEGER, 0), CLUSTER_NAME("MDM_ENTITY_CLUSTER_NAME", FieldType.STRING, 50), MDM_ENTITY_TYPE_ID(
				"MDM_ENTITY_TYPE_ID", FieldType.INTEGER, 0), MDM_WORKFLOW_ID("MDM_WORKFLOW_ID", FieldType.STRING, 100), MDM_WORKFLOW_NAME(
				"MDM_WORKFLOW_NAME", FieldType.STRING, 200), MDM_ORIG_ENTITY_ID("MDM_ORIGINAL_ENTITY_ID", FieldType.INTEGER, 0), MOVE_ENTITY_ID(
				"MOVE_ENTITY_ID", FieldType.INTEGER, 0), MOVE_TO_CLUSTER_ID("MOVE_TO_CLUSTER_ID", FieldType.INTEGER, 0), RETIRE_DTTM(
				"RETIRE_DTTM", FieldType.DATE, 0), COMMENT("COMMENT", FieldType.STRING, 200), MDM_COMMENT("MDM_COMMENT",
				FieldType.STRING, 200), MDM_REASON("MDM_REASON", FieldType.STRING, 1), ITEM_ID("ITEM_ID", FieldType.INTEGER, 10), FILENAME(
				"FILENAME", FieldType.STRING, 450), LINENO("LINENO", FieldType.STRING, 50), IS_REMEDIATION_RECORD(
				"IS_REMEDIATION_RECORD", FieldType.STRING, 1),
				IS_WORKFLOW_RECORD(
				"IS_WORKFLOW_RECORD", FieldType.STRING, 1),
				MDM_SRC_SYS_ID("MDM_SRC_SYS_ID", FieldType.INTEGER, 0), MDM_SRC_SYS_REC_ID(
				"MDM_SRC_SYS_REC_ID", FieldType.STRING, 200), MDM_LANGUAGE_ID(
				"MDM_LANGUAGE_ID", FieldType.INTEGER, 0), SEQUENCE_NAME("SEQUENCE_NAME", FieldType.STRING, 15), MDM_STAGING_ID("MDM_STAGING_ID",
				FieldType.INTEGER, 0), KEY_ONLY("KEY_ONLY", FieldType.STRING, 1);

		private final String field;
		private final FieldType type;
		private final int size;

		FIELDS(String field, FieldType type, int size) {
			this.field = field;
			this.type = type;
			this.size = size;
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
		 * The definition uses the upper-cased name, the type and the size. A size of 0 is passed
		 * through as is for the non-string types.
		 */
		public FieldDefinition asFieldDefinition() {
			return new FieldDefinition(getField(), getType(), getSize());
		}
	};
	
	/**
	 * Injection setters for the collaborators used throughout the DAO.
	 */
	public void setDmServer(DMServer dmServer) {
		this.dmServer = dmServer;
	}

	public void setDataTypeDAO(DataTypeDAO DataTypeDao) {
		this.dataTypeDao = DataTypeDao;
	}

	public void setEntityTypeDAO(EntityTypeDAO entityTypeDao) {
		this.entityTypeDao = entityTypeDao;
	}

	public void setSourceSystemDAO(SourceSystemDAO sourceSystemDao) {
		this.sourceSystemDao = sourceSystemDao;
	}

	public void setLanguageDAO(LanguageDAO languageDao) {
		this.languageDao = languageDao;
	}

	/*
	 * Utility for record Builders
	 */
	private abstract class RecordBuilder {
		/**
		 * The accessors abstract over where values come from, either a wide data row or name/value
		 * rows. buildRecord uses them in a fixed sequence: the entity id through doBuildRecord,
		 * then the valid-from date, then the valid-to date, then the attributes and their
		 * children.
		 */
		abstract Integer intValue(FIELDS field);

		abstract Date dateValue(FIELDS field);

		abstract boolean hasAttribute(AttributeTypeDTO attr);

		abstract Serializable getValue(AttributeTypeDTO attr);

		/**
		 * The attribute's data type id decides the conversion: date and date-time values become
		 * Date, booleans become Boolean, integers become Integer, and reals become BigDecimal. Any
		 * other type keeps the raw string.
		 */
		protected Serializable fromField(DataRow aRow, int idx, Integer typeId) {
			String value = aRow.getValue(idx);
			if (DataType.isDate(typeId) || DataType.isDateTime(typeId)) {
				return dmServer.toDate(value);
			}

			else if (DataType.isBoolean(typeId)) {
				return dmServer.toBoolean(value);
			}

			else if (DataType.isInteger(typeId)) {
				return dmServer.toInteger(value);
			}

			else if (DataType.isReal(typeId)) {
				return dmServer.toBigDecimal(value);
			}

			else {
				return value;
			}
		}

		RecordImpl buildRecord(EntityTypeDTO type) throws DMServerException {
			// nowProcessing records which fixed field was being read, so that the debug log on
			// failure can name it. It is reset to null before the attribute loop.
			FIELDS nowProcessing = null;
			try {
				nowProcessing = FIELDS.MDM_ENTITY_ID;
				RecordImpl results = doBuildRecord(type);
				nowProcessing = FIELDS.MDM_VALID_FROM_DTTM;

				results.setValidFrom(dateValue(FIELDS.MDM_VALID_FROM_DTTM));
				nowProcessing = FIELDS.MDM_VALID_TO_DTTM;

				results.setValidTo(dateValue(FIELDS.MDM_VALID_TO_DTTM));
				nowProcessing = null;

				Logger.getLogger(getClass()).debug("Setting attributes");
				for (AttributeTypeDTO attr : type.getAttributeTypes()) {

					// The entity id attribute is never overwritten here, because doBuildRecord has
					// already set it. The cluster id is set only when its value is non-null, so a
					// subclass default such as 0 survives an empty column. If the entity type id
					// is not among the returned columns, it is filled from the type itself.
					if (hasAttribute(attr)) {
						if (attr.getName().equalsIgnoreCase(FIELDS.MDM_ENTITY_CLUSTER_ID.field)
								&& null != getValue(attr)) {
							results.setAttribute(attr, getValue(attr));
						} else if (!attr.getName().equalsIgnoreCase(FIELDS.MDM_ENTITY_ID.field)
								&& !attr.getName().equalsIgnoreCase(FIELDS.MDM_ENTITY_CLUSTER_ID.field)) {
							results.setAttribute(attr, getValue(attr));
						}
					} else {
						if (attr.getName().equalsIgnoreCase(FIELDS.MDM_ENTITY_TYPE_ID.field))
							results.setAttribute(attr, type.getId());
					}
					// Insure that children are accounted for
					for (AttributeTypeDTO childAttr : attr.getChildren()) {
						if (hasAttribute(childAttr)) {
							results.setAttribute(childAttr, getValue(childAttr));
						}
					}
				}
				return results;

			} catch (Throwable th) {
				Logger.getLogger(getClass()).debug(
						"Error in buildRecord; Last attribute processed: "
								+ ((null == nowProcessing) ? "<no data>" : nowProcessing.toString()));
				throw new DMServerException(th);
			}
		}

		/**
		 * The default builder takes the record id from MDM_ENTITY_ID, which may be null if the
		 * column is absent, and also stores that id as an attribute.
		 */
		protected RecordImpl doBuildRecord(EntityTypeDTO type) {
			Integer entityId = intValue(FIELDS.MDM_ENTITY_ID);

			RecordImpl r = new RecordImpl(entityId, type);
			r.setAttribute(type.getAttributeTypeByName("MDM_ENTITY_ID"), entityId);

			return r;
		}
	}

	/**
	 * Reads a single wide row, resolving each field or attribute through the lower-cased column
	 * map. Any column that is missing yields null and counts as absent.
	 */
	private class DataRowRecordBuilder extends RecordBuilder {
		private DataRow row;
		private Map<String, Integer> fieldMap;

		public DataRowRecordBuilder(DataRow row, Map<String, Integer> fieldMap) {
			this.row = row;
			this.fieldMap = fieldMap;
		}

		@Override
		Integer intValue(FIELDS field) {
			Integer idx = fieldMap.get(field.field.toLowerCase());
			return (idx == null) ? null : dmServer.getIntegerValue(row, idx);
		}

		@Override
		Date dateValue(FIELDS field) {
			Integer idx = fieldMap.get(field.field.toLowerCase());
			return (idx == null) ? null : dmServer.getDateValue(row, idx);
		}

		@Override
		boolean hasAttribute(AttributeTypeDTO attr) {
			return fieldMap.get(attr.getName().toLowerCase()) != null;
		}

		@Override
		Serializable getValue(AttributeTypeDTO attr) {
			Integer idx = fieldMap.get(attr.getName().toLowerCase());
			return (idx == null) ? null : fromField(row, idx.intValue(), attr.getDataTypeId());
		}
	}

	@Override
	public Class<RecordImpl> getPojoClass() {
		return RecordImpl.class;

	}
}
