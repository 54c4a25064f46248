/*
 * Fetches one RemediationTask by id through the injected RemediationDAO and sends the principal's
 * username and the default locale along with the id. execute stores the id before calling the
 * inherited execute. run wraps any Throwable in a logged CommandException.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationTask;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationTaskCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private RemediationTask results;
	private int taskId;
	
	public GetRemediationTaskCommand execute(DfxPrincipal principal, int taskId) throws CommandException
	{
		this.taskId = taskId;
		super.execute(principal);
		return this;
	}
	
	@Override
	protected void run() throws CommandException
	{
		try
		{
			// The username comes from the principal held by the parent class; a null principal
			// throws here and becomes a CommandException.
			results = remediationDAO.getTask(taskId, getPrincipal().getUsername(), getDefaultLocale());
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToGetRemediationPackage(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	/**
	 * Null until run succeeds.
	 */
	public RemediationTask getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
