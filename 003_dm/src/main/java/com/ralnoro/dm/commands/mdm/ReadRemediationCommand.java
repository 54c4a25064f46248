/*
 * Reads either one entity by id or the remediation records for one item, choosing between them by
 * the prefix of the key passed to execute. The key is parsed into an integer id and a mode flag
 * before the inherited execute is called. run then uses the flag to pick the DAO method, and
 * getResults returns the single Record found.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.Record;
import com.ralnoro.dm.mdm.model.instance.EntityTypeDTO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.List;

public class ReadRemediationCommand
    extends AbstractCommand
{
    private RecordDAO entityDao;
    private Record result = null;
    private EntityTypeDTO entityType;
    private Integer itemId;
    private boolean remediationRead = false;

    /**
     * Any key that does not start with the entity prefix is treated as a record key. A null key,
     * or a suffix that is not an integer, throws from this method itself and is not wrapped in a
     * CommandException.
     */
    public ReadRemediationCommand execute(DfxPrincipal principal, EntityTypeDTO entityType, String key)
        throws CommandException
    {
        this.entityType = entityType;
        if (key.toLowerCase().startsWith("entity:///")) {
            remediationRead = false;
            itemId = Integer.valueOf(key.substring("entity:///".length()));
        }
        else {
            remediationRead = true;
            itemId = Integer.valueOf(key.substring("record:///".length()));
        }
        super.execute(principal);
        return this;
    }

    protected void run() throws CommandException {
        try {
            if (remediationRead) {
                List<Record> records = getEntityDao().readRemediation(getPrincipal(), entityType, itemId);
                // Only the first remediation record is kept. An empty list gives a null result
                // instead of an index error.
                result = (0 == records.size() ? null : records.get(0));
            }
            else {
                // A null argument is passed between the id and the locale.
                result = getEntityDao().getEntityById(getPrincipal(), entityType, itemId, null, getDefaultLocale());
            }
        }
        catch (Throwable th) {
            // Failures from either path are wrapped with the localized
            // unable-to-read-remediation-data message.
            throw new CommandException(Messages.msgUnableToReadRemediationData(getDefaultLocale()), th);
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
