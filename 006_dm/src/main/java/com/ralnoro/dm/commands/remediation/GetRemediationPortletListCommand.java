/*
 * Fetches a list of maps through the injected RemediationDAO for the principal's username and a
 * limit given by the caller. execute stores the limit before calling the inherited execute. run
 * passes the username and the limit, and wraps any Throwable in a logged CommandException.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationPortletListCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private List<Map<String, Object>> results;
	/**
	 * Not validated here; the DAO alone decides how 0 or negative values are handled.
	 */
	private int limit;
	
	public GetRemediationPortletListCommand execute(DfxPrincipal principal, int limit) throws CommandException
	{
		this.limit = limit;
		super.execute(principal);
		return this;
	}
	
	@Override
	protected void run() throws CommandException
	{
		try
		{			
			results = remediationDAO.getPortletList(getPrincipal().getUsername(), limit);
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToGetPortletList(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	/**
	 * Null until run succeeds.
	 */
	public List<Map<String, Object>> getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
