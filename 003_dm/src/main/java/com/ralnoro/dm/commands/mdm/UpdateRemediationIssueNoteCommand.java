/*
 * Writes an issue's note through the remediation DAO; execute stores the issue before the base
 * execute, the DAO must be set beforehand, and no result is kept. Any failure is logged at error
 * level and rethrown wrapped in a CommandException.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataRemediationDAO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.model.RemediationIssue;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Command to update the note for an issue.
 * 
 */
public class UpdateRemediationIssueNoteCommand extends AbstractCommand {

	private DataRemediationDAO _remediationDAO;
	private RemediationIssue issue;

	public UpdateRemediationIssueNoteCommand execute(DfxPrincipal principal, RemediationIssue issue)
			throws CommandException {
		this.issue = issue;
		super.execute(principal);
		return this;
	}

	@Override
	protected void run() throws CommandException {
		try {
			// Nothing is returned, so callers learn of success only from the absence of a
			// CommandException.
			this.getRemediationDAO().updateIssueNote(this.getPrincipal(), this.issue);
		} catch (Throwable t) {
			Logger.getLogger(this.getClass()).log(Level.ERROR, "Unable to refresh issues for key", t);
			throw new CommandException(t);
		}
	}

	/*
	 * Getters and Setters
	 */

	public DataRemediationDAO getRemediationDAO() {
		return _remediationDAO;
	}

	public void setRemediationDAO(DataRemediationDAO remediationDAO) {
		this._remediationDAO = remediationDAO;
	}

}
