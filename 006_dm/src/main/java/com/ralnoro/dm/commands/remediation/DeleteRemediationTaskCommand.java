/*
 * Deletes a remediation task by id through the injected RemediationDAO and keeps the int the DAO
 * returns. execute stores the id before calling the inherited execute, because run reads it from
 * the field. Failures are logged and rethrown as CommandException.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class DeleteRemediationTaskCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	/**
	 * Holds 0 until a run succeeds, so a command that never ran cannot be told apart from a DAO
	 * result of 0.
	 */
	private int results;
	private int taskId;
	
	public DeleteRemediationTaskCommand execute(DfxPrincipal principal, int taskId) throws CommandException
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
			results = remediationDAO.deleteTask(taskId);
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToDeletePackage(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	public int getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
