/*
 * Creates a remediation task through the injected RemediationDAO and keeps the map the DAO
 * returns. The execute overload stores the task and then calls the inherited execute. run reads
 * the stored task and the default locale, and wraps any Throwable in a logged CommandException.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationTask;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CreateRemediationTaskCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private Map<String, Object> result;
	private RemediationTask task;
	
	public CreateRemediationTaskCommand execute(DfxPrincipal principal, RemediationTask task) throws CommandException
	{
		this.task = task;
		super.execute(principal);
		return this;
	}
	
	@Override
	protected void run() throws CommandException
	{
		try
		{
			// Any Throwable raised here, including the NullPointerException from a DAO that was
			// never set, is caught below and rethrown as CommandException.
			result = remediationDAO.createRemediationTask(task, getDefaultLocale());
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToCreatePackage(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	/**
	 * Null until a run succeeds.
	 */
	public Map<String, Object> getResults() {
		return result;
	}

	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
