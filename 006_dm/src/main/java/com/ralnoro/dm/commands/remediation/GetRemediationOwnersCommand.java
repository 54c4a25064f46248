/*
 * Lists the RemediationUser entries that the injected RemediationDAO returns for the default
 * locale. It takes no input beyond what the parent class holds, so it has no execute overload. run
 * wraps any Throwable in a logged CommandException.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationUser;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationOwnersCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private List<RemediationUser> results;
		
	@Override
	protected void run() throws CommandException
	{
		try
		{
			results = remediationDAO.getRemediationOwners(getDefaultLocale());
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToGetAssigneeList(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	/**
	 * Null until run succeeds; a failed run keeps any earlier list.
	 */
	public List<RemediationUser> getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}
}
