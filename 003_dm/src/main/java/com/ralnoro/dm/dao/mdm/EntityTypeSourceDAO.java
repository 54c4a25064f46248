/*
 * Lists entity type sources and attaches to each its source tools and the tool group associations
 * of those tools. The list override takes a page from the base DAO, keys it by id, and passes it
 * to attachTools. attachTools reads the source tools and tool groups through their own persistors
 * and links only those that belong to sources on that page.
 */
package com.ralnoro.dm.dao.mdm;

import com.ralnoro.dm.dao.AbstractJdbcDAO;
import com.ralnoro.dm.database.mdm.MDMPersistor;
import com.ralnoro.dm.mdm.model.EntityTypeSource;
import com.ralnoro.dm.mdm.model.SourceTool;
import com.ralnoro.dm.mdm.model.SourceToolGroup;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class EntityTypeSourceDAO extends AbstractJdbcDAO<EntityTypeSource> {

	private final MDMPersistor<EntityTypeSource> entityTypeSourcePersistor = new MDMPersistor<EntityTypeSource>(EntityTypeSource.class);

	@Override
	protected MDMPersistor<EntityTypeSource> getPojoPersistor() {
		return entityTypeSourcePersistor;
	}

	private final MDMPersistor<SourceTool> sourceToolPersistor = new MDMPersistor<SourceTool>(SourceTool.class);
	private final MDMPersistor<SourceToolGroup> sourceToolGroupPersistor = new MDMPersistor<SourceToolGroup>(SourceToolGroup.class);

	private static final int TEMPORARY_ID_BASE = -1000;

	@Override
	public String[] getExportProperties() {
		return new String[] { "" };
	}

	@Override
	public String[] getExportFields(String defaultLocale) {
		return new String[] { "" };
	}

	@Override
	public Class<EntityTypeSource> getPojoClass() {
		return EntityTypeSource.class;
	}

	@Override
	public List<EntityTypeSource> list(boolean activeOnly, int start, int count, String sortProperty, boolean ascending, String locale) throws InvocationTargetException {
		// Rows are keyed by id, so duplicates collapse. The LinkedHashMap keeps the
		// sort order asked for by sortProperty, start and count.
		Map<Integer, EntityTypeSource> entityTypeSourceById = new LinkedHashMap<Integer, EntityTypeSource>();

		// A repeated id replaces the earlier row but keeps the earlier row's position, because a
		// LinkedHashMap keeps the first insertion order when an existing key is put again.
		for (EntityTypeSource anEntityTypeSrc : super.list(activeOnly, start, count, sortProperty, ascending, locale)) {
			entityTypeSourceById.put(anEntityTypeSrc.getId(), anEntityTypeSrc);
		}

		attachTools(entityTypeSourceById, locale);

		return new ArrayList<EntityTypeSource>(entityTypeSourceById.values());
	}

	private void attachTools(Map<Integer, EntityTypeSource> entityTypeSourceById, String locale) throws InvocationTargetException {
		// Only the tool persistor gets the locale; tool groups are read without one being set
		// here.
		sourceToolPersistor.setLocale(locale);

		Map<Integer, SourceTool> toolsById = new HashMap<Integer, SourceTool>();
		EntityTypeSource entSrcId;
		SourceTool tool;

		// Tools whose source is not on this page are skipped, so toolsById holds only tools of
		// listed sources, and that limits what the group pass below can link.
		for (SourceTool i : doList(true, sourceToolPersistor)) {
			entSrcId = entityTypeSourceById.get(i.getEntityTypeSrcId());

			if (null != entSrcId) {
				toolsById.put(i.getId(), i);
				entSrcId.getTools().add(i);
			}
		}

		// Each group links through its associatedId to a tool, and through that tool to its
		// source; groups whose tool was not kept above are ignored.
		for (SourceToolGroup i : doList(true, sourceToolGroupPersistor)) {
			tool = toolsById.get(i.getAssociatedId());

			if (null != tool) {
				entSrcId = entityTypeSourceById.get(tool.getEntityTypeSrcId());
				if (null != entSrcId) {
					entSrcId.addToolGroupAssociation(i);
				}
			}
		}
	}
}
