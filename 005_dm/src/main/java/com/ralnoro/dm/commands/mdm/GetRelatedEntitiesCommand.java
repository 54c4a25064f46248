/*
 * Loads the records related to others as described by a RelationshipSearchCriteria, through the
 * record DAO. The query runs under the current principal and the default locale. execute stores
 * the criteria before calling the inherited execute, and run performs the query and keeps the list
 * for getResults.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.RelationshipSearchCriteria;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.List;

public class GetRelatedEntitiesCommand extends AbstractCommand {

    private RecordDAO entityDao;

    private RelationshipSearchCriteria criteria;
    /**
     * Stays null until a query succeeds, so getResults can return null.
     */
    private List<Record> result = null;

    public GetRelatedEntitiesCommand execute(DfxPrincipal principal,
                                             RelationshipSearchCriteria criteria) throws CommandException {
        this.criteria = criteria;

        super.execute(principal);
        return this;
    }

    @Override
    protected void run() throws CommandException {

        try {
            result = getEntityDao().getRelatedEntities(getPrincipal(), criteria, getDefaultLocale());
        }catch (Throwable th) {
            // Failures carry the same localized load-entity message used for single-record loads,
            // with the original error attached as the cause.
            throw new CommandException( Messages.msgUnableToLoadEntity(getDefaultLocale()), th);
        }
    }

    public List<Record> getResults() {
        return result;
    }

    private RecordDAO getEntityDao() {
        return entityDao;
    }

    public void setEntityDao(RecordDAO entityDao) {
        this.entityDao = entityDao;
    }

}
