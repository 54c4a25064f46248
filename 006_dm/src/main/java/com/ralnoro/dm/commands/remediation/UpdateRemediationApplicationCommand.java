/*
 * Updates a remediation application record through the injected DAO and records the current
 * principal's username as the one making the change. execute stores the application first, then
 * calls the inherited execute and returns this command so the caller can chain getResults.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationApplication;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class UpdateRemediationApplicationCommand extends AbstractCommand {

	private RemediationDAO remediationDAO;
		
	/**
	 * Holds the long value returned by the DAO update. It stays 0 if run fails, because run then
	 * throws instead of assigning.
	 */
	private long results;	
	private RemediationApplication application;
	
	public UpdateRemediationApplicationCommand execute(final DfxPrincipal principal,
			final RemediationApplication application) throws CommandException {
       	this.application = application;
        super.execute(principal);
        return this;
    }

	@Override
	protected void run() throws CommandException {
		// Any Throwable from the DAO, including a NullPointerException when no DAO was injected,
		// is logged and wrapped in CommandException.
		try {
			results = this.remediationDAO.updateRemediationApplication(application, getPrincipal().getUsername());
		} catch (Throwable t) {
			String msg = Messages.msgUnableToUpdateRemediationApplication(getDefaultLocale());
			
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
			throw new CommandException(msg, t);
		}
		
	}
	
	public long getResults() {
		return results;
	}

	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}

	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}

	
}
