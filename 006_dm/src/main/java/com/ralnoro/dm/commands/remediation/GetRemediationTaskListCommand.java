/*
 * Fetches RemediationMetadata through the injected RemediationDAO from an input map supplied by
 * the caller. execute swaps the caller's map into the field. run adds the principal's username and
 * the default locale to it before the DAO call, and logs and rethrows any Throwable as
 * CommandException.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationMetadata;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationTaskListCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private RemediationMetadata results;
	/**
	 * This empty map is replaced by whatever execute receives, including null.
	 */
	private Map<String, Object> inputs = new HashMap<String, Object>();
	
	public GetRemediationTaskListCommand execute(DfxPrincipal principal, Map<String, Object> inputs) throws CommandException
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
			// The username goes under the key "name" here, not under "username" as in the other
			// map-based commands; any existing "name" and "locale" entries in the caller's map are
			// overwritten.
			inputs.put("name", getPrincipal().getUsername());
			inputs.put("locale", getDefaultLocale());
			results = remediationDAO.getRemediationMetadata(inputs);	
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToGetRemediationMetadata(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	public RemediationMetadata getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
