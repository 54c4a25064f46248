/*
 * Builds source system DTOs for the principal, skipping retired source systems. The entity types
 * are read first and narrowed to the principal's groups, then passed to each DTO as a map keyed by
 * id together with the groups. The DAOs are supplied through the setters.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.dao.mdm.SourceSystemDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.SourceSystem;
import com.ralnoro.dm.mdm.model.instance.SourceSystemDTO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadSourceSystemsMetadataCommand
    extends AbstractCommand
{
    /**
     * Assigned only after every source system has been converted, so a failed run leaves whatever
     * value it held before, which is null if no run has succeeded.
     */
    private List<SourceSystemDTO> result;

    private EntityTypeDAO entityTypeDao;
    private SourceSystemDAO sourceSystemDao;

    public List<SourceSystemDTO> getResults() {
        return result;
    }

    protected void run() throws CommandException {
        try
        {
            List<EntityType> entityTypeExtent = entityTypeDao.list(true, 0, Integer.MAX_VALUE, null, true,
                getDefaultLocale());

            List<EntityType> entityTypes = entityTypeDao.subsetEntityTypesBasedOnGroups(entityTypeExtent,
                getPrincipal().getGroups());

            // When two entity types share an id, the later one in the list replaces the earlier
            // one in this map.
            Map<Integer, EntityType> entityTypesMap = new HashMap<Integer, EntityType>();
            for (EntityType entityType: entityTypes) {
                entityTypesMap.put(entityType.getId(), entityType);
            }

            List<SourceSystem> sources = sourceSystemDao.list(true, 0, Integer.MAX_VALUE, null, true,
                getDefaultLocale());
            List<SourceSystemDTO> sourceSystemDTOs = new ArrayList<SourceSystemDTO>();
            for (SourceSystem source: sources) {
                // Retired source systems are skipped here, after the whole list has been read, so
                // they never appear in the result.
                if (!source.isRetired()) {
                    SourceSystemDTO sd = new SourceSystemDTO(source, entityTypesMap,
                        getPrincipal().getGroups());
                    sourceSystemDTOs.add(sd);
                }
            }
            result = sourceSystemDTOs;
        }
        catch (Throwable th)
        {
            // Any failure is wrapped in a CommandException with the localized unable-to-load-model
            // message.
            throw new CommandException(Messages.msgUnableToLoadModel(getDefaultLocale()), th);
        }
    }

    public void setEntityTypeDao(EntityTypeDAO entityTypeDao) {
        this.entityTypeDao = entityTypeDao;
    }

    public void setSourceSystemDao(SourceSystemDAO sourceSystemDao) {
        this.sourceSystemDao = sourceSystemDao;
    }
}
