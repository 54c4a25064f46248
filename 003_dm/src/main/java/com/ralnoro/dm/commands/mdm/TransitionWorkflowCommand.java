/*
 * Moves one workflow along a transition path through the remediation DAO and keeps the string map
 * the DAO returns. execute stores the workflow id and path before the base execute, and getResults
 * reads the map afterwards; the DAO must be injected first. Failures are logged with the workflow
 * id and rethrown wrapped in a CommandException.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataRemediationDAO;
import com.ralnoro.dm.model.impl.DfxPrincipal;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class TransitionWorkflowCommand extends AbstractCommand {

	private DataRemediationDAO _remediationDAO;
	private String workflowId;
	private String transitionPath;
	private Map<String, String> results;

	public TransitionWorkflowCommand execute(DfxPrincipal principal, String workflowId,
			String transitionPath) throws CommandException {
		this.workflowId = workflowId;
		this.transitionPath = transitionPath;
		super.execute(principal);
		return this;
	}

	@Override
	protected void run() throws CommandException {
		try {
			this.results = this.getRemediationDAO().transitionWorkflow(this.getPrincipal(), this.workflowId,
					this.transitionPath);
		} catch (Throwable t) {
			// The workflow id is quoted in the log text so a failed transition can be traced to
			// its workflow.
			String msg = "Unable to transition workflow state for '" + this.workflowId + "'";
			Logger.getLogger(this.getClass()).log(Level.ERROR, msg, t);
			throw new CommandException(t);
		}
	}

	/*
	 * Getters and Setters
	 */

	public Map<String, String> getResults() {
		return this.results;
	}

	public DataRemediationDAO getRemediationDAO() {
		return _remediationDAO;
	}

	public void setRemediationDAO(DataRemediationDAO remediationDAO) {
		this._remediationDAO = remediationDAO;
	}

}
