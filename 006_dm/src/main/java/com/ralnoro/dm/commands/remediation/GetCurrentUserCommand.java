/*
 * Looks up the RemediationUser for the principal's username through the injected RemediationDAO.
 * It has no execute overload of its own and relies on the principal held by the parent class. run
 * passes the username and the default locale, and turns any Throwable into a logged
 * CommandException.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationUser;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetCurrentUserCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private RemediationUser results;
	
	@Override
	protected void run() throws CommandException
	{
		try
		{
			results = remediationDAO.getCurrentUser(getPrincipal().getUsername(), getDefaultLocale());
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToGetCurrentUser(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	/**
	 * Null until run succeeds.
	 */
	public RemediationUser getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
