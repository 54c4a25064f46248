/*
 * Fetches a list of RemediationTask through the DAO's getQueueList, filtered by an input map
 * supplied by the caller. execute keeps the map by reference. run adds the principal's username
 * and the default locale to it before the DAO call, and any Throwable is logged and rethrown as
 * CommandException.
 */
package com.ralnoro.dm.commands.remediation;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.i18n.remediation.Messages;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.dao.RemediationDAO;
import com.ralnoro.dm.remediation.model.RemediationTask;

import java.util.List;
import java.util.Map;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class GetRemediationPackagesCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private List<RemediationTask> results;
	private Map<String, Object> inputs;
	
	public GetRemediationPackagesCommand execute(DfxPrincipal principal, Map<String, Object> inputs) throws CommandException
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
			// Changes the caller's map and replaces any "username" or "locale" entry already
			// there; a null or read-only map throws here and surfaces as CommandException.
			inputs.put("username", getPrincipal().getUsername());
			inputs.put("locale", getDefaultLocale());
			results = remediationDAO.getQueueList(inputs);	
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToGetPackageList(getDefaultLocale());
			Logger.getLogger(getClass()).log(Level.ERROR, msg, t);
	    	throw new CommandException(msg, t);
		}
	}
	
	public List<RemediationTask> getResults() {
		return results;
	}
	
	public RemediationDAO getRemediationDAO() {
		return remediationDAO;
	}
	
	public void setRemediationDAO(RemediationDAO remediationDAO) {
		this.remediationDAO = remediationDAO;
	}	
}
