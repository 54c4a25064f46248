package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.RecordDAO;
import com.ralnoro.dm.i18n.mdm.Messages;
import com.ralnoro.dm.mdm.model.impl.RecordImpl;
import com.ralnoro.dm.model.impl.DfxPrincipal;

/**
 * Updates the remediation data on a record.
 * 
 */
public class WriteRemediationCommand 
	extends AbstractCommand
{
	private RecordDAO entityDao;
	private RecordImpl record;
	private String key;

	public WriteRemediationCommand() {
	}

	/**
	 * Stores the record and key before delegating, because the inherited execute is expected to
	 * call run(), which reads both fields. Returns this so a caller can chain off the finished
	 * command.
	 */
	public WriteRemediationCommand execute(DfxPrincipal principal, RecordImpl aRecord, String key) throws CommandException {
		this.record = aRecord;
		this.key = key;
		super.execute(principal);
		return this;
	}

	/**
	 * Writes the remediation data of the record through the DAO.
	 */
	@Override
	protected void run() throws CommandException {
		// Any failure from the DAO, including unchecked errors, is wrapped so callers only ever
		// see a CommandException carrying the cause.
		try {
			getEntityDao().writeRemediation(getPrincipal(), record, key);
		} catch (Throwable th) {
			throw new CommandException(Messages.msgUnableToReadRemediationData(getDefaultLocale()), th);
		}
	}

	private RecordDAO getEntityDao() {
		return entityDao;
	}

	/**
	 * DAO for Entity persistence operations.
	 * 
	 * @param entityDao is the DAO to set
	 */
	public void setEntityDao(RecordDAO entityDao) {
		this.entityDao = entityDao;
	}

}
