/*
 * Fetches the records that contribute to one cluster of an entity type, optionally including
 * retired ones. execute stores the entity type, cluster id and retired flag before calling the
 * inherited execute. run asks the record DAO for the contributors under the current principal and
 * keeps the returned list for getResults.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.ArrayList;
import java.util.List;

public class GetClusterContributorsCommand extends AbstractCommand {

    private RecordDAO entityDao;

    /**
     * Starts as an empty list, so getResults returns a list rather than null until run replaces it
     * with the DAO's result.
     */
    private List<Record> result = new ArrayList<Record>();
    private EntityTypeDTO entityType;
    private Integer clusterId;
    private boolean showRetired;

    public GetClusterContributorsCommand execute(DfxPrincipal principal,
                                                 EntityTypeDTO entityType, Integer clusterId, boolean showRetired)
            throws CommandException {
        this.clusterId = clusterId;
        this.entityType = entityType;
        this.showRetired = showRetired;

        super.execute(principal);
        return this;
    }

    @Override
    protected void run() throws CommandException {

        try {
            result = getEntityDao().getContributors(getPrincipal(), entityType, clusterId, showRetired);
        }catch (Throwable th) {
            // Every throwable, including runtime errors, is wrapped with a localized
            // search-failure message and kept as the cause. When that happens, result keeps its
            // earlier value.
            throw new CommandException( Messages.msgUnableToCompleteSearch(getDefaultLocale()), th);
        }
    }

    public List<Record> getResults() {
        return result;
    }

    private RecordDAO getEntityDao() {
        return entityDao;
    }

    /**
     * run calls this DAO directly, so it is set before execute.
     */
    public void setEntityDao(RecordDAO entityDao) {
        this.entityDao = entityDao;
    }

}
