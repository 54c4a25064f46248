/*
 * Adds relationships of one type between cluster pairs on behalf of the principal. execute stores
 * the type and the pair list, run passes them with the principal to the record DAO, and getResults
 * exposes the list of dates the DAO returned.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.instance.ClusterPairDTO;
import com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.Date;
import java.util.List;

public class AddRelationshipsCommand extends AbstractCommand {

    public AddRelationshipsCommand execute(DfxPrincipal principal, RelationshipTypeDTO typeId, List<ClusterPairDTO> rels) throws CommandException {
        // The fields are assigned before the inherited execute is called because run reads them.
        relType = typeId;
        this.rels = rels;

        super.execute(principal);

        return this;
    }

    protected void run() throws CommandException {
        try {
            result = getRecordDao().addRelationships(getPrincipal(), relType, rels);
        }
        catch (Throwable th) {
            // Any failure, runtime errors included, becomes a CommandException with a message
            // localized for the default locale, and the original is kept as the cause.
            throw new CommandException(Messages.msgUnableToAddRelationships(getDefaultLocale()), th);
        }
    }

    public List<Date> getResults() {
        return result;
    }

    private RecordDAO getRecordDao() {
        return recordDao;
    }

    public void setRecordDao(RecordDAO recordDao) {
        this.recordDao = recordDao;
    }

    private RecordDAO recordDao;
    private List<ClusterPairDTO> rels;
    private RelationshipTypeDTO relType;
    /**
     * Stays null until a run stores the DAO's result.
     */
    private List<Date> result = null;

}
