/*
 * Closes a list of remediation issues for the principal through the remediation DAO and exposes
 * the issues the DAO returns through getResults. It follows the same store, execute and read
 * pattern as the claim command, logging failures at error level before rethrowing them wrapped in
 * a CommandException.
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

public class CloseIssuesCommand extends AbstractCommand {
	private List<RemediationIssue> issues;

	private List<RemediationIssue> results;
	
	private DataRemediationDAO _remediationDAO;

	/**
	 * Keeps the list for run and returns this so getResults can be read right after.
	 */
	public CloseIssuesCommand execute(DfxPrincipal principal, List<RemediationIssue> issues) throws CommandException {
		this.issues = issues;
		
		super.execute(principal);
		
		return this;
	}

	@Override
	protected void run() throws CommandException {
		try {
			results = this.getRemediationDAO().closeIssues(getPrincipal(), issues);
		} catch (Throwable t) {
			String msg = "Unable to claim issues for key";
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
			throw new CommandException(t);
		}
	}
	
	public List<RemediationIssue> getResults() {
		return this.results;
	}

	// Getters and Setters
	public DataRemediationDAO getRemediationDAO() {
		return _remediationDAO;
	}

	public void setRemediationDAO(DataRemediationDAO remediationDAO) {
		this._remediationDAO = remediationDAO;
	}
}
