/*
 * Fetches the issue types of one application as a list of maps through the injected
 * RemediationDAO. execute stores the application id before calling the inherited execute, since
 * run reads it from the field. Failures are logged and rethrown as CommandException, and no locale
 * is sent to the DAO.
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

public class GetRemediationIssueTypesCommand extends AbstractCommand {
	private RemediationDAO remediationDAO;
	private List<Map<String, Object>> results;
	/**
	 * Holds 0 unless the execute overload sets it, and it is forwarded unchecked.
	 */
	private int applicationId;
	
	public GetRemediationIssueTypesCommand execute(DfxPrincipal principal, int applicationId) throws CommandException
	{
		this.applicationId = applicationId;
		super.execute(principal);
		return this;
	}
	
	@Override
	protected void run() throws CommandException
	{
		try
		{	
			results = remediationDAO.getIssueTypes(applicationId);
		}
		catch (Throwable t)
		{
			String msg = Messages.msgUnableToGetIssueTypesList(getDefaultLocale());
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
