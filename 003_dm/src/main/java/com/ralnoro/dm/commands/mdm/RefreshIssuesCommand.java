/*
 * Sends a list of remediation issues to the DAO's refresh operation for the principal and keeps
 * the list the DAO returns. execute stores the issues and then delegates to the inherited execute.
 * A failure is logged at error level and rethrown wrapped in a CommandException, and the results
 * are read through getResults.
 */
package com.ralnoro.dm.commands.mdm;

import com.ralnoro.dm.commands.AbstractCommand;
import com.ralnoro.dm.commands.CommandException;
import com.ralnoro.dm.dao.mdm.DataRemediationDAO;
import com.ralnoro.dm.model.impl.DfxPrincipal;
import com.ralnoro.dm.remediation.model.RemediationIssue;

import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class RefreshIssuesCommand extends AbstractCommand
{
	private DataRemediationDAO _remediationDAO;
	private List<RemediationIssue> issues;
    /**
     * Holds the list returned by the DAO, or null if no refresh has succeeded.
     */
    private List<RemediationIssue> results;

    public RefreshIssuesCommand execute(DfxPrincipal principal, List<RemediationIssue> issues)
        throws CommandException
    {
    	// Stored before delegating, because run passes this list to the DAO.
    	this.issues = issues;
        super.execute(principal);
        return this;
    }

    protected void run() throws CommandException
    {
        try
        {
            results = getRemediationDAO().refreshIssues(getPrincipal(), issues);
        }
        catch (Throwable t)
        {
            // The error is logged here before it is wrapped, and no localized message is added to
            // the exception.
            Logger.getLogger(this.getClass()).log(Level.ERROR, "Unable to refresh issues for key", t);
            throw new CommandException(t);
        }
    }

    public List<RemediationIssue> getResults()
    {
        return results;
    }

	public DataRemediationDAO getRemediationDAO()
	{
		return _remediationDAO;
	}

	public void setRemediationDAO(DataRemediationDAO value)
	{
		_remediationDAO = value;
	}
}
