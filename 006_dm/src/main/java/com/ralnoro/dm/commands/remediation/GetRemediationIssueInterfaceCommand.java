/*
 * Fetches a string-to-string map for a URL through the injected RemediationDAO. Unlike its sibling
 * commands, run does not throw when the call fails. It logs the error and sets results to null, so
 * the caller sees a normal return and must check getResults for null.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;

import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationIssueInterfaceCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private Map<String, String> results;
	private String url;
	
	public GetRemediationIssueInterfaceCommand execute(DfxPrincipal principal, String url) throws CommandException
	{
		this.url = url;
		super.execute(principal);
		return this;
	}
	
	@Override
	protected void run() throws CommandException
	{
		try
		{
			results = remediationDAO.getIssueInterface(url);
		}
		catch (Throwable t)
		{
			// Cleared so that a value left from an earlier run is not mistaken for the result of
			// this one.
			results = null;
			String msg = Messages.msgUnableToGetIssueInterface(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
		}
	}
	
	public Map<String, String> getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
