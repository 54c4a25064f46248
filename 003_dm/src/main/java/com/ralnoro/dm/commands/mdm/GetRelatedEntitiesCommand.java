package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RelationshipDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.RelationshipSearchCriteria;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.List;

/**
 * Gets the entities related according to the relationship search criteria
 */
public class GetRelatedEntitiesCommand extends AbstractCommand {

    private RelationshipDAO relationshipDao;
    private RelationshipSearchCriteria criteria;
    /**
     * The result stays null until run succeeds.
     */
    private List<Record> result = null;

    /**
     * Sets the parameters and executes the command. The caller must use
     * {@link #getResults()} to retrieve the results.
     * 
     * @param principal the user or process that is executing the command.
     * @param criteria The search criteria to use to search for records.
     * @return a reference to this command.
     * @throws CommandException see {@link AbstractCommand#execute(DfxPrincipal)}.
     * @see AbstractCommand#execute
     */
    public GetRelatedEntitiesCommand execute(DfxPrincipal principal, RelationshipSearchCriteria criteria)
            throws CommandException {
        this.criteria = criteria;

        super.execute(principal);

        return this;
    }

    /**
     * Generates the list of related entities.
     * 
     * @throws CommandException for any processing error.
     */
    @Override
    protected void run() throws CommandException {
        try {
            // Every DAO failure is reported as the generic unable-to-load-entity message, with the
            // original kept as the cause.
            result = getRelationshipDao().getRelatedEntities(getPrincipal(), criteria, getDefaultLocale());
        } catch (Throwable th) {
            throw new CommandException(Messages.msgUnableToLoadEntity(getDefaultLocale()), th);
        }
    }

    /**
     * Gets the results of the command execution.
     * 
     * @return the related entities
     * @see GetRelatedEntitiesCommand#execute
     */
    public List<Record> getResults() {
        return result;
    }

    /**
     * @return the relationshipDao
     */
    private RelationshipDAO getRelationshipDao() {
        return relationshipDao;
    }

    /**
     * @param relationshipDao the relationshipDao to set
     */
    public void setRelationshipDao(RelationshipDAO relationshipDao) {
        this.relationshipDao = relationshipDao;
    }
}
