/*
 * Loads a single record, identified by entity id and cluster id for a given entity type, through
 * the record DAO. The lookup runs under the current principal and the default locale. execute
 * stores the lookup keys before calling the inherited execute, and run performs the lookup and
 * keeps the record for getResults.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

public class GetEntityCommand extends AbstractCommand {

    private RecordDAO entityDao;
    private Integer entityId;
    private Integer clusterId;
    private EntityTypeDTO entityType;

    /**
     * Stays null until a lookup succeeds; a failed lookup throws instead of assigning it.
     */
    private Record result = null;

    public GetEntityCommand execute(DfxPrincipal principal,
                                    EntityTypeDTO entityType,
                                    Integer entityId, Integer clusterId)
            throws CommandException {
        this.entityId = entityId;
        this.clusterId = clusterId;
        this.entityType = entityType;

        super.execute(principal);
        return this;
    }

    @Override
    protected void run() throws CommandException {

        try {
            // The entity type, both ids and the default locale all go to the DAO in one call.
            result = getEntityDao().getEntityById(getPrincipal(), entityType, entityId, clusterId, getDefaultLocale());
        }catch (Throwable th) {
            // Any throwable becomes a CommandException that carries a localized load-failure
            // message and the original error as its cause.
            throw new CommandException( Messages.msgUnableToLoadEntity(getDefaultLocale()), th);
        }
    }

    public Record getResults() {
        return result;
    }

    private RecordDAO getEntityDao() {
        return entityDao;
    }

    public void setEntityDao(RecordDAO entityDao) {
        this.entityDao = entityDao;
    }

}
