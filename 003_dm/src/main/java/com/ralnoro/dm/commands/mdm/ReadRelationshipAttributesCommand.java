/*
 * Reads the attribute map of one relationship, given its relationship type and relationship id,
 * through the DAO on behalf of the principal. execute stores both inputs and then delegates to the
 * inherited execute, and getResults returns the map afterwards.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RelationshipDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.instance.RelationshipTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.Map;

public class ReadRelationshipAttributesCommand
    extends AbstractCommand
{
    private RelationshipDAO relationshipDao;
    private RelationshipTypeDTO relType;
    private Integer relId;
    /**
     * Stays null until a read succeeds, because a failed run throws before this field is assigned.
     */
    private Map<String, String> results = null;

    public ReadRelationshipAttributesCommand execute(DfxPrincipal principal, RelationshipTypeDTO relType, Integer relId)
        throws CommandException
    {
        // The type and id are stored before the call is delegated, because run reads them from
        // these fields.
        this.relType = relType;
        this.relId = relId;
        super.execute(principal);
        return this;
    }

    protected void run() throws CommandException {
        try {
            results = getRelationshipDao().readRelationshipAttributes(getPrincipal(), relType, relId);
        }
        catch (Throwable th) {
            // Any failure from the DAO, including a runtime error, is wrapped with the localized
            // unable-to-read-relationship-attributes message.
            throw new CommandException(Messages.msgUnableToReadRelattributes(getDefaultLocale()), th);
        }
    }

    public Map<String, String> getResults() {
        return results;
    }

    private RelationshipDAO getRelationshipDao() {
        return relationshipDao;
    }

    public void setRelationshipDao(RelationshipDAO relationshipDao) {
        this.relationshipDao = relationshipDao;
    }
}
