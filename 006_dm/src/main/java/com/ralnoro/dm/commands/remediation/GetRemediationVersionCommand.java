/*
 * Fetches the remediation version record through an injected DAO and holds it for the caller to
 * read back with getResults. The DAO must be set through the setter before run. Any failure,
 * including a missing DAO, is logged at ERROR and rethrown as CommandException with a localized
 * message.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationVersion;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationVersionCommand extends AbstractCommand {

	
	private RemediationDAO remediationDAO;
		
	/**
	 * Stays null until run completes successfully.
	 */
	private RemediationVersion results;	

	@Override
	protected void run() throws CommandException {
		try {
			results = this.remediationDAO.getRemediationVersions();
		} catch (Throwable t) {
			String msg = Messages.msgUnableToGetRemediationVersion(getDefaultLocale());
			
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
			throw new CommandException(msg, t);
		}

	}

	public RemediationVersion getResults() {
		return results;
	}

	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}

	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}

	
}
