/*
 * Publishes a list of relationship types one at a time through the DAO and records one ModelResult
 * per input. A failure on one item is logged and recorded with its localized message, and the loop
 * moves on to the next item. The caller passes the principal and the list to execute, then reads
 * the outcomes with getResults.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RelationshipTypeDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.ModelResult;
import com.ralnoro.dm.mdm.model.RelationshipType;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class PublishRelationshipTypeCommand
    extends AbstractCommand
{
    private RelationshipTypeDAO relationshipTypeDao;
    private List<RelationshipType> relationshipTypes;

    /**
     * Created once with the command and never cleared, so each execution of the same instance
     * appends to the outcomes already stored.
     */
    private List<ModelResult> result = new ArrayList<ModelResult>();

    public PublishRelationshipTypeCommand execute(DfxPrincipal principal, List<RelationshipType> relationshipTypes)
        throws CommandException
    {
        // run reads this list, so it is stored before the call is delegated to the inherited
        // execute with the principal.
        this.relationshipTypes = relationshipTypes;
        super.execute(principal);
        return this;
    }

    protected void run() throws CommandException {
        for (RelationshipType relType: relationshipTypes) {
            RelationshipType resultType = null;
            try {
                resultType = relationshipTypeDao.publish(getPrincipal(), relType, getDefaultLocale());
                // A null message marks success, and the entry holds the type the DAO returned
                // rather than the input.
                result.add(new ModelResult(resultType, null));
            }
            catch (Throwable th) {
                // On failure the entry holds the original input type together with the exception's
                // localized message; nothing is rethrown, so execute completes normally.
                result.add(new ModelResult(relType, th.getLocalizedMessage()));
                Logger.getLogger(this.getClass()).log(Level.ERROR, Messages.msgUnableToPublishEntityType(getDefaultLocale()), th);
            }
        }
    }

    public List<ModelResult> getResults() {
        return result;
    }

    public void setRelationshipTypeDao(RelationshipTypeDAO relationshipTypeDao) {
        this.relationshipTypeDao = relationshipTypeDao;
    }
}
