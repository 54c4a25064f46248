/*
 * Runs an entity search through the injected RecordDAO and keeps the matching records for
 * getResults. setEntityDao must be called before execute, which stores the criteria and hands off
 * to the inherited execute.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.EntitySearchCriteria;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.ArrayList;
import java.util.List;

/**
 * Search for entities matching the given criteria
 *
 */
public class SearchEntityCommand extends AbstractCommand {

    private RecordDAO entityDao;
    /**
     * Starts as an empty list, so getResults returns an empty list rather than null when no search
     * has replaced it.
     */
    private List<Record> result = new ArrayList<Record>();
    private EntitySearchCriteria criteria;

    /**
     * Execute this command
     * @param criteria
     * @throws CommandException
     */
    public SearchEntityCommand execute(DfxPrincipal principal, EntitySearchCriteria criteria) throws CommandException{
        this.criteria = criteria;
        super.execute(principal);
        return(this);
    }

    /**
     * Run this command
     */
    protected void run() throws CommandException {
        try{
            result = getEntityDao().search(getPrincipal(), criteria);
        } catch(Throwable th){
            // Any failure, including a DAO that was never set, becomes a CommandException with the
            // localized search-failure message and the original throwable as its cause.
            throw new CommandException(Messages.msgUnableToCompleteSearch(this.getDefaultLocale()), th);
        }
    }

    public List<Record> getResults(){
        return(result);
    }
    
    private RecordDAO getEntityDao() {
        return entityDao;
    }

    public void setEntityDao(RecordDAO entityDao) {
        this.entityDao = entityDao;
    }
}
