/*
 * Loads, saves, retires and exports source systems together with their entity type sources, source
 * tools and tool group associations. The list method reads a page of source systems, then
 * attachEntityTypeSources and attachTools read the child rows and attach each one to its parent by
 * ID. Rows whose parent is not in the page are dropped. The save method writes each parent before
 * its children so that new children can take the parent's fresh ID. The retire method deactivates
 * the children, then the source system, then reloads the children. The asStringArray method needs
 * setEntityTypeDAO to have been called first.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.dao.OptimisticLockException;
import com.ralnoro.dm.database.QueryBundle;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.dms.DMServerException;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.EntityTypeSource;
import com.ralnoro.dm.mdm.model.Retireable;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.SourceTool;
import com.ralnoro.dm.mdm.model.SourceToolGroup;
import com.ralnoro.dm.model.ModelObject;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.springframework.dao.DataAccessException;

/**
 * DAO object for the source system.
 */

public class SourceSystemDAO extends AbstractJdbcDAO<SourceSystem> {

	private static final int TEMPORARY_ID_BASE = -1000; // IDs at or below this value are temporary IDs of unsaved objects.
	/**
	 * Used only by asStringArray to turn entity type IDs into labels; it stays null until
	 * setEntityTypeDAO is called.
	 */
	private EntityTypeDAO entityTypeDao;
	
	/** mdm persistor for source system */
	private final MDMPersistor<SourceSystem> sourceSystemPersistor = new MDMPersistor<SourceSystem>(SourceSystem.class);

	/**
	 * Get the source system persistor.
	 * 
	 * @return the source system persistor.
	 */
	@Override
	protected MDMPersistor<SourceSystem> getPojoPersistor()
	{
		return sourceSystemPersistor;
	}

	/** mdm persistor for entity type source table */
	private final MDMPersistor<EntityTypeSource> entityTypeSourcePersistor = new MDMPersistor<EntityTypeSource>(EntityTypeSource.class);
	/** mdm persistor for source tool table */
	private final MDMPersistor<SourceTool> sourceToolPersistor = new MDMPersistor<SourceTool>(SourceTool.class);
	/** mdm persistor for source tool group table */
	private final MDMPersistor<SourceToolGroup> sourceToolGroupPersistor = new MDMPersistor<SourceToolGroup>(SourceToolGroup.class);

	/** {@inheritDoc} */
	@Override
	public String[] getExportProperties() {
		return new String[] { "Label", "Description", "Path" };
	}
	@Override
	public String[] getExportFields(String defaultLocale){
		// The order of these localized headers sets the export column order, and asStringArray
		// maps each header back to a property by case-insensitive text comparison, so a new column
		// needs an entry here and a matching branch there.
		return new String[] { Messages.colDisplayName(defaultLocale),
				Messages.colDescription(defaultLocale),
				Messages.colEntities(defaultLocale),
				Messages.colValidFrom(defaultLocale),
				Messages.colValidTo(defaultLocale),
				Messages.colContactPerson(defaultLocale),
				Messages.colSourceSystemPath(defaultLocale)};
	}
	/** {@inheritDoc} */
	@Override
	public Class<SourceSystem> getPojoClass() {
		return SourceSystem.class;
	}

	/** {@inheritDoc} */
	@Override
	public List<SourceSystem> list(boolean activeOnly, int start, int count, String sortProperty, boolean ascending, String locale) throws InvocationTargetException {
		// A LinkedHashMap keeps the page and sort order from super.list while allowing lookup by
		// ID when children are attached; a repeated ID keeps its first position but holds the last
		// object.
		Map<Integer, SourceSystem> SourceSystemById = new LinkedHashMap<Integer, SourceSystem>();
		for (SourceSystem ss : super.list(activeOnly, start, count, sortProperty, ascending, locale)) {
			SourceSystemById.put(ss.getId(), ss);
		}

		attachEntityTypeSources(SourceSystemById, locale);

		return new ArrayList<SourceSystem>(SourceSystemById.values());
	}

	/**
	 * Attach Entity type source to Source System.
	 * 
	 * @param SourceSystemById source system ID map.
	 * @param locale the locale for the labels.
	 * @throws InvocationTargetException holder for internal exceptions.
	 */
	private void attachEntityTypeSources(Map<Integer, SourceSystem> SourceSystemById, String locale) throws InvocationTargetException {
		entityTypeSourcePersistor.setLocale(locale);
		
		Map<Integer, EntityTypeSource> etsById = new HashMap<Integer, EntityTypeSource>();
		// No source system IDs are passed to doList, so it returns child rows for every source
		// system; only rows whose source system is in the map are kept and attached.
		for (EntityTypeSource ets : doList(true, entityTypeSourcePersistor)) {
			SourceSystem ssId = SourceSystemById.get(ets.getSourceSystemId());
			if (null != ssId) {
				etsById.put(ets.getId(), ets);
				ssId.getEntityTypeSources().add(ets);
			}
		}

		// Only the entity type sources kept above are passed on, so tools under a dropped entity
		// type source are dropped as well.
		attachTools(etsById, locale);
	}

	/**
	 * Attach tools and tool group associations to entity type sources.
	 * 
	 * @param entityTypeSourceById entity type source ID map.
	 * @param locale the locale for the labels.
	 * @throws InvocationTargetException holder for internal exceptions.
	 */
	private void attachTools(Map<Integer, EntityTypeSource> entityTypeSourceById, String locale) throws InvocationTargetException {
		sourceToolPersistor.setLocale(locale);
		
		Map<Integer, SourceTool> toolsById = new HashMap<Integer, SourceTool>();
		for (SourceTool i : doList(true, sourceToolPersistor)) {
			EntityTypeSource entSrcId = entityTypeSourceById.get(i.getEntityTypeSrcId());
			if (null != entSrcId) {
				toolsById.put(i.getId(), i);
				entSrcId.getTools().add(i);
			}
		}
		// A group association refers to a tool by its associated ID, but it is attached to that
		// tool's entity type source rather than to the tool, and only when the tool was kept
		// above.
		for (SourceToolGroup i : doList(true, sourceToolGroupPersistor)) {
			SourceTool tool = toolsById.get(i.getAssociatedId());
			if (null != tool) {
				EntityTypeSource entSrcId = entityTypeSourceById.get(tool.getEntityTypeSrcId());
				if (null != entSrcId) {
					entSrcId.addToolGroupAssociation(i);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public SourceSystem save(DfxPrincipal principal, SourceSystem obj, String locale) throws OptimisticLockException, DataAccessException, IllegalArgumentException, IllegalAccessException,
			InvocationTargetException, DMServerException {
		
		// On this early return the children are never examined, so changes to them are written
		// only when the source system itself is dirty or has no ID yet.
		if (!obj.isDirty() && null != obj.getId()) {
			return obj;
		}
		
		// Saving the source system first gives obj its database ID, which new entity type sources
		// take below.
		super.save(principal, obj, locale);
		
		for (EntityTypeSource ets : obj.getEntityTypeSources()) {
			// Remove any temporary ID for a new object
			if (null != ets.getId() && TEMPORARY_ID_BASE >= ets.getId()) {
				ets.setId(null);
			}
			// A null or zero source system ID marks a child created under this source system
			// before it had an ID.
			if (null == ets.getSourceSystemId() || 0 == ets.getSourceSystemId()) {
				ets.setSourceSystemId(obj.getId());
			}
				
			// The entity type source is saved before its tools so that ets.getId() is set when new
			// tools are linked to it.
			doSave(ets,entityTypeSourcePersistor, locale);
			for (SourceTool tool : ets.getTools()) {
				Integer tempId = null;
				// For example, a tool with ID -1003 has its ID cleared before saving, and -1003 is
				// kept in tempId so that associations pointing at it can be repointed once the
				// real ID is known.
				if (null != tool.getId() && TEMPORARY_ID_BASE >= tool.getId()) {
					tempId = tool.getId();
					// Remove any temporary ID for a new object
					tool.setId(null);
				}
				// A null, zero or negative parent ID marks a tool added in memory under this
				// entity type source.
				if (null == tool.getEntityTypeSrcId() || 0 >= tool.getEntityTypeSrcId()) {
					//If an item was added and then deleted without saving, then don't save it, just go to the next one
					if (tool.getRetirementPending() && (null == tool.getId() || TEMPORARY_ID_BASE >= tool.getId())) {
						continue;
					}
					tool.setEntityTypeSrcId(ets.getId());
					tool.setDirty(true);
				} else {
					// For a tool that already has a parent, an ID that is missing (including one
					// cleared above) together with a pending retirement means it never reached the
					// database, so nothing is written.
					if (null == tool.getId() || TEMPORARY_ID_BASE >= tool.getId()) {
						//If an item was added and then deleted without saving, then don't save it, just go to the next one
						if (tool.getRetirementPending()) {
							continue;
						}
					}
				}

				// If the mark is there to retire the tool, retire it instead of saving it
				if (tool.getRetirementPending()) {
					// The retirement runs as an update, and the row is then read back so the
					// validTo value set in the database is copied onto the in-memory tool.
					QueryBundle query = sourceToolPersistor.getRetireQuery(tool,  null, getDbServerType().getDateTimeFunction());
					getJdbcTemplate().update(query.getSql(), query.getParams());
					query = sourceToolPersistor.getPostRetireQuery(tool);
					SourceTool returned = (SourceTool) getJdbcTemplate().queryForObject(query.getSql(), query.getParams(), sourceToolPersistor);
					((Retireable)tool).setValidTo(((Retireable)returned).getValidTo());
					tool.setDirty(false);
				} else {
					doSave(tool,sourceToolPersistor, locale);
				}
				// If the ID was temporary, we need to push the real ID onto the toolGroupAssoc
				if (null != tempId) {
					// If tool -1003 was saved as ID 57, every association recorded with -1003 now
					// points to 57, and this happens before the associations are saved below.
					for (SourceToolGroup toolAssoc : ets.getToolGroupAssociationById(tempId)) {
						toolAssoc.setAssociatedId(tool.getId());
					}
				}
			}
			
			for (SourceToolGroup toolAssoc : ets.getToolGroupAssociations()) {
				
				// Associations use an ID of zero, not a negative temporary ID, to mark that they
				// are new.
				if (null != toolAssoc.getId() && 0 == toolAssoc.getId()) {
					toolAssoc.setId(null);
				}
				
				if (null == toolAssoc.getContextId() || 0 == toolAssoc.getContextId()) {
					toolAssoc.setContextId(obj.getId());
				}
				
				// Associations are saved last so that they carry the real tool IDs pushed in
				// above.
				doSave(toolAssoc, sourceToolGroupPersistor, locale);
			}
		}
		
		return obj;
	}

	/** {@inheritDoc} */
	@Override
	public void retire(DfxPrincipal principal, SourceSystem obj, Date effective, String locale)
	throws OptimisticLockException, IllegalArgumentException, IllegalAccessException, InvocationTargetException, DMServerException {
		
		QueryBundle query;
		
		// For each entity type source, the tool group access rows are deactivated first, then its
		// tools are retired, then the entity type source itself is deactivated.
		for (EntityTypeSource ets : obj.getEntityTypeSources()) {
			for (SourceToolGroup toolAssoc : ets.getToolGroupAssociations()) {
				
				Integer toolAssocId = toolAssoc.getId();
				Map<String, Integer> params = new HashMap<String, Integer>();
				params.put("toolAssocId",toolAssocId);
				// Sets MDM_ACTIVE to 'N' on the access rows of this tool group association, using
				// the named parameter from the map.
				getJdbcTemplate().update("UPDATE MDM_SRC_SYS_TOOL_ACCESS set MDM_ACTIVE='N' where SRC_SYS_TOOL_GROUP_ID=:toolAssocId",params);
				
			}
			for (SourceTool tool : ets.getTools()) {
				
				query = sourceToolPersistor.getRetireQuery(tool,  null, getDbServerType().getDateTimeFunction());
				getJdbcTemplate().update(query.getSql(), query.getParams());
				query = sourceToolPersistor.getPostRetireQuery(tool);
				// As in save, the validTo value is read back from the database, but here the dirty
				// flag is left unchanged.
				SourceTool returned = (SourceTool) getJdbcTemplate().queryForObject(query.getSql(), query.getParams(), sourceToolPersistor);
				((Retireable)tool).setValidTo(((Retireable)returned).getValidTo());

			}
			
			Integer etsId = ets.getId();
			Map<String, Integer> params = new HashMap<String, Integer>();
			params.put("etsId",etsId);
			getJdbcTemplate().update("UPDATE MDM_ENTITY_TYPE_SRC set MDM_ACTIVE='N' where ENTITY_TYPE_SRC_ID=:etsId",params);
		}
		
		// Get the SourceSystem retired
		super.retire(principal, obj, effective, locale);
		
		// Reload from database
		Map<Integer, SourceSystem> sourceSystemsById = new HashMap<Integer, SourceSystem>();
		// The children are cleared and attached again from the database, so obj reflects the
		// stored state after retirement rather than the in-memory children.
		sourceSystemsById.put(obj.getId(), obj);
		obj.clearEntityTypeSources();
		attachEntityTypeSources(sourceSystemsById, locale);
		
	}
	
	@Override
	public String[][] asStringArray(List<SourceSystem> exportList,String type,String defaultLocale, Collection<String> userGroups) throws InvocationTargetException, IllegalArgumentException, IllegalAccessException {
		
		//initialize all entity type label in memory
		List<EntityType> entityTypes = entityTypeDao.list(true, 0, Integer.MAX_VALUE, null, true, defaultLocale);
		// Every entity type, since the count passed is Integer.MAX_VALUE, is indexed by ID. This
		// lookup runs before the empty check, so the DAO must be set even when the export list is
		// empty.
		Map<Integer ,EntityType> entityTypesMap = new HashMap<Integer, EntityType>();
		for(EntityType impl : entityTypes){
			entityTypesMap.put(impl.getId(), impl);
		}
		
		if (exportList.isEmpty()) {
			// An empty export list gives zero rows, with no header row.
			return new String[0][];
		}

		List<String[]> rows = new ArrayList<String[]>();

		String[] headers = getExportFields(defaultLocale);
		
		// The header row comes first, so three source systems give four rows.
		rows.add(headers);

		for (ModelObject model : exportList) {
			
			SourceSystem r = (SourceSystem) model;
			
			// Each cell is filled by matching its header text against each localized column name
			// in turn, and a header that matches none stays null.
			String[] row = new String[headers.length];
			
			for (int idx = 0; idx < headers.length; idx++) {
				if(Messages.colDisplayName(defaultLocale).equalsIgnoreCase(headers[idx])){
					row[idx] = (r.getLabel() != null ? r.getLabel() : "");
				}else if(Messages.colDescription(defaultLocale).equalsIgnoreCase(headers[idx])){
					row[idx] = (r.getDescription() != null ? r.getDescription() : "");
				}else if(Messages.colEntities(defaultLocale).equalsIgnoreCase(headers[idx])){
					// The labels come back already sorted, so types labelled "Product" and
					// "Customer" give "Customer, Product".
					row[idx] = StringUtils.join(getsourceSystemEntityTypeLabels(r, entityTypesMap),", ");
				}else if(Messages.colValidFrom(defaultLocale).equalsIgnoreCase(headers[idx])){
					row[idx] = (r.getValidFrom() != null ? r.getValidFrom().toString() : "");
				}else if(Messages.colValidTo(defaultLocale).equalsIgnoreCase(headers[idx])){
					row[idx] = (r.getValidTo() != null ? r.getValidTo().toString() : "");
				}else if(Messages.colContactPerson(defaultLocale).equalsIgnoreCase(headers[idx])){
					row[idx] = (r.getContact() != null ? r.getContact() : "");
				}else if(Messages.colSourceSystemPath(defaultLocale).equalsIgnoreCase(headers[idx])){
					row[idx] = (r.getPath() != null ? r.getPath() : "");
				}
			}
			rows.add(row);
		}
		
		return rows.toArray(new String[rows.size()][]);
	}
	
	/**
	 * Collects the labels of entity types whose entity type source is active ('Y') and has pull
	 * option 'Y'. Sources whose entity type ID is not in the map are skipped, the labels are
	 * sorted, and a null source system gives an empty list.
	 */
	private List<String> getsourceSystemEntityTypeLabels(SourceSystem s, Map<Integer ,EntityType> entityTypesMap){
		List<String> entityTypeLabels = new ArrayList<String>();
		if( s != null ){
			for (EntityTypeSource ets : s.getEntityTypeSources()) {
				//Output only entity types of active entity type sources with pull option 'Y'.
				if(null != ets.getEntityTypeId() && ets.getIsActive() == 'Y' && ets.getPullOption() == 'Y'){
					EntityType et = entityTypesMap.get(ets.getEntityTypeId());
					if(et != null){
						entityTypeLabels.add(et.getLabel());
					}
				}
			}
			Collections.sort(entityTypeLabels);
		}
		
		return entityTypeLabels;
	}
	
	/**
	 * This must be called before asStringArray, which uses the DAO without a null check.
	 */
	public void setEntityTypeDAO(EntityTypeDAO entityTypeDao) {
		this.entityTypeDao = entityTypeDao;
	}
	
}
