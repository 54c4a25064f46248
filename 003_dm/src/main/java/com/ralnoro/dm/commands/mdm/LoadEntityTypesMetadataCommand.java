/*
 * Produces entity type DTOs for the entity types that match the principal's groups. run lists
 * every entity type from the DAO and lets the DAO reduce that list by the principal's groups. It
 * then converts each remaining type into an EntityTypeDTO through a shared pair of factories.
 * Failures come back as CommandException with the unable-to-load-model message.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.EntityTypeDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.EntityType;
import com.ralnoro.dm.mdm.model.instance.AttributeTypeDTO;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.util.CollectionUtils;
import com.ralnoro.dm.model.util.Function;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * LoadEntityTypesMetadataCommand will list out the entity types available to
 * the principal's groups.
 * 
 */
public class LoadEntityTypesMetadataCommand extends AbstractCommand {

    private List<EntityTypeDTO> result;
    private EntityTypeDAO entityTypeDao;

    /*
     * (non-Javadoc)
     * 
     * @see com.ralnoro.dm.commands.AbstractCommand#run()
     */
    @Override
    protected void run() throws CommandException {
        try {

            // The first flag is true here, unlike in LoadAdminModelCommand; 0 and
            // Integer.MAX_VALUE are passed as in the admin loader.
            List<EntityType> entityTypeExtent = this.entityTypeDao.list(true,
                    0, Integer.MAX_VALUE, null, true, this.getDefaultLocale());
            List<EntityType> entityTypes = this.entityTypeDao
                    .subsetEntityTypesBasedOnGroups(entityTypeExtent,
                            this.getPrincipal().getGroups());
            Map<Integer, EntityType> entityTypesMap = new HashMap<Integer, EntityType>();
            for (EntityType entityType : entityTypes) {
                entityTypesMap.put(entityType.getId(), entityType);
            }

            EntityTypeDTO.Factory etFactory = new EntityTypeDTO.Factory();
            AttributeTypeDTO.Factory attrFactory = new AttributeTypeDTO.Factory();
            // The function builds each DTO from one entity type, the attribute factory and the
            // principal's groups. Both factories are created once and reused for every element.
            Iterable<EntityTypeDTO> ets = CollectionUtils
                    .forEach(
                            entityTypes,
                            new Function<EntityTypeDTO, EntityType>() {
                                @Override
                                public EntityTypeDTO eval(EntityType t) {
                                    return etFactory.build(t, attrFactory, getPrincipal().getGroups());
                                }
                            });
            // The converted entity types are copied into a list, and that list is what getResults
            // returns. It stays null if run fails before this point.
            result = CollectionUtils.asList(ets);

        } catch (Throwable th) {
            throw new CommandException(
                    Messages.msgUnableToLoadModel(getDefaultLocale()), th);
        }
    }

    public List<EntityTypeDTO> getResults() {
        return result;
    }

    /**
     * @param entityTypeDao the entityTypeDao to set
     */
    public void setEntityTypeDao(EntityTypeDAO entityTypeDao) {
        this.entityTypeDao = entityTypeDao;
    }

}
