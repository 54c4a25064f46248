/*
 * Retires relationships in batches, one DAO call for each DTO, and each DTO supplies a
 * relationship and its cluster pairs. The dates returned by each call are appended to a single
 * list in the order of the input. The caller passes the principal and the DTO list to execute and
 * reads the collected dates with getResults.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RelationshipDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.instance.RetireRelationshipDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RetireRelationshipsCommand
        extends AbstractCommand
{
    private RelationshipDAO relationshipDao;
    private List<RetireRelationshipDTO> retireRelationshipsDTOs;
    /**
     * Created once with the command and never cleared, so repeated executions keep appending.
     * After a failure it still holds the dates from the DTOs processed before the failing one.
     */
    private List<Date> result = new ArrayList<Date>();

    public RetireRelationshipsCommand execute(DfxPrincipal principal,
                                              List<RetireRelationshipDTO> retireRelationshipsDTOs)
            throws CommandException
    {
        // Stored before delegating, because run iterates over this list.
        this.retireRelationshipsDTOs = retireRelationshipsDTOs;
        super.execute(principal);
        return this;
    }

    protected void run() throws CommandException {
        try {
            // The first failure stops the loop, so DTOs before it are already retired and later
            // ones are not.
            for(RetireRelationshipDTO dto : retireRelationshipsDTOs) {
            result.addAll(getRelationshipDao().retireRelationships(getPrincipal(), dto.getRelationship(), dto.getClusterPairs()));
            }
        }
        catch (Throwable th) {
            // The first failure ends the whole run and is wrapped with the localized
            // unable-to-retire message.
            throw new CommandException(Messages.msgUnableToRetire(getDefaultLocale()), th);
        }
    }

    public List<Date> getResults() {
        return result;
    }

    private RelationshipDAO getRelationshipDao() {
        return relationshipDao;
    }

    public void setRelationshipDao(RelationshipDAO relationshipDao) {
        this.relationshipDao = relationshipDao;
    }

}
