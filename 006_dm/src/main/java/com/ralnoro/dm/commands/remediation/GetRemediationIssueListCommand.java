/*
 * Fetches a list of RemediationIssue through the injected RemediationDAO, using a map of filter
 * inputs from the caller. execute keeps a reference to that map. run writes the principal's
 * username and the default locale into it, hands it to the DAO and wraps any Throwable in a logged
 * CommandException.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationIssue;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationIssueListCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private List<RemediationIssue> results;
	private Map<String, Object> inputs;
	
	public GetRemediationIssueListCommand execute(DfxPrincipal principal, Map<String, Object> inputs) throws CommandException
	{
		this.inputs = inputs;
		super.execute(principal);
		return this;
	}
	
	@Override
	protected void run() throws CommandException
	{
		try
		{
			// Writes into the caller's own map and overwrites any existing "username" or "locale"
			// entry; a null or unmodifiable map throws here and is reported as CommandException.
			inputs.put("username", getPrincipal().getUsername());
			inputs.put("locale", getDefaultLocale());
			results = remediationDAO.getIssues(inputs);	
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToGetIssueList(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	public List<RemediationIssue> getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
