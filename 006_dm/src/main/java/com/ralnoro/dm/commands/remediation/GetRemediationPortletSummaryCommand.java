/*
 * Fetches RemediationSummaryItem entries through the injected RemediationDAO for the principal's
 * username and a flag supplied by the caller. execute stores the flag before calling the inherited
 * execute. run passes the username and the flag, and turns any Throwable into a logged
 * CommandException that carries the same message as the portlet list command.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationSummaryItem;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationPortletSummaryCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private List<RemediationSummaryItem> results;
	/**
	 * A boxed Boolean, so it can be null and reaches the DAO unchanged; it is also null if run
	 * happens without the execute overload.
	 */
	private Boolean currentUserOnly;
	
	public GetRemediationPortletSummaryCommand execute(DfxPrincipal principal, Boolean currentUserOnly) throws CommandException
	{
		this.currentUserOnly = currentUserOnly;
		super.execute(principal);
		return this;
	}
	
	@Override
	protected void run() throws CommandException
	{
		try
		{			
			results = remediationDAO.getSummaryItems(getPrincipal().getUsername(), currentUserOnly);
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToGetPortletList(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	public List<RemediationSummaryItem> getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
