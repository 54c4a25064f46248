/*
 * Fetches the remediation applications that match a name through the injected RemediationDAO.
 * execute stores the name and calls the inherited execute. run passes the name and the default
 * locale to the DAO and wraps any Throwable in a logged CommandException, which leaves results
 * unchanged.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationApplication;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationApplicationCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private List<RemediationApplication> results;
	/**
	 * Passed to the DAO as given, with no check here for null or empty names.
	 */
	private String name;
	
	public GetRemediationApplicationCommand execute(DfxPrincipal principal, String name) throws CommandException
	{
		this.name = name;
		super.execute(principal);
		return this;
	}
	
	@Override
	protected void run() throws CommandException
	{
		try
		{
			results = remediationDAO.getApplication(name, getDefaultLocale());
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToGetApplication(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	/**
	 * Returned as a list even for a single name, because that is the type the DAO returns; null
	 * until run succeeds.
	 */
	public List<RemediationApplication> getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
