/*
 * Writes remediation data for one record to the named file by delegating to the injected
 * RecordDAO's writeRemediation. execute stores the record and file name before handing off to the
 * inherited execute, and run passes both along with the current principal.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.model.impl.DfxPrincipal;

/**
 * Write remediation data for the given record
 *
 */
public class WriteRemediationCommand extends AbstractCommand {

    private RecordDAO entityDao;
    private RecordImpl record;
    private String fileName;

    /**
     * Execute this command
     * @param principal
     * @param aRecord
     * @param fileName
     * @throws CommandException
     */
    public WriteRemediationCommand execute(DfxPrincipal principal, RecordImpl aRecord, String fileName) throws CommandException{
        this.record = aRecord;
        this.fileName = fileName;
        super.execute(principal);
        return(this);
    }

    /**
     * Run this command
     */
    protected void run() throws CommandException {
        try{
            getEntityDao().writeRemediation(getPrincipal(), fileName, record);
        } catch(Throwable th){
            // Any failure, including a DAO that was never set, is wrapped in a CommandException
            // with a localized message from Messages and the original throwable as its cause.
            throw new CommandException(Messages.msgUnableToReadRemediationData(this.getDefaultLocale()), th);
        }
    }

    private RecordDAO getEntityDao() {
        return entityDao;
    }

    public void setEntityDao(RecordDAO entityDao) {
        this.entityDao = entityDao;
    }

}
