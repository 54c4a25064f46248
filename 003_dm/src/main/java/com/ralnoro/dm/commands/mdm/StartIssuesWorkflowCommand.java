/*
 * Starts workflows for a list of remediation issues through the remediation DAO and keeps the
 * issue list the DAO returns. execute stores the issues before the base execute, and getResults
 * reads the outcome afterwards; the DAO must be set first. Any failure is logged at error level
 * and rethrown wrapped in a CommandException.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataRemediationDAO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.model.RemediationIssue;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class StartIssuesWorkflowCommand extends AbstractCommand {

	private DataRemediationDAO _remediationDAO;
	private List<RemediationIssue> issues;
	/**
	 * Null until the DAO call succeeds, so it stays null after a failed run.
	 */
	private List<RemediationIssue> results;

	public StartIssuesWorkflowCommand execute(DfxPrincipal principal, List<RemediationIssue> issues)
			throws CommandException {
		this.issues = issues;
		super.execute(principal);
		return this;
	}

	@Override
	protected void run() throws CommandException {
		try {
			this.results = this.getRemediationDAO().startIssuesWorkflows(this.getPrincipal(), this.issues);
		} catch (Throwable t) {
			String msg = "Unable to start workflows";
			Logger.getLogger(this.getClass()).log(Level.ERROR, msg, t);
			throw new CommandException(t);
		}
	}

	/*
	 * Getters and Setters
	 */

	public List<RemediationIssue> getResults() {
		return this.results;
	}

	public DataRemediationDAO getRemediationDAO() {
		return _remediationDAO;
	}

	public void setRemediationDAO(DataRemediationDAO remediationDAO) {
		this._remediationDAO = remediationDAO;
	}

}
