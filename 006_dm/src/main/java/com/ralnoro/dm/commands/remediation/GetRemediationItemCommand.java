/*
 * Fetches a list of RemediationItem through the injected RemediationDAO from an input map supplied
 * by the caller. The command keeps the map by reference. run adds the principal's username and the
 * default locale to it and passes it to getItem. Any Throwable becomes a logged CommandException.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationItem;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationItemCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private List<RemediationItem> results;
	private Map<String, Object> inputs;
	
	public GetRemediationItemCommand execute(DfxPrincipal principal, Map<String, Object> inputs) throws CommandException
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
			// Changes the caller's map in place and replaces any existing "username" and "locale"
			// values; a null or read-only map fails here and is reported as CommandException.
			inputs.put("username", getPrincipal().getUsername());
			inputs.put("locale", getDefaultLocale());
			results = remediationDAO.getItem(inputs);	
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToGetRemediationItem(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	public List<RemediationItem> getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
